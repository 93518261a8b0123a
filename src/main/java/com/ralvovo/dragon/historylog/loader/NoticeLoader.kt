/*
 * Requests one batch of up to 30 notice log entries for an opu id from NoticeLogManager and passes
 * the parsed result to a single callback. load stores the opu id and listener, subscribes, and
 * sends the request. update accepts only a NOTICE_LOG packet whose OPU_UID matches. It then
 * unsubscribes, delivers the result and clears its state, so each accepted reply produces one
 * callback. Only one request is tracked at a time, so calling load again before the reply arrives
 * replaces the stored listener and opu id.
 */
package com.ralvovo.dragon.historylog.loader

import app.control.DeviceManager
import app.control.NoticeLogManager
import app.proto.packet.Packet
import com.ralvovo.model.NoticeLog
import com.ralvovo.model.NoticeLogInfo
import com.ralvovo.utils.DateUtils
import java.util.Observable
import java.util.Observer

class NoticeLoader : Observer {

    private var listener: LoadCallback? = null
    private var opuId: String = ""

    /**
     * @param opuId opu id
     * @param timestamp timestamp
     */
    fun load(opuId: String, timestamp: String, listener: LoadCallback) {
        this.opuId = opuId
        this.listener = listener
        NoticeLogManager.getInstance().addObserver(this)
        NoticeLogManager.getInstance().requestNoticeLog(opuId, 30, timestamp)
    }

    override fun update(o: Observable?, arg: Any?) {
        if (arg is Packet) {
            val packet = arg as Packet?
            when (packet!!.getGroupName()) {
                "NOTICE_LOG" -> if (opuId == packet!!.lookupValue("OPU_UID")) {
                    // A NOTICE_LOG reply for a different opu id leaves the loader subscribed,
                    // still waiting for its own reply.
                    NoticeLogManager.getInstance().deleteObserver(this)
                    listener?.onLoaded(parseInfo(packet!!))
                    listener = null
                    opuId = ""
                }
            }
        }
    }

    /**
     * Pairs are read in order. Each STANDARD_DATETIME starts a new NoticeLog, and the VALUENAME,
     * SENSOR_NAME, BY and EVENT_ID pairs that follow fill it until the next STANDARD_DATETIME. Any
     * such pair before the first STANDARD_DATETIME goes into a NoticeLog that is never added. For
     * example, STANDARD_DATETIME=a, BY=x, STANDARD_DATETIME=b, BY=y gives two entries, (a, x) and
     * (b, y).
     */
    @Synchronized
    private fun parseInfo(header: Packet): NoticeLogInfo {
        val info = NoticeLogInfo()
        val sets = header.getKeyValueCollection()
        val entries = sets.getPairs()
        var log = NoticeLog()
        for (item in entries) {
            val key = item.getKey()
            val value = item.getValue()
            when (key) {
                "OPU_UID" -> info.setOpuId(value)
                "STANDARD_DATETIME" -> {
                    log = NoticeLog()
                    info.addEntry(log)
                    // ts keeps the raw value, which later serves as the paging cursor, while
                    // dateTime holds the formatted form.
                    log.ts = value
                    log.dateTime = DateUtils.formatMillisDateTime(value)
                }
                "TIMESTAMP" -> {
                }
                "STANDARD_TIMESTAMP" -> info.setTimestamp(value)
                "VALUENAME" -> log.valueName = value
                "SENSOR_NAME" -> log.sensorName = value
                "BY" -> log.by = value
                "EVENT_ID" -> log.eventId = value
                "TOTAL" -> info.setTotal(value)
                else -> {
                }

            }
        }
        return info
    }

    interface LoadCallback {
        fun onLoaded(info: NoticeLogInfo)
    }
}
