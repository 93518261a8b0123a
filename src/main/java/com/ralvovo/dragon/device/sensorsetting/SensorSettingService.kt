/*
 * Defines the sensor setting API: start and stop bracket its use, and each request reports later
 * through a ResponseCallback.
 */
package com.ralvovo.dragon.device.sensorsetting

import com.ralvovo.model.SensorInfo

interface SensorSettingService {

    fun start()

    fun stop()

    fun fetchSensorStatus(response: ResponseCallback<SensorInfo>)

    fun fetchSetting(sensorId: String, response: ResponseCallback<SensorSetting>)

    fun updateSetting(setting: SensorSetting, response: ResponseCallback<SensorSetting>)

    interface ResponseCallback<T>{
        fun onResult(result: T)
    }
}
