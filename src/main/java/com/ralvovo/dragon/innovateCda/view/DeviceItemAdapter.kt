/*
 * Fills a grid with one image per packaged device, picking each image from the device's model
 * through the offline image lookup in DeviceSetupSettings.
 */
package com.ralvovo.dragon.innovateCda.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.dragon.innovateCda.model.PackageDevice
import com.ralvovo.wwalarmdragon.R

class DeviceItemAdapter(private val context: Context?,
                        private val packageDevices: ArrayList<PackageDevice>) : RecyclerView.Adapter<DeviceItemAdapter.DeviceItemViewHolder>() {
    class DeviceItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.text_device_name)
        val imageView: ImageView = itemView.findViewById(R.id.img_device)
    }

    override fun onBindViewHolder(viewHolder: DeviceItemViewHolder, i: Int) {
        // The name label is hidden on every bind, so only the image shows.
        viewHolder.nameView.visibility = View.GONE
        // The offline variant of the model's image is used for every device.
        viewHolder.imageView.setImageResource(DeviceSetupSettings.getOfflineImageRes(packageDevices[i].model))
    }

    override fun getItemCount(): Int {
        return packageDevices.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): DeviceItemViewHolder {
        // Inflates with the constructor's context rather than the parent's, so that context must
        // be usable when rows are created.
        val view = LayoutInflater.from(context).inflate(R.layout.inno_cda_device_item, viewGroup, false)
        return DeviceItemViewHolder(view)
    }
}
