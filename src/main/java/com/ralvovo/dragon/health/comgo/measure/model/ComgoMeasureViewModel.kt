/*
 * Drives one finger-on-sensor measurement over BLE as a state machine held in stateLiveData, with
 * one-off UI commands sent through eventLiveData. start binds BleConnectService; broadcasts from
 * that service and from the Bluetooth state receiver feed the receivers below, which update state
 * or emit UI commands. handleCurrentState runs the side effect for the current state, such as
 * connecting, starting a timer, starting a measure or uploading. doNext moves the flow forward to
 * the next MeasureViewState constant in declaration order. Each timer and delayed step runs on one
 * main-looper Handler, so state changes and callbacks never overlap.
 */
package com.ralvovo.dragon.health.comgo.measure.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.comgo.upload.ComgoUploadApi
import com.ralvovo.dragon.comgo.upload.ComgoUploader
import com.ralvovo.dragon.health.comgo.common.model.ComgoAnalysisResult
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRtcInfo
import com.ralvovo.platform.ble_io.BleConnectService
import com.ralvovo.platform.ble_io.state.BluetoothStateContract.BluetoothStateReceiver
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.MeasureViewState
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommand
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommandId
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class ComgoMeasureViewModel(application: Application) :
    AndroidViewModel(application),
    ComgoMeasureCallbacks {

    companion object {
        /**
         * Counted down one step per second during MEASURING_HRS: starting at 30, ticks 30 down to
         * 0 are emitted, and the next message calls doNext.
         */
        private const val VALUE_DURATION_HRS = 30L

        /**
         * Countdown start for MEASURING_RAW, handled by the same tick loop as the HRS duration.
         */
        private const val VALUE_DURATION_PPG = 90L

        /**
         * These are Message.what ids for timerHandler, so cancelTimer can remove one kind of
         * pending task without touching the others.
         */
        private const val TASK_TIMER_SCAN_DEVICE = 1001
        private const val TASK_TIMER_FINGER_DETECT = 1002
        private const val TASK_TIMER_COUNTER_DOWN = 1003

        private const val ONE_SECOND = 1000L
        private const val TWO_SECONDS = 2000L
        private const val MILLIS_10_SECONDS = 10000
        private const val MILLIS_20_SECONDS = 20000
    }

    private val eventLiveData: MutableLiveData<UiCommand> = MutableLiveData()
    private val stateLiveData: MutableLiveData<MeasureViewState> = MutableLiveData()

    private val bluetoothCallback = object : BluetoothStateReceiver.BluetoothStateCallback {
        // Bluetooth turning on retries the connect while CONNECTING and finishes the screen in
        // any other state.
        override fun onBluetoothEnabled() = onConnectFailed()
        override fun onBluetoothDisabled() = postFinish()
    }
    private val bluetoothReceiver = BluetoothStateReceiver(bluetoothCallback)

    private val repository = ComgoUploader(application)

    // Variables
    private var sensorId: String = ""
    private var deviceName: String = ""

    /**
     * Both lists are only cleared when CONNECTED is handled; the raw samples that get uploaded are
     * read from the service into rawInfoList instead.
     */
    private val hrsList = ArrayList<ComgoHrsInfo>(10)
    private val rawList = ArrayList<ComgoRawInfo>(4096)
    /**
     * Replaced with a fresh copy of the service's raw data on each upload, and returned to callers
     * by getRawInfoList.
     */
    private var rawInfoList = ArrayList<ComgoRawInfo>(1)

    private var batteryInfo: ComgoBatteryInfo? = null
    private var hrsInfo: ComgoHrsInfo? = null

    /**
     * Filled by the HRS upload callback, read by the raw upload, then cleared right after the raw
     * upload is requested.
     */
    private var measureId: String = ""
    private var analysisResult: ComgoAnalysisResult? = null

    private var service: BleConnectService.ServiceBinder? = null
    private var countdown = 0
    
    /**
     * Records a connect request made before the binder arrived, so onServiceConnected can replay
     * it.
     */
    private var pendingStart = false
    /**
     * Set again by each ACTION_CONNECTING broadcast, so only the first RTC packet after a
     * (re)connect moves the state to CONNECTED.
     */
    private var awaitingRtc = true

    /**
     * All timeouts, countdown ticks and doNext transitions are posted here, which keeps LiveData
     * writes on the main thread.
     */
    private val timerHandler = object : Handler(application.mainLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                TASK_TIMER_SCAN_DEVICE -> {
                    // The scan timeout fires 20000 ms after CONNECTING is handled unless CONNECTED
                    // cancels it first; it drops the link before asking the UI to show the
                    // timeout.
                    service?.disconnect()
                    postConnectionTimeout()
                }

                TASK_TIMER_FINGER_DETECT -> {
                    service?.reset()
                    postFingerDetectTimeout()
                }

                TASK_TIMER_COUNTER_DOWN -> {
                    // Post-decrement emits the current value before lowering it, and the message
                    // re-posts itself each second until countdown drops below zero.
                    if (countdown >= 0) {
                        eventLiveData.value =
                            UiCommand(UiCommandId.MEASURE_COUNTER_DOWN, countdown--)
                        sendEmptyMessageDelayed(TASK_TIMER_COUNTER_DOWN, ONE_SECOND)
                    } else {
                        doNext()
                    }
                }
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            Logger.log("Service Connected")
            service = binder as BleConnectService.ServiceBinder
            // Replays a connect that connectDevice could not send because no binder was held yet.
            if (pendingStart) {
                pendingStart = false
                connectDevice(deviceName)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Logger.log("Service Disconnected")
            service?.disconnect()
        }
    }
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                if (action != null) {
                    Logger.log("onReceive: $action")
                    when (action) {
                        "ACTION_CONNECTING" -> {
                            awaitingRtc = true
                        }
                        "ACTION_DISCONNECTED" -> {
                            val state = stateLiveData.value
                            // Losing the link while finished, already reconnecting or waiting for
                            // analysis is ignored; in any other state a toast is shown and the
                            // flow drops back to CONNECTING.
                            if (state !== MeasureViewState.FINISH &&
                                state !== MeasureViewState.CONNECTING &&
                                state !== MeasureViewState.WAITING_ANALYSIS
                            ) {
                                Toast.makeText(getApplication(), R.string.device_disconnected, Toast.LENGTH_SHORT).show()
                                stateLiveData.value = MeasureViewState.CONNECTING
                            }
                        }
                        "ACTION_MEASURED_RTC_DATA" -> {
                            if (awaitingRtc) {
                                awaitingRtc = false
                                stateLiveData.value = MeasureViewState.CONNECTED
                            }
                            // The cast assumes the service always attaches a ComgoRtcInfo under
                            // EXTRA_KEY_DATA for this action; the battery, HRS and raw branches
                            // rely on the same rule for their types.
                            onRtcData(intent.getParcelableExtra(BleConnectService.EXTRA_KEY_DATA) as ComgoRtcInfo)
                        }
                        "ACTION_MEASURED_BATTERY_LEVEL" ->
                            onBatteryData(intent.getParcelableExtra(BleConnectService.EXTRA_KEY_DATA) as ComgoBatteryInfo)
                        "ACTION_MEASURED_HRS_DATA" ->
                            onHrsData(intent.getParcelableExtra(BleConnectService.EXTRA_KEY_DATA) as ComgoHrsInfo)
                        "ACTION_MEASURED_WP_DATA" -> {
                            val state = stateLiveData.value
                            // Any WP packet while waiting for a finger is taken as finger contact
                            // and advances to the matching DETECTED state.
                            if (state === MeasureViewState.DETECTING_FINGER_1 || state === MeasureViewState.DETECTING_FINGER_2) {
                                doNext()
                            }
                        }
                        "ACTION_MEASURED_RAW_DATA" ->
                            onRawData(intent.getParcelableExtra(BleConnectService.EXTRA_KEY_DATA) as ComgoRawInfo)
                    }
                }
            }
        }
    }

    /**
     * Registers the service's broadcasts through LocalBroadcastManager and Bluetooth on/off
     * changes through the application context; onStopBluetoothEventReceiver must undo both with
     * the same objects.
     */
    override fun onStartBluetoothEventReceiver() {
        val intentFilter = BleConnectService.createIntentFilter()
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(eventReceiver, intentFilter)
        getApplication<Application>().registerReceiver(bluetoothReceiver, bluetoothReceiver.intentFilter)
    }

    override fun onStopBluetoothEventReceiver() {
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(eventReceiver)
        getApplication<Application>().unregisterReceiver(bluetoothReceiver)
    }

    private fun bindService() {
        Logger.log("bindBluetoothService")
        // Binding, unbinding and connecting are only done from API 18, the level where the
        // platform BLE API begins.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BleConnectService.bind(getApplication(), serviceConnection)
        }
    }

    private fun unbindService() {
        Logger.log("unbindBluetoothService")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Drops the BLE link before unbinding, so the service is not left connected to the
            // sensor.
            service?.disconnect()
            BleConnectService.unbind(getApplication(), serviceConnection)
        }
    }

    private fun uploadHrsData() {
        try {
            // Resets the sensor before uploading. Any exception, including a missing binder or
            // hrsInfo, is logged only, and measureId then stays as it was.
            service!!.reset()
            repository.uploadHrsInfo(sensorId, hrsInfo!!, object : ComgoUploadApi.ResultCallback {
                override fun onResult(success: Boolean, obj: Any?) {
                    Logger.log("Upload HRS data is done: $success, measure id: $obj")
                    if (success && obj is String) {
                        // Only a successful upload that returns a String replaces measureId; the
                        // raw upload reads whatever value has arrived by the time it runs.
                        measureId = obj
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun uploadRawData() {
        try {
            // Copies the samples before disconnecting, so the list no longer depends on the
            // service's own storage.
            rawInfoList = ArrayList(service!!.getRawData())
            service!!.disconnect()
            Logger.log("Prepare to upload raw data, size: ${rawInfoList.size}")
            repository.uploadRawData(measureId, hrsInfo!!, rawInfoList, object : ComgoUploadApi.ResultCallback {
                override fun onResult(success: Boolean, obj: Any?) {
                    if (success && obj is ComgoAnalysisResult) {
                        analysisResult = obj
                        analysisResult?.hrsInfo = hrsInfo
                        Logger.log("Upload=[$success], result: $obj")
                    } else {
                        val error = obj as? String ?: ""
                        Toast.makeText(getApplication(), "Analysis failed - $error", Toast.LENGTH_SHORT).show()
                    }
                    // Advances to the next state only if the screen is still waiting, so a result
                    // that comes back after the user left or stopped does not move the flow.
                    if (stateLiveData.value == MeasureViewState.WAITING_ANALYSIS) {
                        doNext()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(getApplication(), "Analysis failed - ${e.message ?: ""}", Toast.LENGTH_SHORT).show()
            // On a thrown error the flow still advances out of WAITING_ANALYSIS, and the final
            // result falls back to getAnalysisResultOrDefault.
            if (stateLiveData.value == MeasureViewState.WAITING_ANALYSIS) {
                doNext()
            }
        }
        // Runs as soon as the request is made, not when its callback returns, so each HRS measure
        // id is used by at most one raw upload.
        measureId = ""
    }

    fun cancelUploads() = repository.cancel()

    fun enableBluetooth() = repository.enableBluetooth()

    fun getAnalysisResultOrDefault(): ComgoAnalysisResult {
        // When analysis failed or never ran, returns a result that carries only the latest HRS
        // reading.
        return analysisResult ?: ComgoAnalysisResult(hrsInfo = hrsInfo)
    }

    fun getBatteryInfo() = batteryInfo

    fun getRawInfoList(): List<ComgoRawInfo> = rawInfoList

    fun isBluetoothEnabled() = repository.isBluetoothEnabled()

    fun postFinish() {
        eventLiveData.value = UiCommand(UiCommandId.FINISH)
    }

    fun onConnectFailed() {
        // While CONNECTING, a failure reruns the connect step, which restarts the 20 s scan
        // timeout; in any other state the screen is closed.
        if (stateLiveData.value == MeasureViewState.CONNECTING) {
            handleCurrentState()
        } else {
            eventLiveData.value = UiCommand(UiCommandId.FINISH)
        }
    }

    fun postConnectionTimeout() {
        eventLiveData.value = UiCommand(UiCommandId.SHOW_CONNECTION_TIMEOUT)
    }

    fun postFingerDetectTimeout() {
        eventLiveData.value = UiCommand(UiCommandId.SHOW_FINGER_DETECT_TIMEOUT)
    }

    fun startConnecting() {
        // Sets the first state only once, so calling this again after a configuration change does
        // not restart a measure already in progress.
        if (stateLiveData.value == null) {
            stateLiveData.value = MeasureViewState.CONNECTING
        }
    }

    fun getState(): LiveData<MeasureViewState> = stateLiveData

    fun getEvents(): LiveData<UiCommand> = eventLiveData

    /**
     * Stops observing, unbinds (which also disconnects), then drops every pending timer and
     * delayed doNext so none runs after the model is cleared.
     */
    override fun onCleared() {
        repository.stopObserving()
        unbindService()
        timerHandler.removeCallbacksAndMessages(null)
        analysisResult = null
        hrsInfo = null
    }

    fun handleCurrentState() {
        stateLiveData.value?.let {
            when (it) {
                MeasureViewState.CONNECTING -> {
                    // startTaskTimer clears every pending handler task first, so entering
                    // CONNECTING also cancels any countdown or delayed step.
                    startTaskTimer(TASK_TIMER_SCAN_DEVICE, MILLIS_20_SECONDS.toLong())
                    connectDevice(deviceName)
                }
                MeasureViewState.CONNECTED -> {
                    cancelTimer(TASK_TIMER_SCAN_DEVICE)
                    // A fresh connection starts with empty sample lists.
                    hrsList.clear()
                    rawList.clear()
                }
                MeasureViewState.DETECTING_FINGER_1 -> {
                    // Clears the previous run's results, so a repeated measure cannot show stale
                    // HRS or analysis data.
                    hrsInfo = null
                    rawInfoList.clear()
                    analysisResult = null
                    startTaskTimer(TASK_TIMER_FINGER_DETECT, MILLIS_10_SECONDS.toLong())
                    service?.startHrsMeasure()
                }
                MeasureViewState.DETECTED_FINGER_1 -> {
                    cancelTimer(TASK_TIMER_FINGER_DETECT)
                    // Waits two seconds with the DETECTED_FINGER_1 state on screen before
                    // advancing.
                    timerHandler.postDelayed({ doNext() }, TWO_SECONDS)
                }
                MeasureViewState.MEASURING_HRS -> {
                    countdown = VALUE_DURATION_HRS.toInt()
                    timerHandler.sendEmptyMessage(TASK_TIMER_COUNTER_DOWN)
                }
                MeasureViewState.DETECTING_FINGER_2 -> {
                    startTaskTimer(TASK_TIMER_FINGER_DETECT, MILLIS_10_SECONDS.toLong())
                    service?.startRawMeasure()
                }
                MeasureViewState.DETECTED_FINGER_2 -> {
                    // Unlike DETECTED_FINGER_1, this state advances at once with no display delay.
                    cancelTimer(TASK_TIMER_FINGER_DETECT)
                    doNext()
                }
                MeasureViewState.MEASURING_RAW -> {
                    countdown = VALUE_DURATION_PPG.toInt()
                    timerHandler.sendEmptyMessage(TASK_TIMER_COUNTER_DOWN)
                }
                MeasureViewState.WAITING_ANALYSIS -> {
                    uploadRawData()
                }
                MeasureViewState.FINAL_RESULT -> {
                    eventLiveData.value = UiCommand(UiCommandId.REFRESH_FINAL_RESULT, getAnalysisResultOrDefault())
                }
                else -> {
                }
            }
        }
    }

    fun cancelTimer(id: Int) {
        timerHandler.removeMessages(id)
    }

    fun start(lifecycle: Lifecycle, sensorId: String, deviceName: String) {
        // This model is added as an observer of the caller's lifecycle; the connect itself happens
        // when CONNECTING is handled or, if the binder is late, in onServiceConnected.
        lifecycle.addObserver(this)
        this.sensorId = sensorId
        this.deviceName = deviceName
        bindService()
    }

    fun connectDevice(deviceName: String) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On old platforms a dialog builder is created whose close button dismisses the dialog
            // and posts FINISH.
            DragonUiHelper.createDialogBuilder(
                getApplication(),
                R.string.error,
                R.string.error_bluetooth_not_supported,
                R.string.close,
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                    eventLiveData.value = UiCommand(UiCommandId.FINISH)
                }
            )
        } else if (!repository.isBluetoothSupported()) {
            Toast.makeText(getApplication(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            eventLiveData.value = UiCommand(UiCommandId.FINISH)
        } else if (!isBluetoothEnabled()) {
            eventLiveData.value = UiCommand(UiCommandId.SHOW_REQUEST_ENABLE_BT)
        } else {
            // When no binder is held yet, the request is deferred through pendingStart instead of
            // being dropped.
            service?.connect(deviceName) ?: run { pendingStart = true }
        }
    }

    fun startTaskTimer(id: Int, duration: Long) {
        Logger.log("startTaskTimer %d, %d", id, duration)
        // Removes every pending message and runnable, not only those with this id, so just one
        // task timer is pending at a time.
        timerHandler.removeCallbacksAndMessages(null)
        timerHandler.sendEmptyMessageDelayed(id, duration)
    }

    fun onHrsData(info: ComgoHrsInfo) {
        eventLiveData.value = UiCommand(UiCommandId.REFRESH_HRS, info)
        hrsInfo = info
        // Only the final reading received during MEASURING_HRS triggers the HRS upload and the
        // next step; earlier readings only refresh the UI.
        if (info.isFinal) {
            if (stateLiveData.value == MeasureViewState.MEASURING_HRS) {
                uploadHrsData()
                doNext()
            }
        }
    }

    fun onRawData(info: ComgoRawInfo) {
        eventLiveData.value = UiCommand(UiCommandId.REFRESH_RAW, info)
    }

    fun onRtcData(info: ComgoRtcInfo) {
        eventLiveData.value = UiCommand(UiCommandId.REFRESH_RTC, info)
    }

    fun onBatteryData(info: ComgoBatteryInfo) {
        batteryInfo = info
        eventLiveData.value = UiCommand(UiCommandId.REFRESH_BATTERY, info)
        // The warning is a separate command sent after the refresh: level 19 triggers it, level 20
        // does not.
        if (batteryInfo!!.batteryLevel < 20) {
            eventLiveData.value = UiCommand(UiCommandId.SHOW_LOW_BATTERY)
        }
    }

    override fun doNext(requestStop: Boolean) {
        // A stop request only takes effect while measuring HRS, after HRS or while measuring raw
        // data; it disconnects and sets FINISH at once rather than through the handler.
        if (requestStop) {
            stateLiveData.value?.let {
                when (it) {
                    MeasureViewState.MEASURING_HRS, MeasureViewState.MEASURED_HRS, MeasureViewState.MEASURING_RAW -> {
                        service?.disconnect()
                        stateLiveData.value = MeasureViewState.FINISH
                    }
                    else -> {
                    }
                }
            }
        } else {
            // The flow relies on MeasureViewState declaration order: with current ordinal 3, the
            // posted task sets values()[4]. Posting means the change runs after the current
            // callback returns.
            val ordinal = stateLiveData.value!!.ordinal
            try {
                timerHandler.post { stateLiveData.value = MeasureViewState.values()[ordinal + 1] }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Maps 0–100 into five 20-point bands: 20 gives battery_1, 21 gives battery_2, and anything
     * outside 0–100, such as −1 or 101, gives battery_0.
     */
    fun getBatteryIcon(level: Int) = when (level) {
        in 0..20 -> R.drawable.comgo_battery_1
        in 21..40 -> R.drawable.comgo_battery_2
        in 41..60 -> R.drawable.comgo_battery_3
        in 61..80 -> R.drawable.comgo_battery_4
        in 81..100 -> R.drawable.comgo_battery_5
        else -> R.drawable.comgo_battery_0
    }
}
