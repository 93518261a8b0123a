/*
 * Z-Wave DSK entry step, pushed by ProgressState on ZWAVE_SET_DSK. It shows SetZwaveDskFragment
 * and advances to a fresh ProgressState with no previous id.
 */
package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.fragment.SetZwaveDskFragment

/** State for z-wave set dsk process. */
internal class ZwaveDskState : CdaState() {
  private val stateId = StateId.STATE_ZWAVE_SET_DSK

  override fun getStateId(): StateId {
    return stateId
  }

  override fun advance(stateContext: StateMachine) {
    stateContext.push(ProgressState())
  }

  override fun createFragment(stateContext: StateMachine): Fragment? {
    return SetZwaveDskFragment()
  }
}
