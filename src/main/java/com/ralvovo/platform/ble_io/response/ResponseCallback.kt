/*
 * Receives readiness, connection changes and parsed results of any type.
 */
package com.ralvovo.platform.ble_io.response

interface ResponseCallback {
    fun onReady()
    fun onConnected()
    fun onDisconnected()
    fun onResult(result: Any)
}
