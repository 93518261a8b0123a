/*
 * Keeps activity and alarm data that arrives in device packets and shares it with observers.
 * handle reads the packet's group name and passes activity data and motion activity packets to
 * their parsers. The parsers fill per-OPU alarm logs and per-sensor activity records, and
 * observers are notified with the packet once data is stored. reloadActivityMap separately
 * rebuilds the OPU-to-sensor lists from DeviceManager, and the getters hand that data to callers.
 * All state lives in this single object and is shared by every caller.
 */
package app.control

import android.text.TextUtils
import app.listener.CommandHandler
import app.proto.command.MessageName as KeyEnum
import app.proto.packet.Packet
import com.ralvovo.model.ActivityLog
import com.ralvovo.model.ActivityLogEntry
import com.ralvovo.utils.DateUtils
import util.log.Logger
import java.util.Collections
import java.util.Observable

object ActivityDataStore : Observable(), CommandHandler {

    // Map<OPU_UID, ArrayList<SENSOR_UID>>
    private val activityMap: LinkedHashMap<String, ArrayList<String>> = linkedMapOf()
    /**
     * Collects alarm logs across packets until clearAlarmLogs. alarmLogMap stores this same list
     * object, so clearing it also empties the lists stored there.
     */
    private val alarmLogs = ArrayList<ActivityLog>()
    private val alarmLogMap: LinkedHashMap<String, ArrayList<ActivityLog>> = linkedMapOf()
    /**
     * Activity records keyed by sensor UID, filled by parseMotionActivity.
     */
    private val activityRecordMap : LinkedHashMap<String, ArrayList<ActivityLogEntry>> = linkedMapOf()

    fun getSensorIds(opuId: String) : ArrayList<String> {
        if (activityMap[opuId] != null) {
            // Returns a new list copied from the stored one, so callers can change it without
            // touching the map; an unknown OPU gives an empty list.
            return ArrayList(Collections.synchronizedList(activityMap[opuId]))
        }
        return ArrayList(1)
    }

    fun getActivityRecords(sensorId: String) : ArrayList<ActivityLogEntry>? {
        if (activityRecordMap.containsKey(sensorId)) {
            // Returns the stored list itself, not a copy; null means no motion packet has named
            // this sensor.
            return activityRecordMap[sensorId]
        } else
            return null
    }

    /**
     * Copies the OPU keys in insertion order, which is the order reloadActivityMap added them.
     */
    val opuIds : ArrayList<String>
        get() = ArrayList(Collections.synchronizedMap(activityMap).keys)

    /**
     * Parse motion activity records from device
     * @param packet Packet
     */
    private fun parseMotionActivity(packet: Packet) {
        val KVs = packet.keyValueCollection.pairs
        val sensorEntries : LinkedHashMap<String, ArrayList<ActivityLogEntry>> = linkedMapOf()
        var sid : String = ""
        var startTime : String = ""
        var endTime : String = ""
        // Pairs are read in order: SENSOR_UID, STARTTIME and ENDTIME set the values that the next
        // COUNT uses, so one packet can hold several sensors with several entries each. For
        // example, SENSOR_UID=s1, STARTTIME=a, ENDTIME=b, COUNT=3 adds the entry (s1, a, b, 3)
        // under s1.
        KVs.forEach {
            val key = it.key
            val value = it.value
            Logger.log("key=$key value=$value]")

            when(key) {
                "OPU_UID" -> {}
                "SENSOR_UID" -> sid = value
                "STARTTIME" -> startTime = value
                "ENDTIME" -> endTime = value
                "COUNT" -> {
                    // A COUNT that is not a number throws here and ends the parse before any
                    // record is stored; handle catches it and skips the broadcast.
                    var count: Int = Integer.valueOf(value)
                        sensorEntries.getOrPut(sid) { arrayListOf() }.add(ActivityLogEntry(sid, startTime, endTime, count))
                }
            }
        }
        // Replaces any earlier records for each sensor in the packet. A packet without entries
        // empties the records of its sensor.
        if (sensorEntries.isEmpty())
            // The key is the last SENSOR_UID seen, or the initial value of sid if the packet named
            // no sensor.
            activityRecordMap[sid] = arrayListOf()
        else
            activityRecordMap.putAll(sensorEntries)
    }



