/*
 * Mutable record of one measurement's sensor, identifiers, timestamp and vital readings, all kept
 * as strings that default to empty.
 */
package com.ralvovo.dragon.health.comgo.history.data

data class HistoryData(
    override var sensorId: String = "",
    override var measureId: String = "",
    override var measureTimestamp: String = "",
    override var hr: String = "",
    override var sys: String = "",
    override var dia: String = "",
    override var spo2: String = ""
) : HistoryItem {

    /**
     * Builds a fresh instance holding only the given sensor id; the receiver's own fields are not
     * copied, so the rest stay empty.
     */
    fun withSensorId(sensorId: String) =
        HistoryData().also { it.sensorId = sensorId }

    // True only when every field holds a value.
    fun isEmpty() =
        this.sensorId.isNotEmpty()
                && this.measureId.isNotEmpty()
                && this.measureTimestamp.isNotEmpty()
                && this.hr.isNotEmpty()
                && this.sys.isNotEmpty()
                && this.dia.isNotEmpty()
                && this.spo2.isNotEmpty()
}
