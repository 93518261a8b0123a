/*
 * Location step that shows SetLocationFragment. advance routes on the CdaResult currently stored
 * in StateMachine.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.SetLocationFragment

/** Location is set and go to start cda. */
internal class SetLocationState : CdaState() {
    private val stateId = StateId.STATE_SET_LOCATION

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        // A code other than 200 jumps straight to ResultState so the failure is shown; success
        // continues to BrowseState.
        if (stateContext.getCdaResult().code != 200) {
            stateContext.push(ResultState())
        } else {
            stateContext.push(BrowseState())
        }
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return SetLocationFragment.newInstance()
    }
}
