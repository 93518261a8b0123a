package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.ZwaveExcludeFragment

class ZwaveExcludeState : CdaState() {

    override val stateId: CdaState.StateId
        get() = CdaState.StateId.STATE_ZWAVE_EXCLUDE

    override fun createFragment(stateMachine: StateMachine): Fragment {
        return ZwaveExcludeFragment.newInstance()
    }

    override fun advance(stateContext: StateMachine) {
        // ProgressState receives this state's id, unlike ZwaveIncludeState, which passes none.
        val child = ProgressState(stateId)
        stateContext.push(child)
    }

}
