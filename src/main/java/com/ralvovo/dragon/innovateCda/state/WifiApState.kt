/*
 * Wi-Fi access point setup step that shows WifiApSetupFragment and always advances to
 * ProgressState.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.WifiApSetupFragment
import com.ralvovo.dragon.innovateCda.model.DeviceCapabilities

/** Setup Wi-Fi Access Point. */
internal class WifiApState : CdaState() {
    private val stateId = StateId.STATE_SETUP_WIFI_AP

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        stateContext.push(ProgressState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        // Both !! calls throw if StateMachine holds no product. The fragment gets the device type
        // and whether the model passes DeviceCapabilities.isCc3200OrEsp.
        return WifiApSetupFragment.newInstance(stateContext.getProduct()!!.deviceType,
                DeviceCapabilities.isCc3200OrEsp(stateContext.getProduct()!!.deviceModel))
    }

    companion object {
    }
}
