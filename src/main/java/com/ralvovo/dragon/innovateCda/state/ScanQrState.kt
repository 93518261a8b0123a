/*
 * QR scan step. It shows ScanQrCodeFragment, and pushes manual serial entry on EVENT_ENTER_SN.
 * When advanced, it reads the scanned product's status. Status 200 moves to SetLocationState. Any
 * other code is stored as a CdaResult with its mapped message, and ResultState is pushed.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ScanQrCodeFragment
import com.ralvovo.dragon.innovateCda.model.CdaResult
import com.ralvovo.utils.DeviceResourceMaps
import util.log.Logger

open class ScanQrState : CdaState() {

    override fun getStateId(): CdaState.StateId
        = CdaState.StateId.STATE_START_SCAN_QR_CODE

    override fun createFragment(stateMachine: StateMachine): Fragment? {
        return ScanQrCodeFragment.newInstance()
    }

    override fun onAction(stateContext: StateMachine, action: CdaState.Action) {
        super.onAction(stateContext, action)
        Logger.debug("CdaState4Impl onAction $action")
        when (action) {
            CdaState.Action.EVENT_ENTER_SN ->
                stateContext.push(ManualSnState())
            else -> {}
        }
    }

    override fun advance(stateContext: StateMachine) {
        val child: CdaState
        // Throws if the state machine holds no product, so advance needs a scanned product first.
        val product = stateContext.getProduct()!!
        val status = try {
            // A status that is not a number falls back to 501. For example, "abc" becomes 501,
            // which goes down the error path.
            product.status.toInt()
        } catch (e: Exception) {
            501
        }

        if (200 == status) {
            child = SetLocationState()
        } else {
            // codeMessage gets whatever the map holds for this code.
            val errorMsg = DeviceResourceMaps.errorMessages[status]
            val cdaResult = CdaResult(code = status, codeMessage = errorMsg)
            stateContext.setCdaResult(cdaResult)
            child = ResultState()
        }
        stateContext.push(child)

    }

}
