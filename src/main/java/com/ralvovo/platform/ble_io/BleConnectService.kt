/*
 * Runs as a bound Android service that scans for a BLE sensor by exact name, opens a BleSyncClient
 * to it and turns its decoded packets into local broadcasts. A client binds with bind(), calls
 * ServiceBinder.connect, then startHrsMeasure or startRawMeasure. These first turn on work-process
 * notifications; after every third acknowledged work-process packet, the HRS or raw notifications
 * chosen by measureMode are turned on. System link events for the connected sensor and the GATT
 * data both reach the same ResponseDispatcher, whose callbacks in dataListener send the
 * broadcasts. The lists, enable flags, wpCount and measureMode are shared between binder calls and
 * those callbacks, and reset clears them.
 */
package com.ralvovo.platform.ble_io

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvovo.dragon.comgo.devices.DeviceFoundListener
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRtcInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoWorkProcessInfo
import com.ralvovo.platform.ble_io.scan.BleAdapterManager
import com.ralvovo.platform.ble_io.gatt.BleSyncClient
import com.ralvovo.platform.ble_io.response.ResponseCallback
import com.ralvovo.platform.ble_io.response.ResponseDispatcher
import util.log.Logger

@SuppressLint("NewApi")
class BleConnectService : Service() {
    companion object {
        /**
         * Key of the Parcelable payload on every data broadcast; the four status broadcasts carry
         * no extras.
         */
        const val EXTRA_KEY_DATA = "KEY_DATA"

        private const val ACTION_SCANNING = "ACTION_SCANNING"
        private const val ACTION_CONNECTING = "ACTION_CONNECTING"
        private const val ACTION_CONNECTED = "ACTION_CONNECTED"
        private const val ACTION_DISCONNECTED = "ACTION_DISCONNECTED"
        private const val ACTION_MEASURED_RTC_DATA = "ACTION_MEASURED_RTC_DATA"
        private const val ACTION_MEASURED_WP_DATA = "ACTION_MEASURED_WP_DATA"
        private const val ACTION_MEASURED_RAW_DATA = "ACTION_MEASURED_RAW_DATA"
        private const val ACTION_MEASURED_HRS_DATA = "ACTION_MEASURED_HRS_DATA"
        private const val ACTION_MEASURED_BATTERY_LEVEL = "ACTION_MEASURED_BATTERY_LEVEL"

        /**
         * BIND_AUTO_CREATE creates the service on the first bind, so no separate start call is
         * needed.
         */
        fun bind(context: Context, connection: ServiceConnection) {
            Intent(context.applicationContext, BleConnectService::class.java).also {
                context.bindService(it, connection, BIND_AUTO_CREATE)
            }
        }

        /**
         * stopService after unbinding also ends any started state, so the service is destroyed
         * once no other client remains bound.
         */
        fun unbind(context: Context, connection: ServiceConnection) {
            Intent(context.applicationContext, BleConnectService::class.java).also {
                context.unbindService(connection)
                context.stopService(it)
            }
        }

        /**
         * Covers all nine actions this service sends; register it with LocalBroadcastManager,
         * since every broadcast here is local to the app.
         */
        fun createIntentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_SCANNING)
            addAction(ACTION_CONNECTING)
            addAction(ACTION_CONNECTED)
            addAction(ACTION_DISCONNECTED)
            addAction(ACTION_MEASURED_RTC_DATA)
            addAction(ACTION_MEASURED_WP_DATA)
            addAction(ACTION_MEASURED_HRS_DATA)
            addAction(ACTION_MEASURED_RAW_DATA)
            addAction(ACTION_MEASURED_BATTERY_LEVEL)
        }
    }

    // Service binder
    private val binder = ServiceBinder()

    // Sends the status and data broadcasts
    private lateinit var localBroadcastManager: LocalBroadcastManager

    // Broadcast intent
    private val scanningIntent = Intent(ACTION_SCANNING)
    /**
     * Status intents are built once and reused for every broadcast of that status.
     */
    private val connectingIntent = Intent(ACTION_CONNECTING)
    private val connectedIntent = Intent(ACTION_CONNECTED)
    private val disconnectedIntent = Intent(ACTION_DISCONNECTED)

    // Ble adapter and device
    private var connectThread: BleSyncClient? = null
    /**
     * Assigned in onCreate; binder calls and the setters below use it, so it must exist before any
     * client call.
     */
    private lateinit var adapterManager: BleAdapterManager

    // Handle the data from device with different statuses
    private lateinit var dataChannel: ResponseDispatcher

    // HRS measure state
    private var hrsList: MutableList<ComgoHrsInfo> = ArrayList(6)
    /**
     * Gates handling of ComgoHrsInfo packets; only setHrsMeasuring and reset change it.
     */
    private var hrsEnabled = false

    // Raw measure state
    private var rawEnabled = false
    /**
     * Capacity matches the 7000-packet cap applied in onResult.
     */
    private var rawList = ArrayList<ComgoRawInfo>(7000)

    // Counter of acknowledged work process notifications
    private var wpCount = 0

    // Definition of measure mode
    enum class MeasureMode {
        NONE,
        HRS,
        RAW
    }

    /**
     * Set by the start methods and read on every third acknowledged work-process packet to pick
     * which data notification to turn on.
     */
    private var measureMode: MeasureMode = MeasureMode.NONE

    // Management when the service is created
    override fun onCreate() {
        super.onCreate()

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        adapterManager = BleAdapterManager(this)

        // Bond, adapter and ACL events are system-wide broadcasts, so they are registered on the
        // context rather than through LocalBroadcastManager; onDestroy unregisters them.
        val intentFilter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        dataChannel = ResponseDispatcher(dataListener)
        registerReceiver(linkReceiver, intentFilter)
    }

    // Passes the system's link, bond and adapter-off events for the connected sensor to the dispatcher
    private val linkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Events are ignored while no client exists; otherwise only events whose device
            // address matches the client's device are passed on.
            val device = connectThread?.device ?: return
            val target: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            when (intent.action) {
                // Turning the adapter off is reported as a disconnect of the current device; a
                // missing state extra reads as 0 and is ignored.
                BluetoothAdapter.ACTION_STATE_CHANGED -> if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) dataChannel.onDeviceDisconnected(device)
                BluetoothDevice.ACTION_ACL_CONNECTED -> if (target?.address == device.address) dataChannel.onDeviceConnected(device)
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> if (target?.address == device.address) dataChannel.onDeviceDisconnected(device)
                // Only a transition to BOND_BONDED for this device is forwarded; other bond states
                // are dropped.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> if (target?.address == device.address &&
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) == BluetoothDevice.BOND_BONDED) dataChannel.onDeviceBonded(device)
            }
        }
    }

    // Cleanup when the service is destroyed
    override fun onDestroy() {
        super.onDestroy()
        Logger.log("service is destroyed.")

        // Stops any scan, closes the client, drops the system receiver registered in onCreate and
        // resets the dispatcher.
        adapterManager.stopScan()
        connectThread?.close()
        unregisterReceiver(linkReceiver)
        dataChannel.reset()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Swiping the app's task away stops the service.
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder = binder

    // Service binder
    inner class ServiceBinder : Binder() {
        /**
         * Starts a scan only if the adapter is enabled; otherwise nothing happens and no status
         * broadcast is sent.
         */
        fun connect(deviceName: String) {
            scanForDevice(deviceName)
        }

        fun disconnect() {
            // reset runs first so the notification-off writes go out while the client is still
            // open.
            reset()
            Logger.log("disconnect")
            adapterManager.stopScan()
            connectThread?.close()
            connectThread = null
        }

        /**
         * Only work-process notifications are enabled here; HRS notifications follow after three
         * acknowledged work-process packets.
         */
        fun startHrsMeasure() {
            hrsList.clear()
            measureMode = MeasureMode.HRS
            setWorkProcessMeasuring(true)
        }

        fun startRawMeasure() {
            rawList.clear()
            measureMode = MeasureMode.RAW
            setWorkProcessMeasuring(true)
        }

        /**
         * Sends notification-off writes for all three streams, then clears every piece of
         * measurement state.
         */
        fun reset() {
            Logger.log("reset")
            setWorkProcessMeasuring(false)
            setHrsMeasuring(false)
            setRawMeasuring(false)
            wpCount = 0

            measureMode = MeasureMode.NONE
            hrsEnabled = false
            rawEnabled = false
            hrsList.clear()
            rawList.clear()
        }

        /**
         * Returns the same list the service keeps filling, not a copy, so later packets or a reset
         * change what the caller holds.
         */
        fun getRawData() = rawList
    }

    // Logic to get device type
    private fun getDeviceType(device: BluetoothDevice?): Int {
        // Checks every name prefix and keeps the last match, so a name containing the prefixes at
        // indices 0 and 2 gets the type from index 2; a null device or no match gives 0.
        var deviceType = 0
        if (device != null) {
            BleDefinition.SUPPORTED_BLE_DEVICE_TYPE.indices.forEach { index ->
                if (device.name.contains(BleDefinition.SUPPORTED_BLE_DEVICE_NAME_PREFIX[index])) {
                    deviceType = BleDefinition.SUPPORTED_BLE_DEVICE_TYPE[index]
                }
            }
        }
        return deviceType
    }

    // Listener the connection status and also data and command handling
    private val dataListener = object : ResponseCallback {
        override fun onDisconnected() {
            localBroadcastManager.sendBroadcast(disconnectedIntent)
        }
        // A new link counts as connecting until the sensor's first clock packet arrives.
        override fun onConnected() {
            localBroadcastManager.sendBroadcast(connectingIntent)
        }
        // Sent when the dispatcher reports the sensor ready, after the earlier connecting
        // broadcast.
        override fun onReady() {
            localBroadcastManager.sendBroadcast(connectedIntent)
        }
        // Result of measurements
        override fun onResult(dao: Any) {
            when (dao) {
                is ComgoWorkProcessInfo -> {
                    // Unacknowledged work-process packets are ignored and do not advance the
                    // counter.
                    if (dao.ack) {
                        // Forward the work process info on every third acknowledged notification
                        wpCount++
                        if (wpCount >= 3) {
                            // Acks one and two do nothing; the third broadcasts, resets the
                            // counter and, in HRS or RAW mode, turns that notification on again
                            // each cycle; in NONE mode only the broadcast happens.
                            broadcast(ACTION_MEASURED_WP_DATA, dao)
                            wpCount = 0
                            when (measureMode) {
                                MeasureMode.HRS -> {
                                    setHrsMeasuring(true)
                                }
                                MeasureMode.RAW -> {
                                    setRawMeasuring(true)
                                }
                                else -> { /* do nothing */ }
                            }
                        }
                    }
                }
                is ComgoRtcInfo -> {
                    // Always update the rtc.
                    broadcast(ACTION_MEASURED_RTC_DATA, dao)
                }
                is ComgoHrsInfo -> {
                    // HRS packets are dropped until the third acknowledged work-process packet
                    // enables them.
                    if (hrsEnabled) {
                        // The first five readings are stored and broadcast one by one; the sixth
                        // triggers the final averaged result.
                        if (hrsList.size < 5) {
                            hrsList.add(dao)
                            broadcast(ACTION_MEASURED_HRS_DATA, dao)
                        } else {
                            // Notifications stop before averaging; the sixth packet supplies only
                            // the timestamp, not its values.
                            setWorkProcessMeasuring(false)
                            setHrsMeasuring(false)
                            // Average the entries that have values
                            var hrsDao = ComgoHrsInfo(
                                year = dao.year,
                                month = dao.month,
                                day = dao.day,
                                hour = dao.hour,
                                minute = dao.minute,
                                second = dao.second,
                                isFinal = true
                            )
                            // Only readings with nonzero heart rate, systolic and diastolic count;
                            // their SpO2 is summed even if zero. For heart rates 70, 74, 72, 76
                            // with one other reading having diastolic 0, the count is 4 and the
                            // result is 292 / 4 = 73.
                            var hrsCount = 0
                            hrsList.toList().forEach {
                                if (it.hrBpm != 0 && it.sysMmHg != 0 && it.diaMmHg != 0) {
                                    hrsDao.apply {
                                        hrBpm += it.hrBpm
                                        spo2Percent += it.spo2Percent
                                        sysMmHg += it.sysMmHg
                                        diaMmHg += it.diaMmHg
                                    }
                                    hrsCount++
                                }
                            }
                            // hrsList holds five entries here, so first() always succeeds; with no
                            // valid reading that first stored reading is broadcast as the final
                            // result.
                            if (hrsCount == 0) {
                                hrsDao = hrsList.first()
                            } else {
                                hrsDao.apply {
                                    hrBpm /= hrsCount
                                    spo2Percent /= hrsCount
                                    sysMmHg /= hrsCount
                                    diaMmHg /= hrsCount
                                }
                            }
                            // After this the list holds six entries; hrsEnabled is already false,
                            // so later HRS packets are ignored.
                            hrsList.add(hrsDao)
                            broadcast(ACTION_MEASURED_HRS_DATA, hrsDao)
                        }
                    }
                }
                is ComgoRawInfo -> {
                    if (rawEnabled) {
                        // Up to 7000 packets are stored; the next packet turns notifications off
                        // and is broadcast without being stored, while every stored packet is
                        // broadcast too.
                        if (rawList.size < 7000) {
                            rawList.add(dao)
                        } else {
                            setWorkProcessMeasuring(false)
                            setRawMeasuring(false)
                        }
                        broadcast(ACTION_MEASURED_RAW_DATA, dao)
                    }
                }
                is ComgoBatteryInfo -> {
                    // Always update the battery level.
                    broadcast(ACTION_MEASURED_BATTERY_LEVEL, dao)
                }
            }
        }
        // Wraps a payload under EXTRA_KEY_DATA in a new intent for the given action.
        private fun broadcast(action: String, data: Parcelable) {
            localBroadcastManager.sendBroadcast(Intent(action).apply {
                putExtra(EXTRA_KEY_DATA, data)
            })
        }
    }

    // Start scanning for the target device by device name
    private fun scanForDevice(deviceName: String) {
        // The name must match exactly; the first match stops the scan, and non-matching devices
        // leave it running.
        if (adapterManager.isEnabled()) {
            localBroadcastManager.sendBroadcast(scanningIntent)
            adapterManager.startScan(object : DeviceFoundListener {
                override fun onDeviceFound(device: BluetoothDevice) {
                    if (deviceName == device.name) {
                        adapterManager.stopScan()
                        connectDevice(device)
                    }
                }
            })
        }
    }

    // Connect to the ble device if support
    private fun connectDevice(device: BluetoothDevice) {
        // Only type 1 gets a client; any previous client is closed first so one link exists at a
        // time. Other types end with the scan stopped and no broadcast.
        when (getDeviceType(device)) {
            1 -> {
                connectThread?.close()
                connectThread = BleSyncClient(this, device, dataChannel)
                connectThread?.start()
            }
            else -> {
                // other devices are not supported
            }
        }
    }
    private fun setWorkProcessMeasuring(enable: Boolean) {
        Logger.log("setMeasureComgoWorkProcess: $enable")
        // Notification writes are skipped while the adapter is off; in the HRS and raw setters the
        // enable flag is still updated.
        if (adapterManager.isEnabled()) {
            connectThread?.setWpNotify(enable)
        }
    }
    private fun setHrsMeasuring(enable: Boolean) {
        hrsEnabled = enable
        if (adapterManager.isEnabled()) {
            connectThread?.setHrsNotify(enable)
        }
    }
    private fun setRawMeasuring(enable: Boolean) {
        rawEnabled = enable
        if (adapterManager.isEnabled()) {
            connectThread?.setRawNotify(enable)
        }
    }
}
