/*
 * Receives the list of comgo devices produced by a load.
 */
package com.ralvovo.dragon.comgo.devices

interface DevicesCallback {
    fun onDevicesLoaded(devices: ArrayList<ComgoDevice>)
}
