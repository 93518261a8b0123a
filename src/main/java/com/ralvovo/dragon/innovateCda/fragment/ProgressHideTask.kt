/*
 * Hides the progress_bar child of the given view when run, for use as a delayed task.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.view.View
import com.ralvovo.wwalarmdragon.R

class ProgressHideTask(private val view: View) : Runnable {

    override fun run() {
        val progressBar = view.findViewById<View>(R.id.progress_bar)
        progressBar.visibility = View.GONE
    }
}
