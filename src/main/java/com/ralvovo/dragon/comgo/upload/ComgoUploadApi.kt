/*
 * Adds to the scanner contract a callback carrying a success flag and an optional result.
 */
package com.ralvovo.dragon.comgo.upload

import com.ralvovo.platform.ble_io.scan.DeviceScanner as BleAdapter

interface ComgoUploadApi : BleAdapter {
    interface ResultCallback {
        fun onResult(success: Boolean, result: Any? = null)
    }
}
