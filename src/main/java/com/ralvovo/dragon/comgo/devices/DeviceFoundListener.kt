package com.ralvovo.dragon.comgo.devices

import android.bluetooth.BluetoothDevice

interface DeviceFoundListener {
    /**
     * Called once for each Bluetooth device that is found.
     */
    fun onDeviceFound(device: BluetoothDevice)
}
