/*
 * Shows a vertical list of titled device groups, and draws each group as its own four-column grid
 * of device images. Each bound row gets a new DeviceItemAdapter over that group's device list, so
 * the outer adapter owns the groups and the inner one only draws devices. DeviceGroupModel holds a
 * string resource id for the title plus the devices, and it can go through a Parcel because it
 * writes and reads its fields in the same order.
 */
package com.ralvovo.dragon.innovateCda.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.innovateCda.model.PackageDevice
import com.ralvovo.wwalarmdragon.R

class CdaDescribeGroupRecyclerAdapter(private val context: Context?,
                                      private val deviceGroupModels: ArrayList<DeviceGroupModel>): RecyclerView.Adapter<CdaDescribeGroupRecyclerAdapter.DescribeGroupViewHolder>() {
    class DescribeGroupViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.text_group_title)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_group)
    }

    override fun onBindViewHolder(holder: DescribeGroupViewHolder, position: Int) {
        val group = deviceGroupModels[position]
        // sectionTitle is a string resource id; with a null context the title text is set to null.
        holder.titleView.text = context?.getString(group.sectionTitle)
        holder.recyclerView.setHasFixedSize(true)
        // Nested scrolling is off so the inner grid does not scroll on its own inside the outer
        // list.
        holder.recyclerView.isNestedScrollingEnabled = false
        holder.recyclerView.layoutManager = GridLayoutManager(context, 4)
        holder.recyclerView.adapter = DeviceItemAdapter(context, group.deviceList)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DescribeGroupViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.inno_cda_group_recycler_view, viewGroup, false)
        return DescribeGroupViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceGroupModels.size
    }

    data class DeviceGroupModel(val sectionTitle: Int,
                                val deviceList: ArrayList<PackageDevice>): Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(sectionTitle)
            // The count is written before the devices so createFromParcel knows how many to read
            // back.
            parcel.writeInt(deviceList.size)
            deviceList.forEach {
                it.writeToParcel(parcel, 0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        class DeviceGroupModelCreator: Parcelable.Creator<DeviceGroupModel> {
            override fun createFromParcel(parcel: Parcel): DeviceGroupModel {
                val title = parcel.readInt()
                val size = parcel.readInt()
                val list = ArrayList<PackageDevice>(size)
                // Runs exactly size times, for example with i at 3, 2 and 1 when size is 3, and
                // not at all when size is 0.
                for(i in size downTo 1) {
                    list.add(PackageDevice.CREATOR.createFromParcel(parcel))
                }
                return DeviceGroupModel(title, list)
            }

            override fun newArray(size: Int): Array<DeviceGroupModel?> {
                return Array<DeviceGroupModel?>(size) {
                    null
                }
            }
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which Android looks up to rebuild this
             * class from a Parcel.
             */
            @JvmField
            val CREATOR = DeviceGroupModelCreator()
        }

    }
}
