/*
 * Holds one sensor's id, setting and status as strings, with defaults until a reply fills them.
 */
package com.ralvovo.dragon.device.sensorsetting

data class SensorSetting(
    var sensorId: String = "",
    var setting: String = "0",
    var status: String = "500"
) {
    override fun toString(): String {
        return "SkymeworkSensorSetting(sensorId=$sensorId, setting=$setting, status=$status)"
    }
}
