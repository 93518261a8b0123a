/*
 * Keeps the time of each device's last sensor control, keyed by device UID, as epoch milliseconds
 * in a string in a private SharedPreferences file. updateControlTime stamps the current time, and
 * removeControlTime writes an empty string rather than deleting the key.
 */
package com.ralvovo.dragon.device.sensorcontrol

import android.content.Context
import util.log.Logger
import java.util.Date

object SensorControlRecordStore : SensorControlRecord {
    private const val PREF_SENSOR_CONTROL_RECORD = "PREF_SENSOR_CONTROL_RECORD"

    /**
     * Returns an empty string when the key is missing or blanked; SensorControlExpiryChecker
     * counts any unparseable value as expired.
     */
    fun getControlTime(context: Context, deviceUid: String): String {
        Logger.log("getSensorControlTime deviceUid = $deviceUid")
        return context.getSharedPreferences(PREF_SENSOR_CONTROL_RECORD, Context.MODE_PRIVATE)
            .getString(deviceUid, "") ?: ""
    }

    fun removeControlTime(context: Context, deviceUid: String) {
        Logger.log("removeSensorControlTime deviceUid = $deviceUid")
        saveControlTime(context, deviceUid, "")
    }

    fun updateControlTime(context: Context, deviceUid: String) {
        Logger.log("updateSensorControlTime deviceUid = $deviceUid")
        saveControlTime(context, deviceUid, Date().time.toString())
    }

    /**
     * Clears every device's record at once.
     */
    fun clearAll(context: Context) {
        Logger.log("clearSensorControlTimeRecord")
        context.getSharedPreferences(PREF_SENSOR_CONTROL_RECORD, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    private fun saveControlTime(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREF_SENSOR_CONTROL_RECORD, Context.MODE_PRIVATE)
            .edit().putString(key, value).apply()
    }
}
