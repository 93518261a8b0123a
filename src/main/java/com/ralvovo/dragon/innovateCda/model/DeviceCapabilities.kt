/*
 * Answers fixed questions about device types and models through when tables. It decides whether a
 * product is eligible, gives a step count per type, sorts models into Wi-Fi and chip families, and
 * maps models to Z-Wave categories. isEligible builds on the chip-suffix helpers and isZwaveLock
 * on toCategory; the other methods are independent lookups. The object holds no state.
 */
package com.ralvovo.dragon.innovateCda.model

object DeviceCapabilities {

    /**
     * For every other type only IPC2201, IPC2202 and PSC05 qualify. For example, WIFI_IPCAM with
     * IPC1200 gives false. WIFI_SENSOR_MIV gives true with WIFI_PIR and false with
     * WIFI_PIR_CC3200.
     */
    fun isEligible(deviceType: DeviceType, deviceModel: DeviceModel): Boolean {
        // MIV sensors qualify unless they are CC3200 or ESP models
        if (deviceType == DeviceType.WIFI_SENSOR_MIV) {
            return!isCc3200OrEsp(deviceModel)
        } else {
            return when (deviceModel) {
                DeviceModel.IPC2201, DeviceModel.IPC2202, DeviceModel.PSC05 -> true
                else -> false
            }
        }
    }

    fun getStepCount(device: ActivationProduct): Int {
        return 2
    }

    /**
     * The when covers every DeviceType, so a new type will not compile until it gets a count.
     * WIFI_IPCAM and WIFI_SENSOR_MIV depend on isWifiDevice: for example, WIFI_IPCAM gives 3 with
     * IPC2201 and 1 with IPC1205.
     */
    fun getRequiredSteps(device: ActivationProduct): Int {
        return when (device.deviceType) {
            DeviceType.OPU -> 2
            DeviceType.WIFI_IPCAM -> if (isWifiDevice(device.deviceModel)) 3 else 1
            DeviceType.SENSOR_433,
            DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM,
            DeviceType.WIFI_SENSOR_3RD,
            DeviceType.ZWAVE_DEVICE -> 1
            DeviceType.WIFI_SENSOR_MIV -> if (isWifiDevice(device.deviceModel)) 3 else 1
            DeviceType.SMART_SENSOR -> 3
            DeviceType.ERROR -> 0
        }
    }

    fun isEligibleProduct(device: ActivationProduct) = isEligible(
        device.deviceType,
        device.deviceModel
    )

    fun isIpc1200Family(deviceModel: DeviceModel) = when (deviceModel) {
        DeviceModel.IPC1200,
        DeviceModel.IPC1208,
        DeviceModel.IPC2203,
        DeviceModel.PSC03,
        -> true

        else -> false
    }

    /**
     * Both listed groups return true, so a model counts as Wi-Fi when it appears in either group.
     * Every other model, such as the OPU and 433 models, returns false.
     */
    fun isWifiDevice(deviceModel: DeviceModel): Boolean = when (deviceModel) {
        DeviceModel.IPC1200,
        DeviceModel.IPC1208,
        DeviceModel.IPC2201,
        DeviceModel.IPC2202,
        DeviceModel.IPC2203,
        DeviceModel.WIFI_PANIC_NBIOT,
        DeviceModel.SCAMERA,
        DeviceModel.WIFI_SIREN,
        DeviceModel.WIFI_SIREN_CC3200,
        DeviceModel.WIFI_PIR,
        DeviceModel.WIFI_PIR_CC3200,
        DeviceModel.WIFI_CONTACT,
        DeviceModel.WIFI_CONTACT_CC3200,
        DeviceModel.WIFI_REMOTE,
        DeviceModel.WIFI_PANIC,
        DeviceModel.WIFI_PANIC_CC3200,
        DeviceModel.WIFI_GARAGE_OPENER,
        DeviceModel.WIFI_GARAGE_OPENER_ESP,
        DeviceModel.WIFI_PILL_DISPENSER,
        DeviceModel.WIFI_WATERLEAK,
        DeviceModel.WIFI_WATERLEAK_ESP,
        -> true

        DeviceModel.PSC03,
        DeviceModel.PSC05,
        DeviceModel.COMGO,
        DeviceModel.CARE24,
        DeviceModel.WIFI_SWITCH_2201_ESP,
        DeviceModel.WIFI_SWITCH_2202_ESP,
        -> true

        else -> false
    }

