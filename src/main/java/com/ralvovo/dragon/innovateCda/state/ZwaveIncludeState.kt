/*
 * Z-Wave include step. It shows its fragment, and on advance pushes a ProgressState built without
 * a state id, unlike the exclude step.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ZwaveIncludeFragment

class ZwaveIncludeState : CdaState() {

    override fun getStateId(): CdaState.StateId
        = CdaState.StateId.STATE_ZWAVE_INCLUDE

    override fun createFragment(stateMachine: StateMachine): Fragment {
        return ZwaveIncludeFragment.newInstance()
    }

    override fun advance(stateContext: StateMachine) {
        val child = ProgressState()
        stateContext.push(child)
    }

}
