/*
 * Wi-Fi check step reached from BrowseState for non-SOLID locations. It shows CheckWifiFragment
 * and always advances to WifiApState.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.CheckWifiFragment
import com.ralvovo.dragon.innovateCda.model.DeviceCapabilities

/** Require and setup wifi connect */
internal class WifiSettingState : CdaState() {
    private val stateId = StateId.STATE_CHECK_WIFI_SETTING

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        stateContext.push(WifiApState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        // Throws if no product is set. miifeMode is true only when
        // DeviceCapabilities.isEligibleProduct accepts the product.
        val product = stateContext.getProduct()!!
        return CheckWifiFragment.newInstance(
            deviceType = product.deviceType,
            miifeMode = DeviceCapabilities.isEligibleProduct(product))
    }

    companion object {
    }
}
