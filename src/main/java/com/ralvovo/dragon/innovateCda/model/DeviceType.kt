/*
 * Device types, each with a string id ranging from "0" for ERROR to "99" for ZWAVE_DEVICE. The ids
 * are not contiguous; for example, "4" is unused.
 */
package com.ralvovo.dragon.innovateCda.model

enum class DeviceType(val id: String) {
    ERROR("0"),
    OPU("1"),
    WIFI_IPCAM("2"),
    SENSOR_433("3"),
    WIFI_REPEATER_OPU_ONLY_IPCAM("5"),
    WIFI_SENSOR_MIV("6"),
    WIFI_SENSOR_3RD("7"),
    SMART_SENSOR("10"),
    ZWAVE_DEVICE("99"),
}
