/*
 * Base for fragments that share the hosting activity's ComgoMeasureViewModel. The model is fetched
 * in onViewCreated, and only the first onStart after each new view asks it to handle the current
 * state. Subclasses override onFragmentStop, which runs when the view is destroyed.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureViewModel

abstract class BaseMeasureFragment : Fragment() {
    protected lateinit var viewModel : ComgoMeasureViewModel
    private var viewModelLoaded : Boolean = false

    open fun onFragmentStop() {}

    override fun onStart() {
        super.onStart()
        if (!viewModelLoaded) {
            viewModelLoaded = true
            viewModel.handleCurrentState()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MeasureViewMarker) {
            val activity: MeasureViewMarker = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model is scoped to the activity, so this is the same instance the activity created
        // and observes.
        viewModel = ViewModelProviders.of(activity!!).get(ComgoMeasureViewModel::class.java)
        // Resetting the flag here means a recreated view triggers handleCurrentState again on its
        // next onStart.
        viewModelLoaded = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onFragmentStop()
    }

    companion object FragmentCompanion {
    }
}
