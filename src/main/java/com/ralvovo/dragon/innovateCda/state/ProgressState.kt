/*
 * Progress step that shows CdaProgressFragment and always advances to ResultState. It optionally
 * carries the id of the step that led here, for the fragment to use.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.CdaProgressFragment

/** CDA progress state, advances to the result state. */
internal class ProgressState(private val previousStateId: StateId = StateId.NONE) :
        CdaState() {
    private val stateId = StateId.STATE_CDA_PROGRESS

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        stateContext.push(ResultState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        // A non-NONE previous id is passed as its enum ordinal; for example STATE_ZWAVE_EXCLUDE
        // passes 9. Reordering StateId changes these numbers.
        return if (previousStateId != StateId.NONE) {
            CdaProgressFragment.newInstance(previousStateId.ordinal)
        } else {
            CdaProgressFragment.newInstance()
        }
    }

    override fun onAction(stateContext: StateMachine, action: Action) {
        super.onAction(stateContext, action)
        // Only ZWAVE_SET_DSK opens a new step, the DSK entry. Every other action is just logged by
        // the base.
        if (action == Action.ZWAVE_SET_DSK) {
            stateContext.push(ZwaveDskState())
        }
    }
}
