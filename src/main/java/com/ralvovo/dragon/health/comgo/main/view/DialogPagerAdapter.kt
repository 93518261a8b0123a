/*
 * Supplies one ViewPager page per ViewItem in the given list, for a startup dialog.
 * instantiateItem inflates a page layout and fills in the title, the image and a scrollable
 * description. It then shows or hides a group of views from showLight, adds the page to the
 * container, and returns the page view itself as the page key. isViewFromObject and destroyItem
 * both depend on that key being the view.
 */
package com.ralvovo.dragon.health.comgo.main.view

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.PagerAdapter
import com.ralvovo.wwalarmdragon.R

class DialogPagerAdapter(
        private val context: Context,
        private val itemList: List<ViewItem>
) : PagerAdapter() {

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // A page view matches only the key that instantiateItem returned for it.
        return (view == any)
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Passing false for attachToRoot means the page is attached only once, by addView below.
        val view: View = layoutInflater.inflate(R.layout.comgo_startup_dialog_view, container, false)
        val itemView = itemList[position]

        with(view) {
            val descriptionView = view.findViewById<TextView>(R.id.text_description)
            val lightGroup = view.findViewById<Group>(R.id.group)
            descriptionView.text = itemView.description
            // Lets an overlong description scroll inside its own TextView.
            descriptionView.movementMethod = ScrollingMovementMethod.getInstance()

            val imageView = view.findViewById<ImageView>(R.id.image)
            imageView.setImageResource(itemView.image)

            val titleView = view.findViewById<TextView>(R.id.text_title)
            titleView.text = itemView.title

            if (itemView.showLight) {
                lightGroup.visibility = View.VISIBLE
            } else {
                // GONE, unlike INVISIBLE, also frees the space the group would take.
                lightGroup.visibility = View.GONE
            }
        }

        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast assumes the inflated layout's root is a ConstraintLayout; any other root throws
        // ClassCastException here.
        container.removeView(obj as ConstraintLayout)
    }

    /**
     * image is a drawable resource id and is passed straight to setImageResource.
     */
    data class ViewItem(
            val image: Int,
            val title: String,
            val description: String,
            val showLight: Boolean)
}
