/*
 * Uploads comgo measurements through the shared health data manager and delivers each answer to a
 * single stored callback. Each upload stores the callback and sends the data. It then waits for a
 * packet from the manager, which this object observes from construction until stopObserving. The
 * observer moves work to the main thread and answers COMGO_ANALYSIS_RESULT for raw data and
 * SAVE_COMGO_STEP1_DATA_ACK for HRS info, clearing the callback after each answer. Raw uploads
 * also start a 30-second timeout that reports failure; cancel drops both the timeout and the
 * callback.
 */
package com.ralvovo.dragon.comgo.upload

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ralvovo.dragon.comgo.upload.ComgoUploadApi.ResultCallback
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import app.control.ComgoDataManager as C4miHealthManager
import com.ralvovo.platform.ble_io.scan.BleAdapterManager
import app.proto.packet.Packet as CxAgentHeader
import org.jboss.netty.channel.ChannelFuture
import org.jboss.netty.channel.ChannelFutureListener
import timber.log.Timber
import java.util.Observable
import java.util.Observer

class ComgoUploader(context: Context) : BleAdapterManager(context), ComgoUploadApi {
    /**
     * Only one request is tracked, so a new upload replaces the callback of any earlier one.
     */
    private var callback: ResultCallback? = null

    private val handler = @SuppressLint("HandlerLeak")
    /**
     * Bound to the main looper, so timeout results and rerouted observer results both reach the
     * callback on the main thread.
     */
    object : Handler(context.mainLooper) {
        override fun handleMessage(msg: Message) {
            when (msg?.what) {
                TIMEOUT_UPLOADER -> {
                    // The timeout does not clear the callback, so a late analysis result can still
                    // call it a second time.
                    callback?.onResult(false)
                }
            }
        }
    }

    private val observer = object : Observer {
        override fun update(o: Observable?, arg: Any?) {
            if (arg !is CxAgentHeader)
                return
            // Packets arrive on the connection's thread; results reach the caller on the main thread.
            if (Looper.myLooper() != handler.looper) {
                handler.post { update(o, arg) }
                return
            }

            Timber.d(arg.toString())
            when (arg.groupName) {
                "COMGO_ANALYSIS_RESULT" -> {
                    // Removes the pending timeout first so that failure is not reported after a
                    // result has arrived.
                    handler.removeMessages(TIMEOUT_UPLOADER)
                    val pairs = arg.keyValues.pairs
                    val message = pairs.find { it.key == "MESSAGE" }?.value
                    // A missing or empty MESSAGE means success, and the result is read from the
                    // manager's stored analysis result. A non-empty MESSAGE is passed on as the
                    // failure result.
                    if (message.isNullOrEmpty()) {
                        val result = C4miHealthManager.getInstance().analysisResult
                        callback?.onResult(true, result)
                    } else {
                        Timber.d("COMGO_ANALYSIS_RESULT: $message")
                        callback?.onResult(false, message)
                    }
                    callback = null
                }
                "SAVE_COMGO_STEP1_DATA_ACK" -> {
                    // The first MEASURE_ID pair succeeds with its value. The return leaves update,
                    // so the failure lines below run only when no pair has that key.
                    arg.keyValues.pairs.forEach {
                        if (it.key == "MEASURE_ID") {
                            callback?.onResult(true, it.value)
                            callback = null
                            return
                        }
                    }
                    Timber.d("Failed to get ACK - $arg")
                    callback?.onResult(false)
                    callback = null
                }
            }
        }
    }

    init {
        C4miHealthManager.getInstance().addObserver(observer)
    }

    fun uploadRawData(
        measureId: String,
        hrsInfo: ComgoHrsInfo,
        rawInfos: ArrayList<ComgoRawInfo>,
        callback: ResultCallback
    ) {
        // Invalid input returns silently: the new callback is never called, and any earlier
        // timeout and callback stay in place.
        if (measureId.isEmpty() || hrsInfo.isIncomplete() || rawInfos.isEmpty()) {
            Timber.d("IllegalArgument(s). Do nothing.")
            return
        }
        // Cancels any earlier timeout before the new one is scheduled, so at most one is pending.
        handler.removeMessages(TIMEOUT_UPLOADER)
        this.callback = callback
        C4miHealthManager.getInstance().reportComgoData(
            measureId,
            hrsInfo,
            rawInfos.toTypedArray(),
            LoggingFutureListener
        )
        // Starts the 30 000 ms wait only after the data has been handed to the manager.
        handler.sendEmptyMessageDelayed(TIMEOUT_UPLOADER, TIMEOUT_WAIT_FOR_UPLOAD_ANALYSIS)
    }

    fun uploadHrsInfo(
        sensorId: String,
        hrsInfo: ComgoHrsInfo,
        callback: ResultCallback
    ) {
        // HRS uploads set no timeout; the callback waits only for the ack packet.
        handler.removeMessages(TIMEOUT_UPLOADER)
        this.callback = callback
        C4miHealthManager.getInstance().saveStep1Data(sensorId, hrsInfo)
    }

    /**
     * Drops the pending upload: its timeout is cancelled and no result reaches its caller.
     */
    fun cancel() {
        handler.removeMessages(TIMEOUT_UPLOADER)
        callback = null
    }

    fun stopObserving() {
        // The observer registered in init stays on the shared manager until this is called.
        C4miHealthManager.getInstance().deleteObserver(observer)
    }

    private object LoggingFutureListener : ChannelFutureListener {
        override fun operationComplete(future: ChannelFuture) {
            // Only logs the send outcome; it never calls the result callback.
            val args = arrayOf(future.isDone, future.isSuccess, future.isCancelled)
            Timber.d("future - isDone: %b, isSuccess: %b, isCancelled: %b", *args)
        }
    }

    companion object {
        /**
         * Message code for the timeout; the handler reacts to no other code.
         */
        private const val TIMEOUT_UPLOADER = 1000
        private const val TIMEOUT_WAIT_FOR_UPLOAD_ANALYSIS: Long = 30_000
    }
}
