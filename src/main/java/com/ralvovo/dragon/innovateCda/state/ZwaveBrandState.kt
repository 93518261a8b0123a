/*
 * Z-Wave brand list step, entered from QrScanState in the Z-Wave flow. It shows
 * ZwaveBrandSelectFragment and always advances to device selection.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ZwaveBrandSelectFragment

/** Display Z-Wave brand list. */
internal class ZwaveBrandState : CdaState() {
    private val stateId = StateId.STATE_SELECT_ZWAVE_BRAND

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        stateContext.push(ZwaveDeviceState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return ZwaveBrandSelectFragment.newInstance()
    }
}
