/*
 * Declares an empty marker interface that SensorControlExpiryChecker implements.
 */
package com.ralvovo.dragon.device.sensorcontrol

interface SensorControlChecker
