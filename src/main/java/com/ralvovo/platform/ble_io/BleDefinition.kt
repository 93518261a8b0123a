package com.ralvovo.platform.ble_io

import java.util.UUID

/**
 * The BLE devices the service can talk to, and the GATT layout of the finger-clip sensor.
 * SUPPORTED_BLE_DEVICE_TYPE and SUPPORTED_BLE_DEVICE_NAME_PREFIX are index-aligned: a device whose
 * name contains a prefix has the type at the same index (1 = the finger-clip sensor).
 */
object BleDefinition {
    val SUPPORTED_BLE_DEVICE_TYPE = intArrayOf(1)
    val SUPPORTED_BLE_DEVICE_NAME_PREFIX = arrayOf("CGWA")

    // Finger-clip sensor service: work process (finger contact), HRS, raw PPG samples and clock.
    val SERVICE_COMGO: UUID = UUID.fromString("c6a90001-5d3e-4f8b-9a21-7f0c3b4e2d10")
    val CHAR_WORK_PROCESS: UUID = UUID.fromString("c6a90002-5d3e-4f8b-9a21-7f0c3b4e2d10")
    val CHAR_HRS: UUID = UUID.fromString("c6a90003-5d3e-4f8b-9a21-7f0c3b4e2d10")
    val CHAR_RAW: UUID = UUID.fromString("c6a90004-5d3e-4f8b-9a21-7f0c3b4e2d10")
    val CHAR_RTC: UUID = UUID.fromString("c6a90005-5d3e-4f8b-9a21-7f0c3b4e2d10")

    // Standard Bluetooth battery service and level characteristic.
    val SERVICE_BATTERY: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val CHAR_BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    // Client characteristic configuration descriptor, written to switch notifications on or off.
    val DESC_CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
