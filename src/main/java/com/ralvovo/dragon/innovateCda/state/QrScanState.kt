/*
 * QR code step that shows QrCodeFragment. advance branches on the Z-Wave flag held in
 * StateMachine.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.QrCodeFragment

/** Start qr screen. */
internal class QrScanState : CdaState() {
    private val stateId = StateId.STATE_FIND_QR_CODE

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        // In the Z-Wave flow, brand selection comes next; otherwise ScanQrState follows.
        if (stateContext.isZwaveFlow()) {
            stateContext.push(ZwaveBrandState())
        } else {
            stateContext.push(ScanQrState())
        }
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return QrCodeFragment.newInstance()
    }
}
