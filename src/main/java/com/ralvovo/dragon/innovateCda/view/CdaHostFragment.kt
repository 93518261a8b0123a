/*
 * Hosts the setup flow in a NoSwipeViewPager whose pages and position are driven by the
 * activity-scoped CdaViewModel. onCreateView must run before onActivityCreated, which hands the
 * pager to the view model and moves the pager whenever the observed page index changes. Back
 * presses become view-model actions until the first page is reached, where the activity closes
 * instead.
 */
package com.ralvovo.dragon.innovateCda.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.innovateCda.model.CdaViewModel
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.wwalarmdragon.R

class CdaHostFragment : Fragment(), BackHandlingFragment {
    private lateinit var viewPager: NoSwipeViewPager
    private lateinit var viewModel: CdaViewModel

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model outlives this view, so the adapter, page listener and observers are
        // detached here to stop it referring to a destroyed pager.
        viewPager.adapter = null
        viewPager.removeOnPageChangeListener(viewModel.pageListener)
        viewModel.getPageCount().removeObservers(this.viewLifecycleOwner)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel: CdaViewModel = ViewModelProviders.of(this.activity!!).get(CdaViewModel::class.java)
        this.viewModel = viewModel
        viewModel.initialize(childFragmentManager, viewPager)
        viewPager.addOnPageChangeListener(viewModel.pageListener)
        viewModel.getPageCount().observe(this.viewLifecycleOwner, Observer { index: Int? ->
            if(index != null && index >= 0) {
                viewPager.currentItem = index
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.inno_cda_fragment, container, false)
        viewPager = view.findViewById(R.id.viewpager)
        return view
    }

    override fun handleBack(s: Boolean) {
        if (viewPager.currentItem > 0) {
            // True steps to the previous page, false sends the generic back action.
            if(s) {
                viewModel.handleAction(CdaState.Action.GO_PREVIOUS)
            } else {
                viewModel.handleAction(CdaState.Action.BACK)
            }
        } else {
            activity?.finish()
        }
    }

    companion object {
        fun newInstance(): CdaHostFragment {
            return CdaHostFragment()
        }
    }

}
