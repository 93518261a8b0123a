/*
 * Scans for BLE devices and passes to the current listener only those whose name contains
 * DEVICE_NAME. init creates one callback per platform level: a ScanCallback on Lollipop and later,
 * a LeScanCallback before that. scanLe then uses the start and stop calls that match that
 * callback. startScan stores the listener and scans only while the adapter is enabled. stopScan
 * clears the listener before stopping, so results that arrive late are dropped.
 */
package com.ralvovo.platform.ble_io.scan

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import com.ralvovo.dragon.comgo.devices.DeviceFoundListener
import util.log.Logger
import java.util.ArrayList

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
open class BleAdapterManager(private val context: Context) : DeviceScanner {

    /**
     * May be null when the service is unavailable. The adapter is then null as well, and the
     * null-safe calls below do nothing.
     */
    private val bluetoothManager: BluetoothManager? =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    private var bluetoothAdapter: BluetoothAdapter?

    // Device scan callback for Lollipop and later.
    private var scanCallback: ScanCallback? = null
    // Device scan callback for JB and KitKat.
    private var leScanCallback: BluetoothAdapter.LeScanCallback? = null

    private var listener: DeviceFoundListener? = null

    init {

        bluetoothAdapter = bluetoothManager?.adapter

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = object : ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    onDeviceFound(result.device)
                }
            }
        } else {
            leScanCallback = object : BluetoothAdapter.LeScanCallback {
                override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
                    onDeviceFound(device)
                }
            }
        }
    }

    override fun startScan(listener: DeviceFoundListener) {
        this.listener = listener

        // A missing adapter counts as disabled, and then the stop path runs instead of a scan.
        if (bluetoothAdapter?.isEnabled ?: false) {
            scanLe(true)
        } else {
            scanLe(false)
        }
    }

    /**
     * Returns false when there is no adapter.
     */
    override fun enableBluetooth(): Boolean = bluetoothAdapter?.enable() ?: false

    fun isManagerAvailable(): Boolean {
        return bluetoothManager != null
    }

    /**
     * Unlike isEnabled, this throws NullPointerException when there is no adapter.
     */
    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled!!

    // A missing adapter counts as disabled.
    fun isEnabled(): Boolean = bluetoothAdapter?.isEnabled ?: false

    fun isBluetoothSupported(): Boolean = bluetoothAdapter != null

    override fun stopScan() {
        this.listener = null
        scanLe(false)
    }

    private fun scanLe(enable: Boolean) {
        if (enable) {
            Logger.log("start scanLeDevice")
            // Start device scan depending on the SDK version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                @Suppress("DEPRECATION")
                bluetoothAdapter?.startLeScan(leScanCallback)
            } else {
                // Uses balanced scan mode with an empty filter list, so every advertiser is
                // reported and the name check below does the filtering.
                val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
                // No scan filters.
                val filters: MutableList<ScanFilter> = ArrayList(1)

                bluetoothAdapter?.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
            }
        } else {
            Logger.log("stop scanLeDevice")
            // Stop device scan depending on the SDK version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                @Suppress("DEPRECATION")
                bluetoothAdapter?.stopLeScan(leScanCallback)
            } else {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            }
        }
    }

    /**
     * Devices with a null name are dropped. The match is a case-sensitive substring check, so
     * "CGWA-12" passes and "cgwa" does not.
     */
    fun onDeviceFound(device: BluetoothDevice) {
        Logger.log("onScanCallback " + device.name)

        listener?.let {
            device.name?.let { devName ->
                if (devName.contains(DEVICE_NAME)) {
                    it.onDeviceFound(device)
                }
            }
        }
    }

    companion object {
        const val DEVICE_NAME = "CGWA"
    }
}
