/*
 * Declares the contract for a measurement view model: ON_START and ON_STOP hooks for a Bluetooth
 * event receiver, a doNext step that can resume, the ordered view states of one measurement pass,
 * and one-shot UI commands that carry an untyped payload.
 */
package com.ralvovo.dragon.health.comgo.measure.model

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

interface ComgoMeasureCallbacks : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStartBluetoothEventReceiver()
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStopBluetoothEventReceiver()

    fun doNext(resume: Boolean = false)

    enum class MeasureViewState {
        CONNECTING, CONNECTED, DETECTING_FINGER_1, DETECTED_FINGER_1,
        MEASURING_HRS, MEASURED_HRS, DETECTING_FINGER_2, DETECTED_FINGER_2,
        MEASURING_RAW, WAITING_ANALYSIS, FINAL_RESULT, FINISH
    }

    enum class UiCommandId {
        NONE, SHOW_REQUEST_ENABLE_BT, SHOW_CONNECTION_TIMEOUT, SHOW_LOW_BATTERY,
        SHOW_FINGER_DETECT_TIMEOUT, REFRESH_BATTERY, REFRESH_RTC, REFRESH_HRS,
        REFRESH_RAW, REFRESH_FINAL_RESULT, MEASURE_COUNTER_DOWN, FINISH
    }

    /**
     * Both fields have defaults, so UiCommand() is a NONE command with a bare Any; receivers must
     * type-check data, as the activity does for REFRESH_HRS.
     */
    data class UiCommand(val id : UiCommandId = UiCommandId.NONE, val data:Any = Any())
}
