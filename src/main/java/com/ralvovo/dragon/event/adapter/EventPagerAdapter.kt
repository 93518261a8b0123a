/*
 * Builds one ViewPager page per device in the view model's device list, each holding a
 * RecyclerView of that device's events loaded through a paged list the view model creates. Pages
 * are keyed by device address: the paged list goes into eventFeeds, while selection state lives in
 * the EventManager singleton (select-all flags, picked events, counts) and in the view model's
 * totalCounts. Checkbox and row clicks update that shared state and then recompute the "selected"
 * label. The delete button opens a confirm dialog that either sends the picked events to ApiClient
 * or clears the selection and rebuilds every page.
 */
package com.ralvovo.dragon.event.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import androidx.paging.PagedList

import app.control.ApiClient
import app.control.AppConstants
import app.control.EventManager as C4miEventManager

import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.event.event_list.viewmodel.EventDataSource
import com.ralvovo.dragon.event.event_list.viewmodel.EventListViewModel
import com.ralvovo.model.Device
import com.ralvovo.model.OpuDevice
import com.ralvovo.wwalarmdragon.R

import util.log.Logger

import java.util.concurrent.Executor

class EventPagerAdapter(private val activity: Activity) : PagerAdapter() {
    private val inflater  = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs each paged-list callback by posting it to the main looper, so list updates reach the
     * RecyclerView adapter on the UI thread.
     */
    private val executor = Executor { runnable -> mainHandler.post(runnable) }
    /**
     * Keyed by device address and overwritten each time a page is instantiated; destroyItem leaves
     * entries in place.
     */
    private val eventFeeds = HashMap<String, PagedList<OpuDevice>>(AppConstants.MAP_CAPACITY)
    private val viewModel: EventListViewModel = ViewModelProviders.of(activity as BaseActivity).get(EventListViewModel::class.java)
    /**
     * Read once at construction; getCount and instantiateItem both index into this same list.
     */
    private val opuInfos = viewModel.opuList

    override fun getCount(): Int {
        return opuInfos.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        Logger.log("instantiateItem: $position")
        // A position outside the list falls back to an empty Device, so a page is still inflated
        // rather than the pager crashing.
        val item: Device = try {
            opuInfos[position]
        } catch (e: Exception) {
            e.printStackTrace()
            Device()
        }

        val layout = inflater.inflate(R.layout.event_pages, parent, false)
        val selectAllLayout :LinearLayout = layout.findViewById(R.id.select_all_event_layout)
        val cbSelectAllEvent: CheckBox = layout.findViewById(R.id.select_all_event)
        val tvSelectedEventNumber: TextView = layout.findViewById(R.id.selected_event_number)
        val tv : TextView = layout.findViewById(R.id.eventText)
        val eventEmpty : TextView = layout.findViewById(R.id.eventEmptyText)
        val deleteView : FrameLayout= layout.findViewById(R.id.deleteView)
        val delEventBtn : ImageButton = layout.findViewById(R.id.delEventBtn)
        val eventRecyclerView : RecyclerView = layout.findViewById(R.id.eventRecyclerView)


        eventRecyclerView.layoutManager = LinearLayoutManager(activity)
        eventRecyclerView.setHasFixedSize(true)
        eventRecyclerView.isNestedScrollingEnabled = false

        val adapter = EventRecyclerViewAdapter(activity, itemListener)
        eventRecyclerView.adapter = adapter
        val opuId = item.address
        // The data source reports whether its first load was empty; posting to the main handler
        // keeps the visibility switch on the UI thread whichever thread makes the callback.
        val feed = viewModel.createEventList(opuId, executor, object : EventDataSource.EmptyListListener {
            override fun onFirstDataLoaded(empty: Boolean) {
                Logger.log("firstLoadEmptyListener: $empty")
                mainHandler.post(object : Runnable {
                    override fun run() {
                        if (empty) {
                            eventEmpty.visibility = View.VISIBLE
                            eventRecyclerView.visibility = View.GONE
                        } else {
                            eventEmpty.visibility = View.GONE
                            eventRecyclerView.visibility = View.VISIBLE
                        }
                    }
                })
            }
        })

        adapter.submitList(feed)
        // Stored so refreshSelectedCount can use the number of events already loaded for this
        // address.
        eventFeeds[opuId] = feed



        layout.tag = position
        tv.setText(item.firmware)
        // The delete bar and select-all row appear only while event editing is enabled.
        if (C4miEventManager.getInstance().isEnabled){
            deleteView.visibility = View.VISIBLE
            deleteView.background.alpha = 100
            delEventBtn.setOnClickListener(DeleteClickListener(item, adapter))
            selectAllLayout.visibility = View.VISIBLE
        }
        if (Device.Category.VIRTUAL == item.category) {
            DragonUiHelper.setVirtualOpuIcon(activity, tv)
        }else if (!item.hasSchedule()){
            DragonUiHelper.setLocationIcon(activity, tv)
        }

        // For a device whose model the session manager does not report as the current user,
        // deletion is hidden and select-all becomes INVISIBLE, so it keeps its layout space.
        if (!OGApplication.getInstance().getSessionManager().isCurrentUser(item.model)){
            deleteView.visibility = View.GONE
            selectAllLayout.visibility = View.INVISIBLE
        }

        // Records the select-all flag for this address first, then updates the rows, then shows
        // either the full total or zero.
        cbSelectAllEvent.setOnClickListener{
            val checkBox = it as CheckBox
            val isChecked = checkBox.isChecked
            // we should set all of them selected or not
            C4miEventManager.getInstance().EVENT_EDIT_SELECTED_ALL[item.address] = isChecked
            adapter.setAllSelected(isChecked)
            setSelectedCountText(item, tvSelectedEventNumber, isChecked)
        }
        // Tapping anywhere on the row goes through performClick, so the checkbox toggles and its
        // own listener above runs.
        selectAllLayout.setOnClickListener(CheckBoxClickProxy(cbSelectAllEvent))
        adapter.setSelectionListener(object: SelectionChangeListener{
            override fun onSelectionChanged() {
                refreshSelectedCount(item, tvSelectedEventNumber, cbSelectAllEvent)
            }
        })
        // The initial count is only computed for the current user's devices, matching the
        // visibility rule above.
        if (OGApplication.getInstance().getSessionManager().isCurrentUser(item.model)){
            refreshSelectedCount(item, tvSelectedEventNumber, cbSelectAllEvent)
        }
        // ViewPager decides placement itself, so inserting at index 0 is enough.
        parent.addView(layout, 0)
        return layout
    }

