/*
 * Z-Wave categories that DeviceCapabilities.toCategory sorts models into, with UNKNOWN for any
 * model it does not list.
 */
package com.ralvovo.dragon.innovateCda.model

enum class ZwaveCategory {
    UNKNOWN,
    ZWAVE_CONTACT,
    ZWAVE_PIR,
    ZWAVE_QUAD,
    ZWAVE_TEMP_HUMID,
    ZWAVE_DIMMER,
    ZWAVE_SWITCH,
    ZWAVE_LOCK,
    ZWAVE_SIREN,
    ZWAVE_DOORBELL,
    ZWAVE_ROLLER,
}
