package com.ralvovo.dragon.health.comgo.common.model

import com.ralvovo.model.ScheduleElement
import com.ralvovo.model.SmartPlugSchedule

/**
 * Passes both ids unchanged to SmartPlugSchedule; the reminder's on/off flag is its status and the
 * repeat pattern its repeat.
 */
class ComgoSensorId(opuId: String, sensorId: String) : SmartPlugSchedule(opuId, sensorId) {
    fun getOpuUid(): String = opuId

    fun getSensorUid(): String = sensor

    fun setEnabledFlag(flag: String) = setStatus(flag)

    fun getEnable(): String = status

    fun setRepeatPattern(pattern: String) = setRepeat(pattern)

    fun getRepeatPattern(): String = repeat

    fun getScheduleElements(): ArrayList<ScheduleElement> = schedules
}
