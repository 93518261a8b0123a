/*
 * Shows the last tutorial step of the setup flow as swipeable guide images with a circle page
 * indicator. The action bar is hidden, and the skip button leaves the flow by finishing the host
 * activity, so no view model action is sent.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.dragon.innovateCda.state.CdaState.StateId
import com.ralvovo.dragon.innovateCda.view.ImagePagerAdapter
import com.ralvovo.dragon.ui.CirclePageIndicator
import com.ralvovo.wwalarmdragon.R

internal class TutorialFragment : CdaBaseFragment() {
    override val stateId: StateId = StateId.STATE_APP_TUTORIAL
    private lateinit var adapter: ImagePagerAdapter
    private lateinit var btnSkip: Button
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_state_last_tutorial_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the action bar for this screen.
        setActionBarEnabled(false)
        val mIndicator = view.findViewById<CirclePageIndicator>(R.id.controlsPageIndicator)
        val viewPager = view.findViewById<ViewPager>(R.id.viewpager)
        // context!! requires the fragment to be attached; the pages come from
        // DeviceSetupSettings.getGuideImages().
        adapter = ImagePagerAdapter(context!!, DeviceSetupSettings.getGuideImages())
        viewPager.adapter = adapter
        // Binds the indicator to the pager after the adapter is in place.
        mIndicator.setViewPager(viewPager)
        btnSkip = view.findViewById(R.id.btn_skip)
        // Skip finishes the whole activity, not only this state.
        btnSkip.setOnClickListener { activity!!.finish() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
