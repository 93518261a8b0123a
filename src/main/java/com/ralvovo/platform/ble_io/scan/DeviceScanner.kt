/*
 * Starts and stops a device scan and turns Bluetooth on.
 */
package com.ralvovo.platform.ble_io.scan

import com.ralvovo.dragon.comgo.devices.DeviceFoundListener

interface DeviceScanner {

    fun startScan(listener: DeviceFoundListener)

    fun stopScan()

    fun enableBluetooth(): Boolean
}
