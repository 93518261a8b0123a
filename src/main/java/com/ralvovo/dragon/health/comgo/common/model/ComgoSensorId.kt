package com.ralvovo.dragon.health.comgo.common.model

import com.ralvovo.model.SmartPlugSchedule

/**
 * Adds no members and passes both ids unchanged to SmartPlugSchedule.
 */
class ComgoSensorId(opuId: String, sensorId: String) : SmartPlugSchedule(opuId, sensorId)
