/*
 * Turns BLE response payloads into Comgo model objects and forwards every parsed result, plus the
 * connection events, to one ResponseCallback. Each parse method builds its model, passes it to
 * onResult and then returns it, so the callback sees the value before the caller does. Device
 * events map connected to onConnected, disconnected to onDisconnected and bonded to onReady. The
 * dispatcher holds no state besides the callback.
 */
package com.ralvovo.platform.ble_io.response

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.ralvovo.utils.HexUtils
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRtcInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoWorkProcessInfo
import kotlin.experimental.and

/**
 * callback may be null. The connection events then do nothing, but every parse method dereferences
 * it with !! and throws NullPointerException after building its model.
 */
class ResponseDispatcher(private val callback: ResponseCallback?) : ResponseParser {
    companion object {
        private val TAG = ResponseDispatcher::class.java.simpleName
    }

    /**
     * 将原始数据包装后回调
     */
    override fun parseRawInfo(data: ByteArray) {
        val comgoRawInfo = ComgoRawInfo(data)
        callback!!.onResult(comgoRawInfo)
    }

    override fun parseBatteryInfo(data: ByteArray): ComgoBatteryInfo {
        // Only the first byte is read; an empty array throws ArrayIndexOutOfBoundsException before
        // the callback runs.
        val battery = data[0]
        val unSignedBattery = battery and 0xFF.toByte()
        val comgoBatteryInfo = ComgoBatteryInfo()
        comgoBatteryInfo.batteryLevel = unSignedBattery.toInt()
        callback!!.onResult(comgoBatteryInfo)
        return comgoBatteryInfo
    }

    /**
     * 解析 Working process info
     */
    override fun parseWorkProcessInfo(data: ByteArray): ComgoWorkProcessInfo {
        Log.d(TAG, "WP ACK: " + data.contentToString())
        val info = ComgoWorkProcessInfo()
        // ack is true only when the first byte is exactly 0x01; any other value gives false.
        info.ack = (data[0].toInt() == 0x01)
        callback!!.onResult(info)
        return info
    }

    /**
     * 解析 RTC 时间
     */
    override fun parseRtcInfo(data: ByteArray): ComgoRtcInfo {
        val dataStr = HexUtils.bytesToHex(data)
        Log.d(TAG, "Rtc data: $dataStr")
        val rtcInfo = ComgoRtcInfo()
        try {
            // Fields are cut from the hex text by character position and kept as strings.
            // Characters 0-4 give the year, then two each for month, day, hour, minute and second.
            // Text shorter than 14 characters throws StringIndexOutOfBoundsException, which is
            // printed and rethrown, so onResult is not called.
            rtcInfo.year = dataStr.substring(0, 4)
            rtcInfo.month = dataStr.substring(4, 6)
            rtcInfo.day = dataStr.substring(6, 8)
            rtcInfo.hour = dataStr.substring(8, 10)
            rtcInfo.minute = dataStr.substring(10, 12)
            rtcInfo.second = dataStr.substring(12, 14)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
        callback!!.onResult(rtcInfo)
        return rtcInfo
    }

    /**
     * 解析 HRS 数据（时间及心率、血氧、血压）
     */
    override fun parseHrsInfo(data: ByteArray): ComgoHrsInfo {
        val dataStr = HexUtils.bytesToHex(data)
        Log.d(TAG, "Hrs data: $dataStr")
        val hrsInfo = ComgoHrsInfo()
        try {
            hrsInfo.year = dataStr.substring(0, 4)
            hrsInfo.month = dataStr.substring(4, 6)
            hrsInfo.day = dataStr.substring(6, 8)
            hrsInfo.hour = dataStr.substring(8, 10)
            hrsInfo.minute = dataStr.substring(10, 12)
            hrsInfo.second = dataStr.substring(12, 14)
            // The date part uses the same layout as parseRtcInfo. Positions 14-22 hold four
            // two-character vitals parsed as hex, e.g. "48".toInt(16) = 72 bpm. Shorter or non-hex
            // text throws, and nothing is delivered.
            hrsInfo.hrBpm = dataStr.substring(14, 16).toInt(16)
            hrsInfo.spo2Percent = dataStr.substring(16, 18).toInt(16)
            hrsInfo.sysMmHg = dataStr.substring(18, 20).toInt(16)
            hrsInfo.diaMmHg = dataStr.substring(20, 22).toInt(16)
            Log.d(TAG, hrsInfo.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
        callback!!.onResult(hrsInfo)
        return hrsInfo
    }

    fun reset() {
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        callback?.onConnected()
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        callback?.onDisconnected()
    }

    override fun onDeviceBonded(device: BluetoothDevice) {
        callback?.onReady()
    }
}
