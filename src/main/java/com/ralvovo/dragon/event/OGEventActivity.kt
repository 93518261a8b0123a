/*
 * Shows each OPU's events in a ViewPager and switches between a progress bar, the pager and a
 * no-result text according to the LoadState values that EventListViewModel publishes. Between
 * onResume and onPause the activity is registered as an Observer of EventManager, and it acts on
 * two acknowledgement packets. For export, a Share click shows the progress dialog, clears the
 * event records and requests the log. The EXPORT_EVENT_LOG_ACK that follows makes shareEventLogCsv
 * build csvRows, which shareCsv writes to a file and offers to a share chooser. Notification
 * extras read in onResume are consumed by openNotifiedEvent, which can open one event in replay.
 */
package com.ralvovo.dragon.event

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import app.control.ApiClient
import app.control.AppSession
import app.control.EventManager
import app.proto.packet.Packet
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.OGFamilyAppActivity
import com.ralvovo.dragon.StorageTabActivity
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.actionbar.ActionItem
import com.ralvovo.dragon.event.adapter.EventPagerAdapter
import com.ralvovo.dragon.event.event_list.viewmodel.EventListViewModel
import com.ralvovo.dragon.ui.CirclePageIndicator
import com.ralvovo.model.ProductTourManager
import com.ralvovo.utils.CsvCacheUtils
import com.ralvovo.utils.CsvWriter
import com.ralvovo.wwalarmdragon.R
import util.log.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Observable
import java.util.Observer

/**
 * Shows the recorded events of each OPU in a pager, with edit and CSV export actions.
 */
class OGEventActivity : BaseActivity(), Observer {

