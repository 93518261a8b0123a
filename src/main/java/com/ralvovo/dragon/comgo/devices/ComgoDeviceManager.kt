/*
 * Loads, binds and unbinds the comgo devices of an OPU through the shared device manager and
 * command sender singletons. Loading needs a logged-in session. Without one, the callback is
 * parked in a field and this object registers as an observer, and update retries the load once a
 * SERVICE_POLICY packet arrives. Binding reports a device by its name. Unbinding removes the
 * matching comgo sensors on all online OPUs.
 */
package com.ralvovo.dragon.comgo.devices

import android.annotation.TargetApi
import android.content.Context
import app.control.AppSession
import app.control.DeviceManager as C4miDeviceManager
import app.control.DeviceCommandSender
import com.ralvovo.platform.ble_io.scan.BleAdapterManager
import app.proto.packet.Packet as CxAgentHeader
import java.util.Observable
import java.util.Observer

/**
 * Manager class to control comgo devices of an OPU.
 */
@TargetApi(18)
class ComgoDeviceManager(context: Context) : BleAdapterManager(context),
    ComgoDeviceApi, Observer {
    /**
     * Every loadDevices call sets pendingOpuId, but pendingCallback is set only when login is
     * missing. A later deferred call replaces the earlier callback, so only the latest one is
     * answered.
     */
    private var pendingOpuId = ""
    private var pendingCallback: DevicesCallback? = null

    /**
     * Load all comgo devices bound to this opu id.
     */
    fun loadDevices(opuId: String, callback: DevicesCallback) {
        pendingOpuId = opuId
        if (!AppSession.isLoggedIn()) {
            pendingCallback = callback
            C4miDeviceManager.getInstance().addObserver(this)
            return
        }

        // The capacity is only an initial size; the list grows if more sensors match.
        val devices = ArrayList<ComgoDevice>(3)
        // If the OPU is not found, the method returns without ever calling the callback.
        val opuInfo = C4miDeviceManager.getInstance().findOpuByUid(opuId) ?: return
        opuInfo.devices.forEach {
            if (it.typeId == "70000") {
                // Each matching sensor adds a device named after the sensor (unbindDevice finds it
                // by that name), with all other fields left at their defaults.
                devices.add(ComgoDevice(it.displayName))
            }
        }
        callback.onDevicesLoaded(devices)
    }

    override fun update(o: Observable?, uri: Any?) {
        try {
            val packet = uri as CxAgentHeader
            if (packet.groupName != "SERVICE_POLICY")
                return
            // Unregisters before retrying so later packets do not start another load. If the
            // session is still not logged in, loadDevices registers again.
            C4miDeviceManager.getInstance().deleteObserver(this)
            // A null pendingCallback throws here, and so does an argument that is not a packet at
            // the cast above. Both exceptions are only printed by the catch.
            loadDevices(pendingOpuId, pendingCallback!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun bindDevice(opuId: String, device: ComgoDevice) {
        DeviceCommandSender.getInstance().reportBleDevice(opuId, device.deviceName, "0")
    }

    fun unbindDevice(device: ComgoDevice) {
        val opus = C4miDeviceManager.getInstance().onlineOpus
        for (opu in opus) {
            for (sensorInfo in opu.devices) {
                // Matching uses the display name only, so every comgo sensor with that name on any
                // online OPU is removed, not just one.
                if (sensorInfo.isComgo &&
                    sensorInfo.displayName == device.deviceName
                ) {
                    DeviceCommandSender.getInstance().removeDevice(
                        sensorInfo.sensorId,
                        "3"
                    )
                }
            }
        }
    }

}
