package com.ralvovo.dragon.health.comgo.history.data

/**
 * Adds the analysis metrics of one measurement to an item.
 */
interface HistoryDetail : HistoryItem {
    val score: String
    val apgLevel: String
    val mTired: String
    val bloodConcentration: String
    val bloodAge: String
    val hrvNlf: String
    val hrvNhf: String
}