    /**
     * Matches on the constant name, so any model whose name contains _CC3200 is included without
     * editing a table. isEsp works the same way with _ESP.
     */
    fun isCc3200(deviceModel: DeviceModel): Boolean {
        return deviceModel.name.contains("_CC3200")
    }

    fun isEsp(deviceModel: DeviceModel): Boolean {
        return deviceModel.name.contains("_ESP")
    }

    fun isCc3200OrEsp(deviceModel: DeviceModel): Boolean {
        return isCc3200(deviceModel) || isEsp(deviceModel)
    }

    fun isZwaveLock(deviceModel: DeviceModel): Boolean {
        return toCategory(deviceModel) == ZwaveCategory.ZWAVE_LOCK
    }

    /**
     * Maps both the generic ZWAVE_ constants and specific models; for example, SMARTCODE_900
     * becomes ZWAVE_LOCK and PAD02 becomes ZWAVE_DIMMER. Every model not listed, such as any
     * camera, 433 or Wi-Fi model, becomes UNKNOWN.
     */
    fun toCategory(deviceModel: DeviceModel): ZwaveCategory {
        return when (deviceModel) {

            DeviceModel.ZWAVE_LOCK,
            DeviceModel.SMARTCODE_900,
            DeviceModel.PL2S,
            DeviceModel.BE469NX_CEN_619,
            DeviceModel.ZM1701_US,
            DeviceModel.YRD220,
            -> ZwaveCategory.ZWAVE_LOCK

            DeviceModel.PAN15_1,
            DeviceModel.PAN05,
            DeviceModel.PAN04,
            DeviceModel.ZL7201_US,
            DeviceModel.ZWAVE_SWITCH,
            -> ZwaveCategory.ZWAVE_SWITCH

            DeviceModel.PSM08,
            DeviceModel.ZWAVE_CONTACT,
            -> ZwaveCategory.ZWAVE_CONTACT

            DeviceModel.PSP05,
            DeviceModel.ZWAVE_PIR,
            -> ZwaveCategory.ZWAVE_PIR

            DeviceModel.PSE02,
            DeviceModel.ZWAVE_SIREN,
            -> ZwaveCategory.ZWAVE_SIREN

            DeviceModel.PST02,
            DeviceModel.ZWAVE_QUAD,
            -> ZwaveCategory.ZWAVE_QUAD

            DeviceModel.PAT02,
            DeviceModel.ZWAVE_TEMP_HUMID,
            -> ZwaveCategory.ZWAVE_TEMP_HUMID

            DeviceModel.PAD02,
            DeviceModel.ZL7101_US,
            DeviceModel.ZL7433_US,
            DeviceModel.ZWAVE_DIMMER,
            -> ZwaveCategory.ZWAVE_DIMMER

            DeviceModel.PAN08,
            -> ZwaveCategory.ZWAVE_ROLLER

            DeviceModel.ZW056,
            -> ZwaveCategory.ZWAVE_DOORBELL

            else -> ZwaveCategory.UNKNOWN
        }
    }

    fun isPscModel(deviceModel: DeviceModel): Boolean {
        return deviceModel == DeviceModel.PSC03 || deviceModel == DeviceModel.PSC05
    }

    /**
     * Unlike isPscModel, this includes SCAMERA and CARE24 and leaves out PSC05.
     */
    fun isPscOrCamera(deviceModel: DeviceModel): Boolean {
        return deviceModel == DeviceModel.PSC03 ||
            deviceModel == DeviceModel.SCAMERA ||
            deviceModel == DeviceModel.CARE24
    }
}
