/*
 * Chooses the step after browse setup from the product's device type. For Wi-Fi sensor and camera
 * types it also uses the saved location type and the device model. Each call to advance reads the
 * product from StateMachine and pushes exactly one state. The caller then sees that state as
 * current.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.BrowseSetupFragment
import com.ralvovo.dragon.innovateCda.model.CdaTargetLocation
import com.ralvovo.dragon.innovateCda.model.DeviceCapabilities
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.model.DeviceType
import util.log.Logger

/** Browse setup state, picks the next state by the product's device type. */
internal class BrowseState : CdaState() {
    private val stateId = StateId.STATE_BROWSE_SETUP

    override fun getStateId(): StateId {
        return stateId
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return BrowseSetupFragment.newInstance()
    }

    override fun advance(stateContext: StateMachine) {
        // The !! throws if no product was set on StateMachine before this step advances.
        val product = stateContext.getProduct()!!
        stateContext.push(
            when (product.deviceType) {
                DeviceType.OPU -> ProgressState()
                // MIV Wi-Fi sensors, smart sensors and Wi-Fi cameras all share the same location
                // and model check in resolveState.
                DeviceType.WIFI_SENSOR_MIV,
                DeviceType.SMART_SENSOR -> resolveState(stateContext, product.deviceModel)
                DeviceType.WIFI_IPCAM -> resolveState(stateContext, product.deviceModel)
                DeviceType.ZWAVE_DEVICE -> ZwaveExcludeState()
                DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> ProgressState()
                DeviceType.SENSOR_433,
                DeviceType.WIFI_SENSOR_3RD -> ProgressState()
                else -> {
                    Logger.d(
                        "Finished. Not support for next of browse state " +
                                "with device ${product.deviceType}")
                    FinishState()
                }
            }
        )
    }

    private fun resolveState(
        stateMachine: StateMachine,
        device: DeviceModel
    ): CdaState {
        // A SOLID location always goes straight to progress. Otherwise models that
        // DeviceCapabilities.isPscOrCamera accepts also go to progress, and every other model
        // needs WifiSettingState first.
        return if (stateMachine.getSettings().type == CdaTargetLocation.LocationType.SOLID) {
            ProgressState()
        } else {
            if (DeviceCapabilities.isPscOrCamera(device)) {
                ProgressState()
            } else {
                WifiSettingState()
            }
        }
    }
}
