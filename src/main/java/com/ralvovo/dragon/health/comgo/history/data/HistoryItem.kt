/*
 * Read-only view of one measurement's identifiers, timestamp and vital readings, all strings.
 */
package com.ralvovo.dragon.health.comgo.history.data

interface HistoryItem {
    val sensorId: String
    val measureId: String
    val measureTimestamp: String
    val hr: String
    val sys: String
    val dia: String
    val spo2: String
}
