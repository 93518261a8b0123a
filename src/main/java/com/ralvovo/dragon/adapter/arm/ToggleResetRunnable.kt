/*
 * Unchecks the given toggle button when run, for use as a delayed reset.
 */
package com.ralvovo.dragon.adapter.arm

import android.widget.ToggleButton

class ToggleResetRunnable(
        private val openerBtn: ToggleButton
) : Runnable {

    override fun run() {
        openerBtn.isChecked = false
    }
}