    private fun parseActivityData(packet: Packet) {
        try {
            val KVs = packet.keyValueCollection.pairs
            var activityLogs : ArrayList<ActivityLog> = arrayListOf()
            var opuId : String = ""
            var devId : String = ""
            var isAlarm = false
            var hasMore : String = ""
            var time : String = ""
            KVs.forEach {
                val key = it.key
                val value = it.value
                Logger.log("key=$key value=$value]")

                // An ALARMSTATE pair closes one log using the SENSOR_UID and time read before it,
                // so the pairs after it belong to the next log.
                when(key) {
                    "OPU_UID" -> opuId = value
                    "SENSOR_UID" -> devId = value
                    "ALARMSTATE" -> { isAlarm = (value == "1"); activityLogs.add(ActivityLog(devId, time, isAlarm)) }
                    "STANDARD_DATETIME" -> time = DateUtils.formatMillisDateTime(value)
                    "ENDS" -> hasMore = value
                }
            }

            alarmLogs.addAll(activityLogs)

            // Logs are stored and observers told only when ENDS is 1; otherwise the logs stay in
            // alarmLogs and are joined by those of the next packet.
            if (hasMore == "1") {
                // store the collected alarm logs under the OPU uid
                alarmLogMap[opuId] = alarmLogs
                broadcastHeader(packet)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Broadcast the packet
     * @param header
     */
    fun broadcastHeader(header: Packet) {
        // notifyObservers does nothing unless setChanged was called first.
        setChanged()
        notifyObservers(header)
    }


    /**
     * Filters the stored logs of one OPU down to one sensor, into a new list; an unknown OPU gives
     * an empty list.
     */
    fun getAlarmLogs(opuId: String, sensorId : String) : ArrayList<ActivityLog> {
        var _alarmLogs : ArrayList<ActivityLog> = ArrayList()
        if (alarmLogMap.containsKey(opuId)) {
            val list = alarmLogMap[opuId]
            if (list != null) {
                val synchronizedList: MutableList<ActivityLog> = Collections.synchronizedList(list)
                synchronizedList.forEach {
                    if (sensorId == it.sensorId)
                        _alarmLogs.add(it)
                }
            }
        }

        return _alarmLogs
    }

    fun clearAlarmLogs() {
        alarmLogs.clear()
    }



/**
     * Reload activity map
     */
    fun reloadActivityMap() {
        // The map is cleared first, so OPUs missing from the new list drop out; if filteredOpus is
        // null the map stays empty.
        activityMap.clear()
        val deviceManager = DeviceManager.getInstance()
        val opu_s = deviceManager.filteredOpus
        opu_s?.forEach { opu ->

            val nonEnabledDeviceList = opu.devices
            val iterator = nonEnabledDeviceList.iterator()
            val activityLogs : ArrayList<String> = arrayListOf()

            while (iterator.hasNext()) {
                val sensor = iterator.next()
                // By operator precedence, a WiFi trio sensor is added even when it has extended
                // flags, while the other types are added only without extended flags.
                if (!sensor.hasExtendedFlags() && (sensor.isActivitySensor() || sensor.isBedSensor()
                    || sensor.isMagneticLike() || sensor.isTrackingSensor()
                    || sensor.isPresenceSensor()) || sensor.isWifiTrioSensor())
                    activityLogs.add(sensor.sensorId)
            }

            val activityMapSynchronzied : MutableMap<String, ArrayList<String>> = Collections.synchronizedMap(activityMap)

            // Keyed by the OPU address; a repeated address replaces the earlier list.
            activityMapSynchronzied.put(opu.address, activityLogs)
        }
    }

    /**
     * Handle received packets
     * @param packet Packet
     */
    override fun handle(packet: Packet) {
        try {
            val group = packet.getGroupName()
            if (TextUtils.isEmpty(group)) return
            Logger.log("onGroupCmdReceived() %s", group)

            // A group name that does not parse is treated as UNKNOWN and ignored.
            val key = try {
                KeyEnum.parse(group)
            } catch (e: Exception) {
                KeyEnum.UNKNOWN
            }
            when (key) {
                // Activity data is broadcast from its parser only when the final part arrives,
                // while motion activity is broadcast after each packet.
                KeyEnum.ACTIVITY_DATA -> { parseActivityData(packet) }
                KeyEnum.MOTION_ACTIVITY_DATA -> { parseMotionActivity(packet); broadcastHeader(packet) }
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
