package com.ralvovo.model

/**
 * Presents one notification log entry.
 */
data class NoticeLog(var dateTime: String? = null, var ts: String? = null, var valueName: String? = null, var by: String? = null, var eventId: String? = null, var sensorName: String? = null) : java.io.Serializable
