/*
 * Shows comgo devices in a RecyclerView in one of two modes fixed at construction. DISCOVER rows
 * use the platform two-line layout with name and MAC, and tapping the row reports that device.
 * LIST rows use the app layout with the name, and only the remove button reports the device. The
 * list can be replaced, cleared or extended, and every change redraws the whole list.
 */
package com.ralvovo.dragon.comgo.devices

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.wwalarmdragon.R

class DeviceListAdapter(
    private var deviceList: ArrayList<ComgoDevice>,
    private val dataType: ListType,
    private val listener: OnDeviceClickListener
) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {
    /**
     * The constructor value is not stored; only the enum constant itself is compared.
     */
    enum class ListType(value: Int) { LIST(0), DISCOVER(1) }

    interface OnDeviceClickListener {
        fun onDeviceClick(device: ComgoDevice)
    }

    /**
     * The fields are nullable because each layout holds only some of these views, and the list
     * mode decides which ones are used.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val primaryText: TextView? = itemView.findViewById(android.R.id.text1)
        val secondaryText: TextView? = itemView.findViewById(android.R.id.text2)
        val nameText: TextView? = itemView.findViewById(R.id.comgo_name)
        val removeButton: ImageView? = itemView.findViewById(R.id.remove_comgo)
    }

    fun setDevices(data: ArrayList<ComgoDevice>) { deviceList = data; notifyDataSetChanged() }
    fun addDevice(data: ComgoDevice) {
        // Skips a device whose name is already listed. This return leaves addDevice itself, not
        // just the lambda, so nothing is added or redrawn.
        deviceList.forEach { comgo -> if (data.deviceName == comgo.deviceName) return }
        deviceList.add(data)
        notifyDataSetChanged()
    }
    fun clearDevices() { deviceList.clear(); notifyDataSetChanged() }
    override fun getItemCount(): Int = deviceList.size
    /**
     * Picks the drawable call by API level: 21 and up pass a null theme, 16 to 20 use the older
     * getDrawable, and anything lower uses setBackgroundDrawable.
     */
    private fun applyItemBackground(view: View) {
        @Suppress("DEPRECATION")
        if (android.os.Build.VERSION.SDK_INT >= 21)
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background, null)
        else if (android.os.Build.VERSION.SDK_INT >= 16)
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background)
        else
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(view.resources.getDrawable(R.drawable.bg_selector_background))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (dataType == ListType.DISCOVER) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(android.R.layout.simple_list_item_2, parent, false)
            applyItemBackground(view)
            val holder = ViewHolder(view)
            holder.primaryText?.setTextColor(Color.BLACK)
            // Opaque grey for the MAC line, set under the black name.
            holder.secondaryText?.setTextColor(0xFF888888.toInt())
            return holder
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.comgo_integration_list_item, parent, false)
            return ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comgo = deviceList[position]
        try {
            if (dataType == ListType.DISCOVER) {
                holder.primaryText?.text = comgo.deviceName
                holder.secondaryText?.text = comgo.mac
                holder.itemView.setOnClickListener {
                    // The tap reads the position captured at bind time; an index that no longer
                    // fits the list throws, and the catch logs it.
                    try { listener.onDeviceClick(deviceList[position]) } catch (e: Exception) { e.printStackTrace() }
                }
            } else {
                holder.nameText?.text = comgo.deviceName
                // Clears any row click left on a recycled view, so in LIST mode only the remove
                // button acts.
                holder.itemView.setOnClickListener(null)
                holder.removeButton?.setOnClickListener {
                    try { listener.onDeviceClick(deviceList[position]) } catch (e: Exception) { e.printStackTrace() }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }
}
