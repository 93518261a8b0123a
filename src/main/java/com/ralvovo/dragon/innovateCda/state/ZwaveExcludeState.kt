/*
 * Z-Wave exclude step. It shows its fragment, and on advance pushes a ProgressState that is given
 * this state's id, so the progress step knows which step it came from.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ZwaveExcludeFragment

class ZwaveExcludeState : CdaState() {

    override fun getStateId(): CdaState.StateId
        = CdaState.StateId.STATE_ZWAVE_EXCLUDE

    override fun createFragment(stateMachine: StateMachine): Fragment {
        return ZwaveExcludeFragment.newInstance()
    }

    override fun advance(stateContext: StateMachine) {
        val child = ProgressState(getStateId())
        stateContext.push(child)
    }

}
