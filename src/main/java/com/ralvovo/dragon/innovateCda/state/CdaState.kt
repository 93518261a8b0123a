/*
 * Base type for every step of the CDA flow. Each subclass reports its StateId, builds the Fragment
 * for its screen, and in advance pushes its successor onto StateMachine instead of returning it.
 * UI events arrive through onAction. The default only logs, so subclasses call super and then push
 * a state for the actions they handle. The nested enums name the steps, the serial-number input
 * modes and the dispatchable actions.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import util.log.Logger

/** Used to drive next states and next fragments. */
abstract class CdaState {

    enum class StateId {
        NONE,
        STATE_PREPARE_SYSTEM,
        STATE_FIND_QR_CODE,
        STATE_START_SCAN_QR_CODE,
        STATE_MANUAL_ENTER_SN,
        STATE_SET_LOCATION,
        STATE_BROWSE_SETUP,
        STATE_SELECT_ZWAVE_BRAND,
        STATE_SELECT_ZWAVE_DEVICE,
        STATE_ZWAVE_EXCLUDE,
        STATE_ZWAVE_INCLUDE,
        STATE_ZWAVE_SET_DSK,
        STATE_CHECK_WIFI_SETTING,
        STATE_SETUP_WIFI_AP,
        STATE_CDA_PROGRESS,
        STATE_CDA_RESULT,
        STATE_SUBSCRIBE,
        STATE_APP_TUTORIAL,
        FINISH
    }

    enum class InputMode {
        SCAN,
        ENTER
    }

    companion object CdaStateCompanion

    abstract fun getStateId(): StateId

    /**
     * StateMachine.onNext calls this on the state at the top of the stack. The state it pushes
     * becomes the new current state.
     */
    abstract fun advance(stateContext: StateMachine)

    /**
     * May return null, as FinishState does, when the step has no screen of its own.
     */
    abstract fun createFragment(stateContext: StateMachine): Fragment?

    open fun onAction(stateContext: StateMachine, action: Action) {
        Logger.d("Action $action triggered.")
    }

    enum class Action {
        FINISH,
        BACK,
        GO_PREVIOUS,
        START,
        EVENT_SCAN_QR_CODE,
        EVENT_SUBSCRIBE,
        EVENT_ENTER_SN,
        EVENT_1,
        ZWAVE_CDA,
        ZWAVE_BRAND_SELECTED,
        ZWAVE_DEVICE_SELECTED,
        ZWAVE_SET_DSK
    }

    /**
     * Transition logs print states through this, so they show the concrete class name rather than
     * an object hash.
     */
    override fun toString(): String {
        return this.javaClass.simpleName
    }
    
    enum class  ZwaveNameKey {
      ZWAVE_BRAND_NAME,
      ZWAVE_DEVICE_NAME
    }
}
