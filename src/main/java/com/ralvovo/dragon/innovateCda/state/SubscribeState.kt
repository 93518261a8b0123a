/*
 * Subscription step. The fragment is built from the service plan code in the stored CdaResult.
 * Advancing goes to the tutorial while the system is being prepared, and to the finish state
 * otherwise.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.SubscribeFragment

class SubscribeState : CdaState() {
  override fun getStateId(): CdaState.StateId
    = CdaState.StateId.STATE_SUBSCRIBE

  override fun createFragment(stateMachine: StateMachine): Fragment {
    return SubscribeFragment.newInstance(stateMachine.getCdaResult().servicePlanCode)

  }

  override fun advance(stateContext: StateMachine) {
    if (stateContext.isPrepareSystem()) {
      stateContext.push(TutorialState())
    } else {
      stateContext.push(FinishState())
    }
  }
}