    interface SelectionChangeListener {
        fun onSelectionChanged()
    }

    private class CheckBoxClickProxy(private val checkBox: CheckBox) :
            View.OnClickListener {
        override fun onClick(view: View?) {
            checkBox.performClick()
        }
    }

    /**
     * Recomputes the label and checkbox from shared state. In select-all mode, for example, with
     * total 50, 20 events loaded and an event count of 3, selected = 50 - (20 - 3) = 33; with no
     * feed it is simply the total. The box is checked only when selected equals total, which
     * includes 0 == 0 for an empty device.
     */
    private fun refreshSelectedCount(opuInfo: Device, view: TextView, box: CheckBox) {
        var selectedCount = C4miEventManager.getInstance().getEventCount(opuInfo.address)

        var totalCount = viewModel.totalCounts[opuInfo.address] ?: 0

        val fEventChecked = C4miEventManager.getInstance().EVENT_EDIT_SELECTED_ALL[opuInfo.address]
        val mEventFeed = eventFeeds[opuInfo.address]
        // in select-all mode, the loaded events that are not counted are taken off the total
        if (fEventChecked == true) {
            if (mEventFeed == null) {
                selectedCount = totalCount
            } else {
                selectedCount = totalCount - (mEventFeed.size - selectedCount)
            }
        }

        val allSelected = totalCount == selectedCount
        box.isChecked = allSelected
        val showNumber  = String.format(activity.getString(R.string.selected_event_number),selectedCount)
        view.text = showNumber
    }

    /**
     * Used right after a select-all click, when the result is known without recounting: the total
     * if selecting, otherwise 0.
     */
    private fun setSelectedCountText(opuInfo: Device, view: TextView, selectAll:Boolean) {
        var number = 0
        if (selectAll) {
            number = viewModel.totalCounts[opuInfo.address] ?: 0
        }
        val showNumber: String = String.format(activity.getString(R.string.selected_event_number), number)
        view.text = showNumber
    }

    /**
     * In edit mode a row tap toggles that row's checkbox; otherwise it hides the row's status
     * image and opens replay for the event.
     */
    private val itemListener = object : EventRecyclerViewAdapter.ItemClickListener {
        override fun onItemClick(itemView: View, viewHolder: EventRecyclerViewAdapter.ViewHolder, position: Int, event: OpuDevice) {
            if (C4miEventManager.getInstance().isEnabled) {
                viewHolder.checkBox.performClick()
            } else {
                viewHolder.statusImage.visibility = View.INVISIBLE
                viewModel.openReplay(activity, event)
            }
        }
    }

    /**
     * Reporting every page as changed makes notifyDataSetChanged destroy and rebuild all pages,
     * which is how cancelling a delete resets the views.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * instantiateItem returns the inflated layout itself, so identity comparison identifies the
     * page.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }


    /**
     * Confirms deletion for one device. Confirm with nothing picked and select-all off shows a
     * toast. Otherwise the delete is requested and the adapter refreshes its selection from the
     * picked list. Cancel clears all picked events and rebuilds the pages.
     */
    private inner class DeleteClickListener(private val opuInfo: Device, private val adapter: EventRecyclerViewAdapter) : View.OnClickListener{
        override fun onClick(v: View) {
            DragonUiHelper.createTwoButtonDialog(activity, R.string.app_name, R.string.is_delete_events, R.string.delete,
                    R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
                val isAllSelected = C4miEventManager.getInstance().EVENT_EDIT_SELECTED_ALL[opuInfo.address] ?: false
                val list = C4miEventManager.getInstance().opuEvents[opuInfo.address]
                if (!isAllSelected && (list == null || list.isEmpty())) {
                    DragonUiHelper.showShortToast(activity, activity.getString(R.string.please_checked), false)
                } else {
                    // The whole opuEvents map goes to the request, not only this device's entry,
                    // along with this device's select-all flag.
                    ApiClient.getInstance().deleteEvents(C4miEventManager.getInstance().opuEvents, isAllSelected)
                    list?.let { adapter.refreshSelection(it) }
                }
            }, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                C4miEventManager.getInstance().clearOpuEvents()
                notifyDataSetChanged()
            }).show()
        }
    }

}
