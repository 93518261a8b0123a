/*
 * Sends sensor commands through DeviceCommandSender and reads the replies as packets from the
 * device manager, which it observes only between start and stop. fetchSensorStatus requests data
 * from each type-10802 sensor of every filtered OPU and counts the requests, and each successful
 * SENSORDATACTRL_ACK reports its sensor and counts one down. fetchSetting and updateSetting share
 * one callback, which the next SKYMEWORK_SENSOR_SETTING packet answers. Only the latest callback
 * of each kind is kept, so a new request replaces one still waiting.
 */
package com.ralvovo.dragon.device.sensorsetting

import util.log.Logger
import app.control.DeviceManager as C4miDeviceManager
import app.control.DeviceCommandSender
import com.ralvovo.model.SensorInfo
import app.proto.packet.Packet as CxAgentHeader
import com.ralvovo.utils.FileUtils
import java.util.Observable
import java.util.Observer
import java.util.concurrent.atomic.AtomicInteger

class SensorSettingServiceImpl : SensorSettingService, Observer {

    /**
     * Set by fetchSensorStatus and cleared when the pending count reaches zero.
     */
    private var sensorCallback: SensorSettingService.ResponseCallback<SensorInfo>? = null
    /**
     * Shared by fetchSetting and updateSetting, and cleared after the next setting packet answers
     * it.
     */
    private var settingCallback: SensorSettingService.ResponseCallback<SensorSetting>? = null

    // Number of sensor data requests still waiting for an acknowledgement.
    private var pendingCount = AtomicInteger(0)

    /**
     * Without this registration update never receives replies, so callbacks would never be called.
     */
    override fun start() {
        Logger.log("onStart")
        C4miDeviceManager.getInstance().addObserver(this)
    }

    override fun stop() {
        Logger.log("onStop")
        C4miDeviceManager.getInstance().deleteObserver(this)
    }

    override fun fetchSensorStatus(response: SensorSettingService.ResponseCallback<SensorInfo>) {
        sensorCallback = response
        // Starts the count afresh; if no sensor qualifies it stays 0 and the callback is never
        // called or cleared.
        pendingCount.set(0)
        val deviceManager = C4miDeviceManager.getInstance()
        val opuList = deviceManager.filteredOpus
        if (opuList != null) {
            for (opu in opuList) {
                val sensors = opu.devices
                for (sensor in sensors) {
                    if (sensor.isType10802) {
                        pendingCount.incrementAndGet()
                        DeviceCommandSender.getInstance()
                            .getSensorDataCtrl(opu.address, sensor.sensorId)
                    }
                }
            }
        }
    }

    override fun update(observable: Observable?, data: Any?) {
        try {
            // A non-packet argument throws ClassCastException, which the catch below absorbs.
            val packet = data as CxAgentHeader
            when (packet.groupName) {
                "SENSORDATACTRL_ACK" -> {
                    Logger.log(packet.toString())
                    val status = packet.lookupValue("STATUS")
                    // Only STATUS 0 or 200 counts; other ACKs neither report nor decrement, so the
                    // callback then stays set.
                    if (status == "0" || status == "200") {
                        val sensorUid = packet.lookupValue("SENSOR_UID")
                        val sensor = C4miDeviceManager.getInstance().findSensor(sensorUid)
                        if (sensor != null && sensor.isType10802) {
                            this.sensorCallback?.onResult(sensor)
                            // With three requests, the third counted ACK takes the count from 1 to
                            // 0 and drops the callback.
                            if(pendingCount.decrementAndGet() == 0){
                                this.sensorCallback = null
                            }
                        }
                    }
                }
                "SKYMEWORK_SENSOR_SETTING" -> {
                    Logger.log(packet.toString())
                    val setting = SensorSetting()
                    for (item in packet.keyValues.pairs) {
                        // Any empty value makes the method return early, so the waiting callback
                        // is neither called nor cleared.
                        if (!FileUtils.isNullOrEmpty(item.value)) {
                            when (item.key) {
                                "STATUS" -> setting.status = item.value
                                "SENSOR_UID" -> setting.sensorId = item.value
                                "SETTING" -> setting.setting = item.value
                                else -> {
                                }
                            }
                        } else {
                            return
                        }
                    }
                    // Each setting request is answered at most once, by the first complete packet
                    // after it.
                    this.settingCallback?.onResult(setting)
                    this.settingCallback = null
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun fetchSetting(sensorId: String, response: SensorSettingService.ResponseCallback<SensorSetting>) {
        settingCallback = response
        DeviceCommandSender.getInstance().getSkymeworkSensorSetting(sensorId)
    }

    /**
     * Replaces any setting callback still waiting; the device's reply reaches it through update.
     */
    override fun updateSetting(setting: SensorSetting, response: SensorSettingService.ResponseCallback<SensorSetting>) {
        settingCallback = response
        DeviceCommandSender.getInstance().setSkymeworkSensorSetting(setting.sensorId,
            setting.setting)
    }

}
