/*
 * First step when the flow starts with system preparation; StateMachine.selectStartState picks it
 * when that flag is true. It shows PrepareSystemFragment and always advances to QrScanState.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.PrepareSystemFragment

/** Prepare system state, followed by the qr code state. */
internal class PrepareSystemState : CdaState() {
    private val stateId = StateId.STATE_PREPARE_SYSTEM

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        stateContext.push(QrScanState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return PrepareSystemFragment.newInstance()
    }
}
