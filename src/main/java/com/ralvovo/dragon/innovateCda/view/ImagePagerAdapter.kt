/*
 * Pages through drawable resource ids, inflating one image layout per page and adding it to the
 * pager container; that layout itself is the page key.
 */
package com.ralvovo.dragon.innovateCda.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.ralvovo.wwalarmdragon.R

class ImagePagerAdapter(private val context: Context,
                        private val imgResIdList: List<Int>): PagerAdapter() {
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun getCount(): Int {
        return imgResIdList.size
    }

    /**
     * The inflated layout is both added to the container and returned, which is why
     * isViewFromObject compares by equality.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.layout_imageview, container, false)
        val imgView: ImageView = layout.findViewById(R.id.image)
        imgView.setImageResource(imgResIdList[position])
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast assumes the root of layout_imageview is a ConstraintLayout.
        container.removeView(obj as ConstraintLayout)
    }
}
