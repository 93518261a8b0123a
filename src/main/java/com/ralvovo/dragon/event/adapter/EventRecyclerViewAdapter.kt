/*
 * Shows a paged list of device events as rows with a type label, a time, an unread status icon and
 * an optional selection checkbox. Which events are selected is held by the EventManager singleton,
 * not by the adapter. Binding reads that state, while checkbox clicks and setAllSelected write it.
 * onBindViewHolder stores each row's position and holder as view tags, and the row click listener
 * made in onCreateViewHolder reads those tags back to call the ItemClickListener.
 */
package com.ralvovo.dragon.event.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.OGApplication
import com.ralvovo.model.OpuDevice
import com.ralvovo.utils.DeviceResourceMaps
import com.ralvovo.wwalarmdragon.R
import app.control.DeviceManager as C4miDeviceManager
import app.control.EventManager as C4miEventManager

class EventRecyclerViewAdapter(private val context: Context, private val listener: ItemClickListener) :
    PagedListAdapter<OpuDevice, EventRecyclerViewAdapter.ViewHolder>(diffCallback) {

    interface ItemClickListener{
        fun onItemClick(view: View, separate: ViewHolder, position: Int, event: OpuDevice)
    }


    // set select-all flag here
    private var allSelected = false
    private var selectionListener: EventPagerAdapter.SelectionChangeListener? = null

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<OpuDevice>() {
            override fun areItemsTheSame(oldItem: OpuDevice, newItem: OpuDevice): Boolean {
                // Rows count as the same item when their location strings match, and as unchanged
                // when their eventId values match.
                return oldItem.location == newItem.location
            }

            override fun areContentsTheSame(oldItem: OpuDevice, newItem: OpuDevice): Boolean {
                return oldItem.eventId == newItem.eventId
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rawLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.event_list, parent, false)
        rawLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The tags are written in onBindViewHolder. A missing position tag falls back to
                // 0, and a null item falls back to an empty OpuDevice.
                val position = v.getTag(R.id.content_0) as? Int ?: 0
                val seperator = v.getTag(R.id.content_1) as ViewHolder
                val event = getItem(position)?: OpuDevice()

                listener.onItemClick(v, seperator, position, event)
            }

        })
        return ViewHolder(rawLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = getItem(position)!!
        val typeStr = event.valueName
        // Only the first label is shown in full. For example, with two ids the first string is
        // added, then the second pass sees non-empty text, appends "..." and stops; a single id
        // gives just its string.
        val strIds = parseStringIds(typeStr)

        var typeDisplay = ""
        for (id in strIds){
            if (typeDisplay.isNotEmpty()){
                typeDisplay += "..."
                break
            }

            typeDisplay += context.getString(id)
        }

        holder.itemView.setTag(R.id.content_0, position)
        holder.itemView.setTag(R.id.content_1, holder)

        holder.sensorType.text = typeDisplay
        holder.triggerTime.text = event.address

        // A location of "1" marks the event as read and hides the red icon; openReplay sets it
        // from "0" to "1".
        if (event.location == "1") {
            holder.statusImage.visibility = View.INVISIBLE
        } else {
            holder.statusImage.visibility = View.VISIBLE
        }

        if (C4miEventManager.getInstance().isEnabled) {
            val manager = C4miEventManager.getInstance()
            // While select-all is on, each row that gets bound is added to the selection, so pages
            // loaded after select-all are selected too.
            if (allSelected) {
                manager.addOpuEvent(event)
            }

            holder.checkBox.isChecked = manager.isOpuEventLogged(event)
            holder.checkBox.visibility = View.VISIBLE
            holder.checkBox.setOnClickListener(EventCheckListener(event))
            val deviceManager = C4miDeviceManager.getInstance()

            val opu = deviceManager.findOpuByUid(event.model)

            // The checkbox stays visible only when the event's device is found by its model uid
            // and belongs to the current user; otherwise it is invisible but still takes up space.
            if (opu != null &&
                OGApplication.getInstance().sessionManager.isCurrentUser(opu.model)){
            } else {
                holder.checkBox.visibility = View.INVISIBLE
            }
        } else{
            holder.checkBox.visibility = View.GONE
        }
    }

    /**
     * Only the items already loaded are added or removed here. notifyDataSetChanged then rebinds
     * every row so the checkboxes match.
     */
    fun setAllSelected(isAllSelected: Boolean) {
        this.allSelected = isAllSelected

        // visibility is updated in adapter's onBindViewHolder
        currentList?.forEach { event ->
            if (allSelected) {
                C4miEventManager.getInstance().addOpuEvent(event)
            } else {
                C4miEventManager.getInstance().removeOpuEvent(event)
            }
        }
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.eventCheckBox)
        val statusImage: ImageView = itemView.findViewById(R.id.redStatusImage)
        val sensorType: TextView = itemView.findViewById(R.id.sensorType)
        val triggerTime: TextView = itemView.findViewById(R.id.trigerTime)
    }

    /**
     * Example: " A,B, " is trimmed to "A,B,", split into A, B and an empty last entry, which is
     * dropped. Entries are not trimmed one by one. An empty key leaves no entries, so the list
     * falls back to motion_detected. eventMessages must hold an "UNKNOWN" entry for any key it
     * does not know.
     */
    fun parseStringIds(key: String): ArrayList<Int>{
        val strIds = arrayListOf<Int>()
        val types = key.trim { it <= ' ' }.split(",").dropLastWhile { it.isEmpty() }
        for (type in types) {
            // unknown event types fall back to the UNKNOWN message
            val id = DeviceResourceMaps.eventMessages[type]
                ?: DeviceResourceMaps.eventMessages["UNKNOWN"]!!
            strIds.add(id)
        }
        if (strIds.size == 0){
            strIds.add(R.string.motion_detected)
        }
        return strIds
    }

    /**
     * Each bind makes a new listener that holds that row's event. It updates the shared selection,
     * then tells the selection listener.
     */
    private inner class EventCheckListener(private val event: OpuDevice) :
        View.OnClickListener {
        override fun onClick(v: View) {
            if ((v as CheckBox).isChecked) {
                C4miEventManager.getInstance().addOpuEvent(event)
            } else {
                C4miEventManager.getInstance().removeOpuEvent(event)
            }
            selectionListener?.onSelectionChanged()
        }
    }

    fun setSelectionListener(onSelectionListener: EventPagerAdapter.SelectionChangeListener){
        selectionListener = onSelectionListener
    }

    /**
     * refresh the items whose event ids are in the given list
     */
    fun refreshSelection(events: ArrayList<String>) {
        // Indexes come from the snapshot of loaded items, and each match on eventId rebinds that
        // row. Nothing happens when no list is loaded.
        val snapshot = currentList?.snapshot() ?: return
        snapshot.forEachIndexed { index, data ->
            if (events.contains(data.eventId))
                notifyItemChanged(index)
        }
    }
}
