/*
 * Lists the hardware models the activation code can name, including the ERROR and UNDEFINED
 * constants. DeviceCapabilities groups these constants both by explicit lists and by name: any
 * name containing _CC3200 or _ESP is classed by that suffix, so renaming a constant can change
 * results. The companion exposes a fixed default set and a membership test over it.
 */
package com.ralvovo.dragon.innovateCda.model

enum class DeviceModel {
    ERROR,
    UNDEFINED,
    OPU1120,
    OPU2120,
    OPU3120,
    IOT365,
    OPU4120,
    OPU5120,
    IPC1200,
    IPC1203,
    IPC1205,
    IPC1208,
    IPC2201,
    IPC2202,
    IPC2203,
    IPC2205,
    SCAMERA,
    IPC3202,

    KEYPAD_433,
    OUTDOOR_SIREN_433,
    WIFI_BRIDGE,
    CONTACT_433,
    PIR_433,
    SIREN_433,
    REMOTE_433,
    PANIC_433,
    SMOKE_433,
    IPIR_433,
    FALL_433,
    WATERLEAK_433,
    GARAGE_TILT_433,
    HEAT_SMOKE_433,
    REPEATER_433,
    CO_433,
    SONIC_HEAT_433,
    ACTIVITY_433,
    TRACKING_433,
    PILLBOX_433,

    WIFI_REPEATER,

    WIFI_SWITCH,
    WIFI_SWITCH_2201_ESP,
    WIFI_SWITCH_2202_ESP,
    WIFI_PILL_DISPENSER,
    WIFI_PIR,
    WIFI_CONTACT,
    WIFI_TRIO,
    WIFI_REMOTE,
    WIFI_PANIC,
    WIFI_GARAGE_OPENER,
    WIFI_WATERLEAK,
    WIFI_SIREN,

    WIFI_PANIC_CC3200,
    WIFI_SIREN_CC3200,
    WIFI_PIR_CC3200,
    WIFI_CONTACT_CC3200,
    WIFI_WATERLEAK_ESP,
    WIFI_GARAGE_OPENER_ESP,
    WIFI_SONIC_HEAT,
    WIFI_PANIC_NBIOT,

    // Z-Wave
    ZWAVE_CONTACT,
    ZWAVE_PIR,
    ZWAVE_QUAD,
    ZWAVE_TEMP_HUMID,
    ZWAVE_DIMMER,
    ZWAVE_SWITCH,
    ZWAVE_LOCK,
    ZWAVE_SIREN,

    PSC03,
    PSC05,
    COMGO,
    CARE24,
    PSM08,
    PSP05,
    PSE02,
    PST02,
    PAT02,
    PAN15_1,
    PAD02,
    PAN08,
    PAN05,
    PAN04,
    PL2S,
    ZW056,
    SMARTCODE_900,
    BE469NX_CEN_619,
    ZM1701_US,
    ZL7201_US,
    ZL7433_US,
    ZL7101_US,
    YRD220,

    IPC_PIR,
    ;

    companion object {
        /**
         * contains scans this array, so a model is in the default set only if it is listed here;
         * IPC_PIR is the only entry.
         */
        private val default = arrayOf(
            IPC_PIR,
        )

        fun getAll() = default

        fun contains(model: DeviceModel) = getAll().contains(model)
    }
}
