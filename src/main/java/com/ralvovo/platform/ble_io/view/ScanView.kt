/*
 * The view side of Bluetooth scanning: a permission gate, showing found devices and asking the
 * user to enable Bluetooth.
 */
package com.ralvovo.platform.ble_io.view

import android.bluetooth.BluetoothDevice

interface ScanView {

    /**
     * onReady is called once the needed permissions are held.
     */
    interface BleCallback {
        fun onReady()
    }

    fun checkPermissions(bleCallback: BleCallback)

    fun showDevice(device: BluetoothDevice)

    fun showEnableBluetoothDialog()

}
