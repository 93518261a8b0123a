/*
 * Connects a ScanView to a DeviceScanner. Every device found while scanning is passed to
 * view.showDevice, and a please-wait toast is shown before asking the adapter to enable.
 */
package com.ralvovo.platform.ble_io.state

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.widget.Toast
import com.ralvovo.dragon.comgo.devices.DeviceFoundListener
import com.ralvovo.platform.ble_io.scan.BleAdapterManager
import com.ralvovo.platform.ble_io.scan.DeviceScanner
import com.ralvovo.platform.ble_io.view.ScanView
import com.ralvovo.wwalarmdragon.R

class BluetoothPresenter(private val view: ScanView, private val context: Context) : BluetoothStateContract {

    /**
     * A scanner exists only on API 18 and later; below that it is null and each method here does
     * nothing.
     */
    private val scanner: DeviceScanner? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) BleAdapterManager(context) else null

    fun enableBluetooth() {
        Toast.makeText(context, R.string.please_wait, Toast.LENGTH_SHORT).show()
        scanner?.enableBluetooth()
    }

    fun startScan() {
        scanner?.startScan(object : DeviceFoundListener {
            override fun onDeviceFound(device: BluetoothDevice) {
                view.showDevice(device)
            }
        })
    }

    fun stopScan() {
        scanner?.stopScan()
    }
}
