/*
 * Terminal step. advance pushes nothing and createFragment returns null, so once this is on top
 * the flow has no further screen or successor.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment

/** Exit state. */
internal class FinishState : CdaState() {
    private val stateId = StateId.FINISH

    override fun getStateId(): StateId {
        return stateId
    }

    override fun advance(stateContext: StateMachine) {
        // Don't do anything.
    }

    override fun createFragment(stateContext: StateMachine): Fragment? {
        return null
    }
}
