/*
 * Lists the metric kinds, from heart rate, blood pressure and SpO2 to HRV components.
 */
package com.ralvovo.dragon.health.comgo.common.model

enum class ComgoMetricType {
    HEART_RATE,
    BLOOD_PRESSURE_SYS,
    BLOOD_PRESSURE_DIA,
    SPO2,

    SCORE,

    APG_LEVEL,
    MTIRED,
    BLOODCONCENTRATION,

    BLOODAGE,
    HRV_NLF,
    HRV_NHF
}
