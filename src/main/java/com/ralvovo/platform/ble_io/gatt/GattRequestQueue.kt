/*
 * Runs one device's GATT reads and writes one at a time, so only one is awaiting a response.
 * enqueueRequest appends a request and calls executeNext, which sends the head of the queue once
 * gatt is set and nothing is in flight. sendRequest makes the matching BluetoothGatt call and
 * starts a Timer. A matching response passed to confirmResponse cancels that timer and removes the
 * head. Otherwise the timer posts MSG_TIMEOUT to a main-looper handler, which resends the head or
 * gives up on it and moves on.
 */
package com.ralvovo.platform.ble_io.gatt

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import util.log.Logger
import java.util.Date
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

// Response timeout of a request, in seconds.
internal const val AUTO_TIMEOUT_TIME = 3
internal const val MSG_TIMEOUT = 1
internal const val MSG_CONNECT_TIMEOUT = 3

/**
 * Subclasses must assign gatt before anything is sent; until then executeNext leaves every request
 * queued.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class GattRequestQueue (val service: Service, val device: BluetoothDevice) : Thread() {
    var gatt: BluetoothGatt? = null
    /**
     * Set only by terminate; nothing shown resets it.
     */
    var timedOut = false
        private set
    /**
     * Resends of the current head so far; reset to zero whenever a head is sent fresh or removed.
     */
    private var retry = 0
    /**
     * True from a send until the head is confirmed, dropped, cleared or terminated; executeNext
     * sends nothing while it is set, and the timer task reads it from its own thread.
     */
    private var requestInFlight = false
    /**
     * The timer of the request in flight; the handler compares a timeout message's obj against it
     * to tell current timeouts from stale ones.
     */
    var timer: Timer? = null
    /**
     * The head is the request in flight and stays queued until it is confirmed or its retries run
     * out.
     */
    private val requestQueue = LinkedList<BleRequest>()
    val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_TIMEOUT -> {
                    // A timeout from a timer that was already cancelled or replaced is ignored.
                    if (timer == null || msg.obj !== timer) return
                    timer!!.cancel()
                    timer = null
                    // executeNext leaves retry at 0 after the first send, so resends happen at 0,
                    // 1 and 2. That gives four sends in all before the fourth timeout drops the
                    // head.
                    if (retry < 3) {
                        Logger.log("bleReq retry.")
                        val request = requestQueue.peek()
                        sendRequest(request)
                        retry++
                    } else {
                        Logger.log("bleReq retry and failed")
                        dropHead()
                        executeNext()
                    }
                }
                MSG_CONNECT_TIMEOUT -> {
                    Logger.log("Connection timeout.")
                    terminate()
                }
            }
        }
    }

    /**
     * Empties the queue and resets in-flight and retry state, so the next enqueueRequest starts
     * from a clean queue.
     */
    fun clearQueue() {
        Logger.log("bleReq_QueueClear")
        requestQueue.clear()
        timer?.cancel()
        timer = null
        requestInFlight = false
        retry = 0
    }

    /**
     * Stops the current timer without emptying the queue or clearing the timer field. It also runs
     * when the handler gets MSG_CONNECT_TIMEOUT.
     */
    open fun terminate() {
        timedOut = true
        requestInFlight = false
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
        }
    }

    /**
     * Always returns true; whether the request was sent right away depends on executeNext.
     */
    fun enqueueRequest(ReqType: Int, req: Any): Boolean {
        Logger.log("bleRequest")
        val request = BleRequest()
        request.type = ReqType
        request.payload = req
        request.setTimestamp(Date())
        addToQueue(request)
        executeNext()
        return true
    }

    /**
     * Returns true only when a request is in flight and rsp matches the head's type and UUIDs. On
     * a match it removes the head but does not send the next one, so the caller has to call
     * executeNext.
     */
    fun confirmResponse(ReqType: Int, rsp: Any): Boolean {
        if (requestQueue.isEmpty()) {
            Logger.log(" bleReq_Queue is empty.")
            return false
        }
        if (!requestInFlight) {
            Logger.log(" not request.")
            return false
        }
        val request = requestQueue.peek()
        if (request.type != ReqType) {
            Logger.log(" reqType don't match.")
            return false
        }

        var result = false
        when (request.type) {
            // Descriptors must match on their own UUID and on their characteristic's UUID. rsp
            // must be a descriptor here, otherwise the cast throws.
            BleRequest.KA_DESC_READ, BleRequest.KA_DESC_WRITE -> {
                Logger.log("confirm rsp: DESC_READ/WRITE")
                val dR = request.payload as BluetoothGattDescriptor?
                val dRsp = rsp as BluetoothGattDescriptor
                result = dR!!.uuid == dRsp.uuid && dR.characteristic.uuid == dRsp.characteristic.uuid
            }
            // Characteristics are matched by UUID alone.
            BleRequest.KA_CHAR_READ, BleRequest.KA_CHAR_WRITE -> {
                Logger.log("confirm rsp: CHAR_READ/WRITE")
                val cR = request.payload as BluetoothGattCharacteristic?
                val cRsp = rsp as BluetoothGattCharacteristic
                result = cR!!.uuid == cRsp.uuid
            }
        }
        if (result) {
            timer?.cancel()
            timer = null
            dropHead()
        }
        return result
    }

    fun executeNext(): Boolean {
        if (requestQueue.isEmpty()) {
            return false
        }
        if (requestInFlight) {
            return false
        }
        if (gatt == null) {
            return false
        }
        val req = requestQueue.peek()
        // Only the four BleRequest types, 1 to 4, are sent; a head of any other type stays in the
        // queue and executeNext returns false.
        if (req.type <= 0 || req.type >= 5) {
            Logger.log("Unknown reqType.")
            return false
        }
        sendRequest(req)
        retry = 0
        return true
    }

    private fun addToQueue(request: BleRequest) {
        requestQueue.offer(request)
        Logger.log("add queue - type: %d num: %d", request.type, requestQueue.size)
    }

    private fun sendRequest(request: BleRequest?): Boolean {
        try {
            // Waits 200 ms on the calling thread before every send, including resends made on the
            // main thread by the handler.
            Thread.sleep(200)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        if (gatt == null) {
            Logger.log("bluetoothGatt == null.")
            return false
        }

        if (request == null) {
            Logger.log("BleRequest == null.")
            return false
        }

        when (request.type) {
            BleRequest.KA_DESC_WRITE -> {
                Logger.log("exec queue: DESC_WRITE")
                val bgdw = request.payload as BluetoothGattDescriptor?
                gatt!!.writeDescriptor(bgdw)
            }
            BleRequest.KA_DESC_READ -> {
                Logger.log("exec queue: DESC_READ")
                val bgdr = request.payload as BluetoothGattDescriptor?
                gatt!!.readDescriptor(bgdr)
            }
            BleRequest.KA_CHAR_WRITE -> {
                Logger.log("exec queue: CHAR_WRITE")
                val bgcw = request.payload as BluetoothGattCharacteristic?
                gatt!!.writeCharacteristic(bgcw)
            }
            BleRequest.KA_CHAR_READ -> {
                Logger.log("exec queue: CHAR_READ")
                val bgcr = request.payload as BluetoothGattCharacteristic?
                gatt!!.readCharacteristic(bgcr)
            }
        }
        requestInFlight = true
        // requestTimer is captured so the timeout message carries this timer even if the field is
        // later replaced.
        val requestTimer = Timer()
        timer = requestTimer
        // Reports a timeout to the handler if no response confirms the request in time.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                Logger.log("Timer.run")
                if (requestInFlight) {
                    val timeout = Message()
                    timeout.what = MSG_TIMEOUT
                    timeout.obj = requestTimer
                    handler.sendMessage(timeout)
                    timer?.cancel()
                }
            }
        }, (AUTO_TIMEOUT_TIME * 1000).toLong())
        return true
    }

    // Removes the head of the request queue.
    private fun dropHead() {
        val request = requestQueue.remove()
        requestInFlight = false
        retry = 0
        Logger.log("del queue - type: %d, num: %d", request.type, requestQueue.size)
    }

    class BleRequest {
        var type = 0
        var payload: Any? = null

        // The timestamp is not kept.
        fun setTimestamp(date: Date) {
        }

        companion object {
            const val KA_CHAR_WRITE = 3
            const val KA_CHAR_READ = 4
            const val KA_DESC_READ = 2
            const val KA_DESC_WRITE = 1
        }
    }

}
