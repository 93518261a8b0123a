/*
 * Lists the DeviceModel entries passed in at construction, each as an image and a display name
 * from DeviceSetupSettings, and reports the tapped device to a listener. The position is stored in
 * the image view's tag on bind and read back by a click handler attached once per holder. Each new
 * item view gets its background set by API level.
 */
package com.ralvovo.dragon.innovateCda.view

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.wwalarmdragon.R

class ZwaveDeviceAdapter(zwaveDeviceList: List<DeviceModel>, private var listener: OnZwaveDeviceListener) : RecyclerView.Adapter<ZwaveDeviceAdapter.ZwaveDeviceViewHolder>() {

    interface OnZwaveDeviceListener {
        fun onDeviceClick(device: DeviceModel)

    }

    /**
     * The same list object passed to the constructor, not a copy; the item count, binding and
     * clicks all read it.
     */
    private var devices: List<DeviceModel> = zwaveDeviceList

    private fun setBackgroundCompat(view: View) {
        // Lollipop and later pass a null theme to getDrawable, and Jelly Bean uses the older call.
        // Below that, setBackgroundDrawable is used with bg_selector_background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background_2, null)

        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background_2)

        }else{
            view.setBackgroundDrawable(view.resources.getDrawable(R.drawable.bg_selector_background))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZwaveDeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_and_text_item, parent, false)
        setBackgroundCompat(view)
        val holder = ZwaveDeviceViewHolder(view)

        holder.itemView.setOnClickListener {
            // Reads the position bound last to this recycled holder. An exception from the
            // listener is printed and the click is dropped.
            val position = holder.imageView.tag as Int
            try {
                listener.onDeviceClick(devices[position])
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: ZwaveDeviceViewHolder, position: Int) {
        holder.imageView.setTag(position)
        // Every row passes true as the first argument of getProductImageRes; the name lookup uses
        // the text view's context.
        holder.imageView.setImageResource(DeviceSetupSettings.getProductImageRes(true, devices[position]))
        holder.textView.text = DeviceSetupSettings.getModelDisplayName(holder.textView.context, devices[position])
    }

    class ZwaveDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val textView: TextView = itemView.findViewById(R.id.text_view)
    }
}
