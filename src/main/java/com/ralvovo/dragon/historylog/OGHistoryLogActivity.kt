/*
 * Shows the history log as swipeable pages with a dot indicator, or a "no history" text when
 * DeviceManager's filtered opus list is null or empty. The screen watches DeviceManager only
 * between onStart and onStop. Pages are built in onStart if AppSession reports a login. Otherwise
 * the isResumed flag waits for the next SERVICE_POLICY packet, which rebuilds the pages on the UI
 * thread and clears the flag, so later packets trigger no further rebuilds. PageListener stores
 * the selected page in AppSession, and refreshPages restores it after each rebuild.
 */
package com.ralvovo.dragon.historylog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.control.AppSession
import app.control.DeviceManager
import app.proto.packet.Packet
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.actionbar.FinishActivityListener
import com.ralvovo.dragon.historylog.adapter.HistoryPagerAdapter
import com.ralvovo.dragon.ui.CirclePageIndicator
import com.ralvovo.wwalarmdragon.R
import java.util.Observable
import java.util.Observer

class OGHistoryLogActivity : BaseActivity(), Observer{
    private var pager: ViewPager? = null
    private var pageIndicator: CirclePageIndicator? = null
    private var emptyView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.control_history)
        val action = findViewById<ActionBar>(R.id.action_bar)
        action.setTitle(getString(R.string.history))
        action.setOnActionBarListener(FinishActivityListener(this))
        emptyView = findViewById<TextView>(R.id.noHistory)
        pager = findViewById<ViewPager>(R.id.historyPager)
        // Two pages on each side of the current one stay built, so swiping to a neighbouring page
        // does not recreate it.
        pager!!.setOffscreenPageLimit(2)
        pageIndicator = findViewById<CirclePageIndicator>(R.id.historyPageIndicator)
        pageIndicator!!.setOnPageChangeListener(PageListener())
        DragonUiHelper.setupTabBar(this, R.drawable.tab_history)
    }

    override fun onStart() {
        super.onStart()
        // Pairing this with deleteObserver in onStop means packets reach this screen only while it
        // is started.
        DeviceManager.getInstance().addObserver(this)
        // When logged in, pages are built right away. Otherwise isResumed is set so the next
        // SERVICE_POLICY packet builds them.
        if (AppSession.isLoggedIn()) {
            refreshPages()
        } else {
            // Refresh once the service policy arrives
            isResumed = true
        }
    }

    override fun onStop() {
        super.onStop()
        DeviceManager.getInstance().deleteObserver(this)
    }

    /**
     * Every notification arg is cast to Packet. Because the notifier may call from any thread, the
     * rebuild is posted to the UI thread.
     */
    override fun update(o: Observable, arg: Any) {
        val packet = arg as Packet
        val group = packet.getGroupName()
        if ("SERVICE_POLICY" == group) {
            if (isResumed) {
                // The flag is cleared before posting, so a second SERVICE_POLICY that arrives
                // before the runnable runs does not queue another rebuild.
                isResumed = false
                runOnUiThread(object : Runnable {
                    override fun run() {
                        refreshPages()
                    }
                })
            }
        }
    }

    /**
     * Each call replaces the pager's adapter with a new HistoryPagerAdapter, even when the empty
     * view is shown, and then rebinds the indicator to the pager.
     */
    private fun refreshPages() {
        val dm = DeviceManager.getInstance()
        val currentOpus = dm.getFilteredOpus()
        if (currentOpus == null || currentOpus!!.isEmpty()) {
            pager!!.setVisibility(View.GONE)
            emptyView!!.setVisibility(View.VISIBLE)
        } else {
            emptyView!!.setVisibility(View.GONE)
            pager!!.setVisibility(View.VISIBLE)
            pager!!.setCurrentItem(AppSession.selectedPage)
        }
        val adapter = HistoryPagerAdapter(this)
        pager!!.setAdapter(adapter)
        adapter.notifyDataSetChanged()
        pageIndicator!!.setViewPager(pager)
        // Attaching an adapter resets the pager's position, so the page from AppSession.selectedPage
        // is selected again.
        pager!!.setCurrentItem(AppSession.selectedPage)
    }

    inner class PageListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            // Storing the position in AppSession lets a later refreshPages, including one on the
            // next start, open on the same page.
            AppSession.setSelectedPage(position)
        }
    }
}
