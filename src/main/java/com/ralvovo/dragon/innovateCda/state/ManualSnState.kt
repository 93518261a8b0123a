/*
 * Serial-number entry step built on ScanQrState, showing ManualSnFragment.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ManualSnFragment
import util.log.Logger

/** Manual serial number entry state. */
internal class ManualSnState : ScanQrState() {
    private val stateId = StateId.STATE_MANUAL_ENTER_SN

    override fun getStateId(): StateId {
        return stateId
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return ManualSnFragment.newInstance()
    }

    /**
     * EVENT_SCAN_QR_CODE goes back to the QR screen. Every other action, including BACK or FINISH,
     * pushes ResultState.
     */
    override fun onAction(stateContext: StateMachine, action: Action) {
        super.onAction(stateContext, action)
        Logger.d("CdaState4aImpl onAction $action")
        if (Action.EVENT_SCAN_QR_CODE == action) {
            stateContext.push(QrScanState())
        } else {
            stateContext.push(ResultState())
        }
    }
}
