/*
 * Receives BLE device lifecycle events (connected, disconnected, bonded), each carrying the
 * affected BluetoothDevice.
 */
package com.ralvovo.platform.ble_io.response

import android.bluetooth.BluetoothDevice

interface BleConnectionListener {
    fun onDeviceConnected(device: BluetoothDevice)
    fun onDeviceDisconnected(device: BluetoothDevice)
    fun onDeviceBonded(device: BluetoothDevice)
}
