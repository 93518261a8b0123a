/*
 * Z-Wave device list step for the chosen brand. It shows ZwaveSelectDeviceFragment and always
 * advances to SetLocationState.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ZwaveSelectDeviceFragment

/** Display Z-Wave devices list for a brand.  */
internal class ZwaveDeviceState : CdaState() {
    private val stateId = StateId.STATE_SELECT_ZWAVE_DEVICE

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        // After a device is chosen, the Z-Wave flow joins the common path at location setup.
        stateContext.push(SetLocationState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return ZwaveSelectDeviceFragment.newInstance()
    }
}
