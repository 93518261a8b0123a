/*
 * Declares what the history loaders share: a result callback, request options and the key names
 * used in history packet pairs.
 */
package com.ralvovo.dragon.health.comgo.history.fetch

interface HistoryDataSource<T> {
    interface Callback<T> {
        fun onResult (result: T)
    }

    /**
     * Every field defaults to an empty string; the list loader sends only the timestamps and the
     * detail loader only measureId.
     */
    data class Option(
        val startTimestamp: String = "",
        val endTimestamp : String = "",
        val measureId : String = ""
    )

    // Keys of the key-value pairs carried by history packets
    enum class MeasureKey {
        SENSOR_UID,
        MEASURE_ID,
        MEASURE_TIMESTAMP,
        HR,
        SYS,
        DIA,
        SPO2,
        SCORE,
        APG_LEVEL,
        APG_EXT,
        MTIRED,
        BLOODCONCENTRATION,
        BLOODAGE,
        HRV_NLF,
        HRV_NHF,
        ARRHYTHMIA,
        ECG,
        END
    }
}
