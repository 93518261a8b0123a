/*
 * Tutorial step that shows TutorialFragment and then always advances to FinishState.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.TutorialFragment

/** Tutorial state of CDA. */
internal class TutorialState : CdaState() {
    private val stateId = StateId.STATE_APP_TUTORIAL

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        stateContext.push(FinishState())
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        // Building the screen also clears the prepare-system flag, so isPrepareSystem reports
        // false from here on.
        stateContext.setPrepareSystem(false)
        return TutorialFragment()
    }
}
