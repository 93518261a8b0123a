/*
 * Fetches the event list of one OPU device once and hands the parsed result to a caller-supplied
 * listener. fetchEvents records the requested OPU id and listener, registers this object with the
 * shared EventManager and sends the request through ApiClient. update then waits for an
 * "OPU_EVENT_LIST" packet whose OPU_UID matches. On a match it unregisters itself, parses the
 * packet into an OpuEventInfo, notifies the listener and clears its state. Only one fetch can be
 * pending per instance, because a second call overwrites the stored id and listener.
 */
package com.ralvovo.dragon.event.opu

import app.control.ApiClient
import app.control.EventManager
import app.proto.packet.Packet
import com.ralvovo.model.OpuDevice
import com.ralvovo.model.OpuEventInfo
import com.ralvovo.model.ProductTourManager
import com.ralvovo.utils.DateUtils
import util.log.Logger
import java.util.Observable
import java.util.Observer

/**
 * Handles the one-shot fetch of events from a specific OPU device.
 */
class OpuEventFetcher : Observer {

    /**
     * Id of the OPU whose reply is awaited; empty when no fetch is pending.
     */
    private var opuUid: String = ""
    /**
     * Receives the parsed result once; set to null after delivery so a later matching packet is
     * not reported twice.
     */
    private var pendingListener: ResultListener? = null

    /**
     * Callback for the caller of fetchEvents, invoked on the thread that delivers the packet to
     * update.
     */
    interface ResultListener {
        fun onEventsReceived(opuEventInfo: OpuEventInfo)
    }

    /**
     * Triggers the event list fetch.
     */
    fun fetchEvents(opuId: String, eventNumber: Int, listener: ResultListener) {
        // State is stored before registering and sending, so a reply that arrives at once can
        // still be matched against this id.
        opuUid = opuId
        pendingListener = listener

        val eventManager = EventManager.getInstance()
        eventManager.addObserver(this)
        ApiClient.getInstance().send(
            30,
            eventNumber,
            opuId,
            "-1"
        )
    }

    /**
     * Packets from other groups, or event lists for a different OPU, are ignored, and the observer
     * stays registered.
     */
    override fun update(observable: Observable?, data: Any?) {
        if (data is Packet) {
            when (data.groupName) {
                "OPU_EVENT_LIST" -> {
                    // Only the reply for the requested OPU completes the fetch
                    if (opuUid == data.lookupValue("OPU_UID")) {
                        // Unregistering before the listener runs means any packet that arrives
                        // during the callback is no longer routed here.
                        EventManager.getInstance().deleteObserver(this)
                        // parseEventList reads opuUid, so the field is cleared only after parsing.
                        pendingListener?.onEventsReceived(parseEventList(data))
                        pendingListener = null
                        opuUid = ""
                    }
                }
            }
        }
    }

    @Synchronized
    private fun parseEventList(pk: Packet): OpuEventInfo {
        val opuEventInfo = OpuEventInfo()
        val keyValueCollection = pk.keyValues
        val pairs = keyValueCollection.pairs
        var opuDevice = OpuDevice()
        // Replaced by TOTAL, so any events parsed before a TOTAL key are dropped from the result.
        var opuDevices = ArrayList<OpuDevice>(1)
        var opuId = ""
        var opuName = ""
        for (pair in pairs) {
            val key = pair.key
            val value = pair.value
            Logger.log("key:$key/value:$value")
            when (key) {
                "OPU_UID" -> opuEventInfo.opuId = value.also { opuId = it }
                "OPU_NAME" -> opuEventInfo.setOpuName(value.also { opuName = it })

                "TOTAL" -> {
                    // A TOTAL that is not a number is stored as 0, for example "abc" gives 0.
                    val total = value.toIntOrNull() ?: 0
                    opuEventInfo.total = total
                    opuDevices = ArrayList()
                }

                "EVENT_ID" -> {
                    opuDevice = OpuDevice()
                    opuDevices.add(opuDevice)
                    opuDevice.opuId = opuId
                    opuDevice.opuName = opuName
                    opuDevice.eventId = value

                    // The event is also recorded in EventManager only when the enabled map holds
                    // true for the OPU being fetched; a missing entry counts as disabled.
                    if (EventManager.getInstance().opuEnabled[opuUid] == true) {
                        EventManager.getInstance().addEventRecord(opuDevice)
                    }
                }

                "DISMISSED_STATUS" -> opuDevice.dismissedStatus = value
                "SENSOR_NAME" -> opuDevice.sensorName = value
                "SENSOR_ID" -> opuDevice.sensorId = value

                "EVENT_LONG" -> opuDevice.eventLong = value

                "VSP_STATUS" -> opuDevice.vspStatus = value
                "SECTION" -> opuEventInfo.section = value
                "VALUENAME" -> opuDevice.valueName = value

                "STANDARD_STARTS" -> opuEventInfo.setStarts(value)
                "DEMO" -> {
                    // Flags the current event as demo data and registers it with the product tour.
                    opuDevice.demo = true
                    ProductTourManager.addDemoEvent(opuDevice)
                }

                "STANDARD_EVENT_TIME" -> opuDevice.eventTime = DateUtils.formatMillisDateTime(value)
                "LAT" -> opuDevice.lat = value
                "LONG" -> opuDevice.lang = value
                "EVENT_LAT" -> opuDevice.eventLat = value

                "RADIUS" -> opuDevice.radius = value.toIntOrNull() ?: 0
                "STANDARD_ENDS" -> opuEventInfo.setEnds(value)
            }
        }
        // The list holds only the events that follow the last TOTAL key, or every event if the
        // packet has no TOTAL.
        opuEventInfo.events = opuDevices
        return opuEventInfo
    }
}
