/*
 * Shows the view model's list of child fragments in a paged view with a dot indicator, and shows
 * either a skip button or the common next view, depending on whether the last page is on screen.
 * onViewCreated sets up the pager, adapter, indicator and listeners, then loads the fragments from
 * the view model. The skip button jumps to the last page. Selecting the last page swaps skip for
 * next. The initial swap is done by hand, because no page-selected callback fires for the first
 * page.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.ReplaceableFragmentPagerAdapter
import com.ralvovo.dragon.ui.CirclePageIndicator
import com.ralvovo.wwalarmdragon.R

class BrowseSetupFragment : CdaBaseFragment() {

    private lateinit var btnSkip: Button
    private lateinit var viewNext: View
    override val stateId: CdaState.StateId
        get() = CdaState.StateId.STATE_BROWSE_SETUP

    private var viewCache: HashMap<Any?, Any?>? = null

    /**
     * Keeps exactly one of next and skip visible. INVISIBLE keeps both in the layout, so switching
     * does not shift other views. Both lateinit fields must be assigned in onViewCreated before
     * this is called, or access throws.
     */
    private fun setNextButtonVisible(b: Boolean) {
        if (b) {
            viewNext.visibility = View.VISIBLE
            btnSkip.visibility = View.INVISIBLE
        } else {
            viewNext.visibility = View.INVISIBLE
            btnSkip.visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance(): BrowseSetupFragment {
            return BrowseSetupFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_browse_setup_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first, because the base class assigns viewModel here, and viewModel is read
        // when the fragments are fetched below.
        super.onViewCreated(view, savedInstanceState)

        val indicator = view.findViewById<CirclePageIndicator>(R.id.controlsPageIndicator)
        val pager = view.findViewById<ViewPager>(R.id.viewpager)
        val adapter = ReplaceableFragmentPagerAdapter(childFragmentManager)
        viewNext = view.findViewById(R.id.layout_common_cda_next)
        btnSkip = view.findViewById(R.id.btn_skip)
        pager.adapter = adapter
        indicator.setViewPager(pager)
        // Jumps straight to the last page. With 4 pages it selects index 3, and onPageSelected
        // then hides skip and shows next.
        btnSkip.setOnClickListener { pager.currentItem = adapter.count - 1 }

        pager.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Only the last index counts. With 3 pages, position 2 shows next, and positions 0
                // and 1 show skip.
                setNextButtonVisible(position == adapter.count - 1)
            }
        })

        val fragments = viewModel.getFragments()
        adapter.setFragments(fragments)

        // With zero or one fragment the first page is already the last, so next is shown at once.
        // With two or more, skip is shown until the last page is reached.
        setNextButtonVisible(fragments.size <= 1)

        // A single page, or none, needs no dots.
        indicator.visibility = if (fragments.size <= 1) View.INVISIBLE else View.VISIBLE


    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }


}
