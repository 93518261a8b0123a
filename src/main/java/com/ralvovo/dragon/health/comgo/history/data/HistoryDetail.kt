package com.ralvovo.dragon.health.comgo.history.data

/**
 * Adds display fields to an item; the last four may be null.
 */
interface HistoryDetail : HistoryItem {
    val date: String
    val time: String
    val unit: String
    val status: String?
    val label: String?
    val description: String?
    val displayValue: String?
}
