/*
 * Base for the history screens: once the view exists it takes the HistoryViewModel shared at
 * activity scope, asks it to act on every start, and calls the subclass's clearViews when the view
 * is torn down.
 */
package com.ralvovo.dragon.health.comgo.history.trend

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.health.comgo.history.data.HistoryViewModel

abstract class BaseHistoryFragment: Fragment() {
    lateinit var viewModel: HistoryViewModel

    abstract fun clearViews()

    override fun onStart() {
        super.onStart()

        // onStart comes after onViewCreated, so viewModel is already set here.
        viewModel.doAction()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragmentActivity = activity!!
        viewModel = ViewModelProviders.of(fragmentActivity).get(HistoryViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
