/*
 * Shows the lock brand list from DeviceSetupSettings as image items and reports the brand of a
 * tapped item to a listener. onBindViewHolder stores each item's position in the image view's tag.
 * The click handler, set once per holder in onCreateViewHolder, reads that tag back to find the
 * brand.
 */
package com.ralvovo.dragon.innovateCda.view

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.dragon.innovateCda.model.LockBrand
import com.ralvovo.wwalarmdragon.R

class ImageSelectAdapter(private var listener: OnImageSelectListener) : RecyclerView.Adapter<ImageSelectAdapter.ImageViewHolder>() {
    /**
     * Loaded once when the adapter is built; first is the brand and second is the drawable
     * resource id shown for it.
     */
    private var items: List<Pair<LockBrand, Int>> = DeviceSetupSettings.getBrandList()

    interface OnImageSelectListener {
        fun onImageClick(brand: LockBrand)

    }

    private fun setBackgroundCompat(view: View) {
        // Picks the drawable call by API level: the theme-taking getDrawable from Lollipop on, the
        // older getDrawable from Jelly Bean, and setBackgroundDrawable below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background_2, null)

        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background_2)

        }else{
            view.setBackgroundDrawable(view.resources.getDrawable(R.drawable.bg_selector_background_2))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_item, parent, false)
        setBackgroundCompat(view)
        val holder = ImageViewHolder(view)

        holder.itemView.setOnClickListener(View.OnClickListener {
            // The tag holds the position bound last, so a recycled holder reports its current
            // item. Any exception from the listener is printed and the click is ignored.
            val position = holder.imageView.tag as Int
            try {
                listener.onImageClick(items[position].first)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.imageView.setTag(position)
        holder.imageView.setImageResource( items[position].second)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
    }
}
