/*
 * Sends an update-log request for a sensor and returns the times from the reply to one waiting
 * listener. fetch stores the listener, registers with DeviceManager as an observer and asks
 * DeviceCommandSender for 50 entries from lastTime. update waits for a Packet in the "UPDATE_LOG"
 * group, unregisters and parses the packet. Being an object, it holds one listener and one
 * lastTime for all callers, so a new fetch replaces any listener still waiting.
 */
package com.ralvovo.dragon.device.log

import app.control.AppSession
import app.control.DeviceCommandSender
import app.control.DeviceManager
import app.proto.packet.Packet
import java.util.Date
import java.util.Observable
import java.util.Observer

internal object LogFetcher : LogCallback, Observer {
    private var response: LogCallback.ResultListener? = null
    /**
     * Keeps the last STANDARD_TIME seen; when a reply has no times, the previous value is sent
     * back unchanged.
     */
    private var lastTime: Long = Date().time

    fun fetch(sensorId: String, lastTime: Long, response: LogCallback.ResultListener) {
        this.response = response

        if (AppSession.isLoggedIn()) {
            DeviceManager.getInstance().addObserver(this)
            DeviceCommandSender.getInstance().getUpdateLog(sensorId, lastTime, 50)
        } else {
            // When not logged in, it reports the error at once and never registers as an observer.
            response.onError(Exception("C4miApp not login"))
        }
    }

    override fun update(observable: Observable?, any: Any?) {
        if (any is Packet) {
            when (any.groupName) {
                "UPDATE_LOG" -> {
                    // Unregisters before handling the packet: the listener may start another
                    // fetch, which registers again, and deleting afterwards would remove that new
                    // registration.
                    DeviceManager.getInstance().deleteObserver(this)
                    onUpdateLog(any)
                }
            }
        }
    }

    private fun onUpdateLog(packet: Packet) {
        // Get Logs
        val timeList = parseStandardTimes(packet)
        if (timeList.size > 0) {
            // The last value must parse as a Long, or toLong throws; for values "5" and "9",
            // lastTime becomes 9.
            lastTime = timeList.last().toLong()
        }
        // Cleared so each fetch's listener gets at most one result, before it is called: the result
        // may start the next fetch, whose listener must stay.
        val listener = response
        response = null
        listener?.onResult(timeList, lastTime)
    }

    private fun parseStandardTimes(header: Packet): ArrayList<String> {
        var times = ArrayList<String>()
        // Collects the value of every STANDARD_TIME pair in packet order and skips all other keys.
        for (item in header.keyValues.pairs) {
            when (item.key) {
                "STANDARD_TIME" -> {
                    times.add(item.value)
                }
            }
        }
        return times
    }
}
