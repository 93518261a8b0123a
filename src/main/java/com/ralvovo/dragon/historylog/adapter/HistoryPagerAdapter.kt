/*
 * Shows one ViewPager page per device from the device manager's filtered list, each with a title
 * and a paged RecyclerView of that device's notice logs. instantiateItem inflates the page, picks
 * an icon from the device category and schedule, and connects a HistoryLogAdapter to a PagedList
 * backed by NoticeLogDataSource. The data source's empty callback switches between the list and
 * the empty text. Fetching and change notifications both run on the main looper through
 * MainThreadExecutor. Tapping a log with a known event message offers a dialog that stores the
 * event in the session manager and opens StorageTabActivity.
 */
package com.ralvovo.dragon.historylog.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import app.control.DeviceManager as C4miDeviceManager

import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.StorageTabActivity
import com.ralvovo.model.Device
import com.ralvovo.model.NoticeLog
import com.ralvovo.utils.DeviceResourceMaps
import com.ralvovo.wwalarmdragon.R

import java.util.ArrayList
import java.util.concurrent.Executor

internal class HistoryPagerAdapter(private val context: Context) : PagerAdapter() {
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Read once when the adapter is built; a null list gives a count of zero, so no page is ever
     * instantiated.
     */
    private val opuInfos: ArrayList<Device>? = C4miDeviceManager.getInstance().filteredOpus
    /**
     * Shared by the empty callback and MainThreadExecutor, so both post to the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val executor: Executor = MainThreadExecutor()

    override fun getCount(): Int {
        return opuInfos?.size ?: 0
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.history_pages, container, false)
        val opuText = view.findViewById<TextView>(R.id.historyText)
        val historyView = view.findViewById<RecyclerView>(R.id.historyRecyclerView)
        val historyEmpty = view.findViewById<TextView>(R.id.historyEmptyText)

        // The position comes from getCount, so it stays within the list while the list is
        // non-null; the tag records which device this page shows.
        val opuInfo = opuInfos!![position]
        view.tag = position

        opuText.text = opuInfo.displayName

        // Virtual devices get the virtual icon, other devices without a schedule get the location
        // icon, and scheduled devices keep the layout's default.
        if(opuInfo.category == Device.Category.VIRTUAL) {
            DragonUiHelper.setVirtualOpuIcon(context, opuText)
        } else if (!opuInfo.hasSchedule()) {
            DragonUiHelper.setLocationIcon(context, opuText)
        }

        historyView.layoutManager = LinearLayoutManager(context)
        historyView.setHasFixedSize(true)
        historyView.isNestedScrollingEnabled = false
        val opuName = opuInfo.displayName
        val opuId = opuInfo.opuId
        val adapter = HistoryLogAdapter(context, opuName, LogClickListener(opuId))
        historyView.adapter = adapter

        val listener: NoticeLogDataSource.EmptyListener = object : NoticeLogDataSource.EmptyListener {
            override fun onEmpty(empty: Boolean) {
                // Posted so the visibility swap runs on the UI thread, whichever thread reports
                // emptiness.
                handler.post {
                    if (empty) {
                        historyEmpty.visibility = View.VISIBLE
                        historyView.visibility = View.GONE
                    } else {
                        historyEmpty.visibility = View.GONE
                        historyView.visibility = View.VISIBLE
                    }
                }
            }
        }
        val dataSource = NoticeLogDataSource(opuId, listener)

        // With placeholders enabled, rows that are not yet loaded show up as null entries when the
        // data source supplies a total count.
        val config: PagedList.Config = PagedList.Config.Builder()
                .setPageSize(PAGE_SIZE)
                .setEnablePlaceholders(true)
                .build()
        val pagedList: PagedList<NoticeLog> = PagedList.Builder<String, NoticeLog>(dataSource, config)
                .setFetchExecutor(executor)
                .setNotifyExecutor(executor)
                .build()

        adapter.submitList(pagedList)

        container.addView(view, 0)

        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself, so plain equality identifies it.
        return view == obj
    }

    private inner class LogClickListener(private val opuId: String) : HistoryLogAdapter.OnHistoryClickListener {
        override fun onItemClick(position: Int, log: NoticeLog) {
            val eventId = log.eventId

            // Only logs whose valueName has an entry in eventMessages open the dialog; taps on
            // other logs do nothing.
            if(DeviceResourceMaps.eventMessages.containsKey(log.valueName)) {
                DragonUiHelper.createConfirmDialog(context, -1, R.string.view_event_details, R.string.view, R.string.cancel,
                        DialogInterface.OnClickListener { dialog, which ->
                            OGApplication.getInstance().sessionManager.pendingAction = 1
                            // The pending action, event id and device uid are stored in the
                            // session manager before StorageTabActivity starts.
                            OGApplication.getInstance().sessionManager.pendingNotificationEventId = eventId
                            OGApplication.getInstance().sessionManager.pendingNotificationOpuUid = opuId
                            val intent: Intent = Intent(context, StorageTabActivity::class.java)
                            context.startActivity(intent)
                        }).show()
            }
        }
    }

    private inner class MainThreadExecutor : Executor {
        /**
         * Every command goes to the main looper, so PagedList loads and their notifications run on
         * the UI thread in posting order.
         */
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    companion object {
        private const val PAGE_SIZE = 30
    }
}
