/*
 * Contract for turning BLE response payloads into typed models while also receiving connection
 * events. The four typed parse methods return their model, whereas parseRawInfo returns nothing.
 */
package com.ralvovo.platform.ble_io.response

import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRtcInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoWorkProcessInfo

interface ResponseParser : BleConnectionListener {
    fun parseBatteryInfo(data: ByteArray): ComgoBatteryInfo
    fun parseWorkProcessInfo(data: ByteArray): ComgoWorkProcessInfo
    fun parseRtcInfo(data: ByteArray): ComgoRtcInfo
    fun parseHrsInfo(data: ByteArray): ComgoHrsInfo
    fun parseRawInfo(data: ByteArray)
}
