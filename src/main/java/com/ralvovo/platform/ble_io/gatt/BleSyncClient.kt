package com.ralvovo.platform.ble_io.gatt

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.ralvovo.platform.ble_io.BleDefinition
import com.ralvovo.platform.ble_io.response.ResponseParser
import util.log.Logger
import java.util.UUID

/**
 * GATT link to one finger-clip sensor. start() connects; once the services are found the clock and
 * battery notifications are switched on, and setWp/Hrs/RawNotify switch the measurement ones. Each
 * descriptor write goes through the request queue, so only one is in flight at a time. Link events
 * and every notified value go to the parser.
 */
@SuppressLint("MissingPermission")
class BleSyncClient(service: Service, device: BluetoothDevice, private val parser: ResponseParser) :
    GattRequestQueue(service, device) {

    companion object {
        private const val CONNECT_TIMEOUT_MILLIS = 15_000L
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Logger.log("onConnectionStateChange status: %d, state: %d", status, newState)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeMessages(MSG_CONNECT_TIMEOUT)
                gatt = g
                parser.onDeviceConnected(device)
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                clearQueue()
                parser.onDeviceDisconnected(device)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            Logger.log("onServicesDiscovered status: %d", status)
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // The clock and the battery level are always followed while connected.
            setNotify(BleDefinition.SERVICE_COMGO, BleDefinition.CHAR_RTC, true)
            setNotify(BleDefinition.SERVICE_BATTERY, BleDefinition.CHAR_BATTERY_LEVEL, true)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            confirmResponse(BleRequest.KA_DESC_WRITE, descriptor)
            executeNext()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            confirmResponse(BleRequest.KA_CHAR_WRITE, characteristic)
            executeNext()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            when (characteristic.uuid) {
                BleDefinition.CHAR_WORK_PROCESS -> parser.parseWorkProcessInfo(value)
                BleDefinition.CHAR_HRS -> parser.parseHrsInfo(value)
                BleDefinition.CHAR_RAW -> parser.parseRawInfo(value)
                BleDefinition.CHAR_RTC -> parser.parseRtcInfo(value)
                BleDefinition.CHAR_BATTERY_LEVEL -> parser.parseBatteryInfo(value)
            }
        }
    }

    override fun run() {
        Logger.log("connect to %s", device.address)
        handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MILLIS)
        gatt = device.connectGatt(service, false, gattCallback)
    }

    /**
     * A connect that never completes ends as a disconnect.
     */
    override fun terminate() {
        super.terminate()
        close()
        parser.onDeviceDisconnected(device)
    }

    fun close() {
        handler.removeCallbacksAndMessages(null)
        clearQueue()
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    fun setWpNotify(enable: Boolean) = setNotify(BleDefinition.SERVICE_COMGO, BleDefinition.CHAR_WORK_PROCESS, enable)

    fun setHrsNotify(enable: Boolean) = setNotify(BleDefinition.SERVICE_COMGO, BleDefinition.CHAR_HRS, enable)

    fun setRawNotify(enable: Boolean) = setNotify(BleDefinition.SERVICE_COMGO, BleDefinition.CHAR_RAW, enable)

    @Suppress("DEPRECATION")
    private fun setNotify(serviceUuid: UUID, charUuid: UUID, enable: Boolean) {
        val g = gatt ?: return
        val characteristic = g.getService(serviceUuid)?.getCharacteristic(charUuid) ?: return
        g.setCharacteristicNotification(characteristic, enable)
        val descriptor = characteristic.getDescriptor(BleDefinition.DESC_CLIENT_CONFIG) ?: return
        descriptor.value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        enqueueRequest(BleRequest.KA_DESC_WRITE, descriptor)
    }
}
