/*
 * Holds one measurement's readings as mutable strings, each defaulting to empty, and is the input
 * HistoryContract.buildDetailItems turns into list items.
 */
package com.ralvovo.dragon.health.comgo.history.data

/**
 * apgExt, arrhythmia and ecg are the only properties not overriding HistoryDetail, so code holding
 * a HistoryDetail reference cannot reach them.
 */
data class HistoryDetailData(
    override var score: String = "",
    override var apgLevel: String = "",
    var apgExt: String = "",
    override var mTired: String = "",
    override var bloodConcentration: String = "",
    override var bloodAge: String = "",
    override var hrvNlf: String = "",
    override var hrvNhf: String = "",
    var arrhythmia: String = "",
    var ecg: String = "",
    override var sensorId: String = "",
    override var measureId: String = "",
    override var measureTimestamp: String = "",
    override var hr: String = "",
    override var sys: String = "",
    override var dia: String = "",
    override var spo2: String = ""
) : HistoryDetail
