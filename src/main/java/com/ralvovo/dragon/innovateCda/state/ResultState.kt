/*
 * Result step that shows CdaResultFragment. It decides what follows from the stored CdaResult
 * code, the Z-Wave flag, the product's INCLUDE_ZWAVE entry and the sign-up build setting.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.AppBuildType
import com.ralvovo.dragon.innovateCda.fragment.CdaResultFragment

/** CDA result state. */
internal class ResultState : CdaState() {
    private val stateId = StateId.STATE_CDA_RESULT

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        // Any code other than 200 finishes the flow.
        if (stateContext.getCdaResult().code != 200) {
            stateContext.push(FinishState())
        } else {
            val product = stateContext.getProduct()!!
            if (stateContext.isZwaveFlow()) {
                // Z-Wave inclusion runs next unless additionalInfo already marks INCLUDE_ZWAVE as
                // "1". The return keeps SubscribeState from also being pushed.
                if ("1" != product.additionalInfo.get("INCLUDE_ZWAVE")) {
                    stateContext.push(ZwaveIncludeState())
                    return
                }
            }
	        stateContext.push(SubscribeState())
	        // With sign-up enabled, the freshly pushed SubscribeState is advanced at once, so
	        // whatever it pushes lands on top within this same call.
	        if (AppBuildType.SignUpConfig.enabled) {
		        stateContext.currentState().advance(stateContext)
	        }
        }
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return CdaResultFragment.newInstance()
    }

    /**
     * Scan and manual-entry events start serial-number input again. Other actions only get the
     * base log.
     */
    override fun onAction(stateContext: StateMachine, action: Action) {
        super.onAction(stateContext, action)
        when (action) {
            Action.EVENT_SCAN_QR_CODE -> stateContext.push(QrScanState())
            Action.EVENT_ENTER_SN -> stateContext.push(ManualSnState())
            else -> return
        }

    }
}