    private var pageIndicator: CirclePageIndicator? = null
    private var eventPager: ViewPager? = null
    private var actionBar: ActionBar? = null
    private var progressBar: ProgressBar? = null
    private var noResultView: TextView? = null
    private lateinit var viewModel: EventListViewModel
    private var pagerAdapter: EventPagerAdapter? = null
    private var editIcon: ImageView? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Event id of the notification target, read in onResume from "gcmeventId"; it is cleared once
     * the event opens or when the activity pauses.
     */
    private var eventId: String? = null
    /**
     * Address of the OPU that holds the notified event, read from "opuUid"; openNotifiedEvent does
     * nothing while it is null or empty.
     */
    private var opuUid: String? = null
    /**
     * Holds the header line plus one line per event record; it is cleared and refilled for each
     * export before shareCsv writes it out.
     */
    private val csvRows = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.event_view)
        actionBar = findViewById(R.id.action_bar)
        // During the product tour the bar gets no Edit or Share items, so no editing or export can
        // start.
        if (!ProductTourManager.isTourActive()) {
            actionBar!!.addItemOfType(ActionItem.ActionType.Edit, R.id.action_bar_edit)
            actionBar!!.addItemOfType(ActionItem.ActionType.Share, R.id.action_bar_share)
        }
        actionBar!!.setTitle(getString(R.string.video_gram))
        actionBar!!.setOnActionBarListener(ActionBarListener())

        eventPager = findViewById(R.id.eventPager)
        progressBar = findViewById(R.id.progress_bar)
        pagerAdapter = EventPagerAdapter(this)
        eventPager!!.setAdapter(pagerAdapter)

        pageIndicator = findViewById(R.id.eventPageIndicator)
        pageIndicator!!.setViewPager(eventPager)
        noResultView = findViewById(R.id.noResult)
        setupViewModel()
    }

    /**
     * Finds the OPU whose address equals opuUid and stores its index in AppSession.selectedPage.
     * It then looks up the cached event for eventId. The replay intent goes to the parent
     * StorageTabActivity only if that event exists and the OPU has entries. Any exception,
     * including a failed cast of parent, is caught and printed below.
     */
    private fun openNotifiedEvent() {
        try {
            if (opuUid.isNullOrEmpty()) {
                return
            }

            val opus = viewModel.opuList
            opus.forEachIndexed { idx, opu ->
                if (opu.address == opuUid) {
                    AppSession.selectedPage = idx
                    val eventByID = EventManager.getInstance().getCachedEvent(eventId)
                    eventByID?.also { event ->
                        if (opu.entries.isEmpty()) {
                            return
                        }
                        // Clearing the ids before launching replay stops the same event from
                        // reopening on the next resume.
                        eventId = null
                        opuUid = null

                        val intent = Intent()
                        intent.putExtra("event", event)
                        intent.putExtra("from", "event item")
                        intent.setClass(this@OGEventActivity, OGReplayActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        (parent as StorageTabActivity).showReplayIntent(intent)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the cached JPEGs when the activity is destroyed; onResume also trims the cache
        // once it grows past 8.
        EventManager.getInstance().clearJpegCache()
    }

    /**
     * Runs from update() when EXPORT_EVENT_LOG_ACK arrives. It reads EventManager.eventRecords,
     * which the Share click emptied before requesting the log, so only the new log is exported.
     * With no records it dismisses the dialog and shows a toast instead.
     */
    private fun shareEventLogCsv() {
        val opu = viewModel.currentOpu()
        val eventList = EventManager.getInstance().eventRecords
        // if list not null & clear cache
        if (null != eventList && eventList.size > 0) {
            CsvCacheUtils.clearCsvCache(this)
            csvRows.clear()
            val csvTitle = "Date and Time, Event Types, Devices, Event ID"
            csvRows.add(csvTitle)
            Logger.log(csvTitle)
            eventList.forEach {
                // Each record fills four columns: address as the date column, display as devices,
                // serial resolved into alert labels, and uid as the event ID.
                val date = it.address
                // Commas inside display would split the column, so they become " | ". For example,
                // "Door,Hall" becomes "Door | Hall".
                val devices = it.display.replace(",", " | ")
                // The uid is written with a leading apostrophe, for example uid 123 becomes '123.
                val eventId = "'" + it.uid

                val eventBuilder = StringBuilder()
                val eventTypes = DragonUiHelper.getAlertTypeLabels(it.serial)
                // Joins the label strings with " | ". For example, two types give "Motion |
                // Sound", and a single type gives just its label.
                eventTypes.forEach { type ->
                    if (eventBuilder.isNotEmpty()) {
                        eventBuilder.append(" | ")
                    }
                    eventBuilder.append(getString(type!!))
                }
                val line = "$date, $eventBuilder, $devices, $eventId"
                Logger.log(line)
                csvRows.add(line)
            }
            // The file name takes the form VideoGram_<firmware>_<yyyyMMdd>.csv and uses the
            // current OPU's firmware and today's date in the default locale.
            val time = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val model = opu.firmware
            val date = time.format(Calendar.getInstance().time)
            val fileName = "VideoGram_" + model + "_" + date + ".csv"
            val csvFile = CsvCacheUtils.getCsvFile(this, fileName)
            val title = "VideoGram Data: " + opu.firmware
            val format = getString(R.string.data_share_via)
            val body = String.format(format, getString(R.string.app_title))
            shareCsv(csvFile, title, body)
        } else {
            // dismiss progressDialog
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            runOnUiThread {
                DragonUiHelper.showShortToast(
                    this@OGEventActivity,
                    getString(R.string.no_video_gram_data), false
                )
            }
        }
    }

    /**
     * Join EventPager to indicator
     */
    private fun setupPager() {
        // Called on LoadState.READY. It restores the page last stored in AppSession, refreshes the
        // first menu item and then starts tracking page changes.
        updateMenuEnabled()
        pageIndicator!!.setCurrentItem(AppSession.selectedPage)
        pageIndicator!!.setOnPageChangeListener(PageChangeListener())
    }

    private fun setupViewModel() {
        viewModel = ViewModelProviders.of(this).get(EventListViewModel::class.java)
        // register lifecycle
        lifecycle.addObserver(viewModel)
        // EMPTY first hides the progress bar and then replaces the pager and indicator with the
        // no-result text. DATA_LOADED only reveals the pager. Any other state is ignored.
        viewModel.state.observe(this@OGEventActivity, androidx.lifecycle.Observer<EventListViewModel.LoadState> {
            when (it) {
                EventListViewModel.LoadState.READY -> {
                    setupPager()
                }
                EventListViewModel.LoadState.EMPTY -> {
                    showPager()
                    setNoResultVisible()
                }
                EventListViewModel.LoadState.DATA_LOADED -> {
                    showPager()
                }
                else -> {
                }
            }
        })
    }

    private fun createProgressDialog() {
        // Created once in onResume and reused. Cancelling the dialog just dismisses it;
        // startShareIntent checks for that and then skips the chooser.
        progressDialog = ProgressDialog(this@OGEventActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        progressDialog!!.setMessage(getString(R.string.please_wait))
        progressDialog!!.isIndeterminate = true
        progressDialog!!.setOnCancelListener { it.dismiss() }
    }

    private fun showPager() {
        progressBar?.visibility = View.GONE
        eventPager?.visibility = View.VISIBLE
    }

    /**
     * With start=true it toggles edit mode. With the default false, as used by onPause and
     * DEL_EVENT_ACK, it acts only while edit mode is on and switches it off. Leaving edit mode
     * calls clearOpuEvents and restores the normal icon, while entering it shows the gray icon.
     * Nothing changes when opuList is empty. The adapter is notified so the pages redraw.
     */
    private fun updateEditState(start: Boolean = false) {
        if (start || EventManager.getInstance().isEnabled) {
            if (!viewModel.opuList.isEmpty()) {
                if (start) {
                    EventManager.getInstance().toggleEnabled()
                } else {
                    EventManager.getInstance().isEnabled = false
                }
                if (!EventManager.getInstance().isEnabled) {
                    EventManager.getInstance().clearOpuEvents()
                    editIcon?.setImageResource(R.drawable.ic_menu_edit)
                } else {
                    editIcon?.setImageResource(R.drawable.ic_menu_edit_gray)
                }
                pagerAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only the visible=true path touches the menu, where it hides the first item; hiding the
     * no-result text does not re-enable it.
     */
    private fun setNoResultVisible(visible: Boolean = true) {
        runOnUiThread {
            val resultVisible = if (visible) View.VISIBLE else View.GONE
            val pagerVisible = if (visible) View.GONE else View.VISIBLE

            if (visible) {
                setMenuEnabled(false)
            }
            noResultView?.visibility = resultVisible
            eventPager?.visibility = pagerVisible
            pageIndicator?.visibility = pagerVisible
        }
    }

    private fun setMenuEnabled(enabled: Boolean) {
        try {
            // Index 0 is the first item added to the bar; any exception from the bar is printed
            // and ignored.
            actionBar!!.setItemVisible(0, enabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the first action item only when the session manager reports the current OPU's model as
     * the current user's. It runs when the pager is set up and on every page change.
     */
    fun updateMenuEnabled() {
        try {
            val curSerial = viewModel.currentOpu()
            val app = OGApplication.getInstance()
            val isLogin = app.sessionManager.isCurrentUser(curSerial.model)
            if (isLogin) {
                setMenuEnabled(true)
            } else {
                setMenuEnabled(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBackPressed() {
        try {
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            // ignored, the activity is finished below
        } finally {
            // finish() sits in finally so it runs whether super.onBackPressed() returns or throws
            // IllegalStateException.
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // While paused the activity is no longer an observer, so acknowledgements that arrive then
        // are not handled here.
        EventManager.getInstance().deleteObserver(this)
        // clear edit mode
        updateEditState()
        eventId = null
        opuUid = null
    }

    override fun onResume() {
        super.onResume()
        try {
            // add Observer event
            EventManager.getInstance().addObserver(this)
            // The dialog is created on the first resume and kept afterwards.
            if (progressDialog == null) createProgressDialog()
            Logger.log("to clear ipcam snapshot")
            // Trims the JPEG cache only when it holds more than 8 images.
            if (EventManager.getInstance().jpegCount > 8) {
                EventManager.getInstance().clearJpegCache()
            }
            val intent = intent
            if (intent != null) {
                eventId = intent.getStringExtra("gcmeventId")
                opuUid = intent.getStringExtra("opuUid")
                // The extras are removed after reading so that a later resume of the same intent
                // does not reopen the event.
                intent.removeExtra("gcmeventId")
                intent.removeExtra("opuUid")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val parent = parent
        if (parent is StorageTabActivity) {
            parent.prepareReplayTab()
        }
        // Posting defers openNotifiedEvent to a later pass of the UI thread's queue instead of
        // running it inside onResume.
        eventPager?.post { openNotifiedEvent() }
    }

    /**
     * Casts data to Packet, and a failed cast is caught below. DEL_EVENT_ACK leaves edit mode on
     * the UI thread. EXPORT_EVENT_LOG_ACK calls shareEventLogCsv directly, without runOnUiThread.
     */
    override fun update(observable: Observable, data: Any) {
        try {
            val packet = data as Packet
            packet.groupName?.let {
                when (it) {
                    "DEL_EVENT_ACK" -> {
                        // clear edit mode
                        runOnUiThread { updateEditState() }
                    }
                    "EXPORT_EVENT_LOG_ACK" -> shareEventLogCsv()
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun shareCsv(csvFile: File?, dataSubject: String, dataText: String) {
        try {
            // The authority string must match a FileProvider declared by the app; the returned
            // content URI is what the share intent carries.
            val uri = FileProvider.getUriForFile(this,
                "com.ralvovo.wwalarmdragon.provider", csvFile!!)

            // Rows are written as UTF-8, and the writer and stream are closed before the chooser
            // starts, so the file is complete when shared.
            val osw = OutputStreamWriter(FileOutputStream(csvFile), Charset.forName("UTF-8"))
            try {
                val csvWriter = CsvWriter(osw)
                for (row in csvRows) {
                    // Each prebuilt row, commas already included, is passed as a single writeValue
                    // call.
                    csvWriter.writeValue(row)
                }
                csvWriter.flush()
                csvWriter.close()
            } finally {
                osw.close()
            }
            startShareIntent(uri, dataSubject, dataText)
        } catch (e: IOException) {
            e.printStackTrace()
            // On an IOException no share starts, so only the dialog is dismissed.
            runOnUiThread { progressDialog?.dismiss() }
        }

    }

    private fun startShareIntent(uri: Uri?, dataSubject: String, dataText: String) {
        // The chooser opens only while the dialog is still showing. If the user cancelled it
        // during the request, the export ends silently. The dialog is dismissed whether or not a
        // URI exists.
        if (progressDialog!!.isShowing) {
            if (uri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/octet-stream"
                // The read grant lets the app chosen from the chooser open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    dataSubject
                )
                shareIntent.putExtra(Intent.EXTRA_TEXT, dataText)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getString(R.string.export_video_gram)
                    )
                )
            }
            progressDialog!!.dismiss()

        }
    }

    /**
     * Handles the action bar clicks
     */
    inner class ActionBarListener : ActionBar.OnActionBarListener {

        /**
         * Position -1 returns to OGFamilyAppActivity with CLEAR_TOP and finishes this activity.
         * Other positions look up the item and dispatch on the id stored in its position field.
         */
        override fun onActionBarItemClick(position: Int) {
            if (position == -1) {
                val bIntent = Intent(this@OGEventActivity, OGFamilyAppActivity::class.java)
                bIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(bIntent)
                finish()
            } else {
                val currentItem = actionBar!!.getItem(position)
                when (currentItem!!.position) {
                    R.id.action_bar_edit -> {
                        // Keeps the first item's ImageView so updateEditState can swap its
                        // drawable.
                        editIcon = actionBar!!.getItem(0)!!.view as ImageView
                        updateEditState(true)
                    }
                    R.id.action_bar_share -> {
                        Logger.log("Click Video Gram Share Button")
                        val opus = viewModel.opuList

                        if (opus.isNullOrEmpty()) return
                        val opu = viewModel.currentOpu()
                        // show progressDialog
                        if (!isFinishing && progressDialog != null && !progressDialog!!.isShowing) {
                            progressDialog!!.show()
                        }
                        // clear eventRecords
                        EventManager.getInstance().clearEventRecords()
                        ApiClient.getInstance().requestEventLog(opu.address)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * PageChange listener
     */
    inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageSelected(position: Int) {
            // The stored page is what setupPager restores and what openNotifiedEvent overwrites.
            // The menu is then re-checked for the newly shown OPU.
            AppSession.setSelectedPage(position)
            updateMenuEnabled()
        }
    }

    companion object

}
