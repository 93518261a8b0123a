/*
 * Pager adapter over a growable list of fragments, where each add or remove calls
 * notifyDataSetChanged so the ViewPager rechecks its pages.
 */
package com.ralvovo.dragon.innovateCda.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

class FragmentListPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments: ArrayList<Fragment> = ArrayList(10)

    /**
     * Fragments no longer in the list report POSITION_NONE so the ViewPager removes their pages
     * after a change.
     */
    override fun getItemPosition(obj: Any): Int {
        val index = fragments.indexOf(obj)
        if(index == -1) {
            return PagerAdapter.POSITION_NONE
        } else {
            return index
        }
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the fragment instance, so it stays with that fragment rather than with
        // its position.
        return fragments[position].hashCode().toLong()
    }

    fun clearFragments() {
        if(fragments.isEmpty()) {
            return
        }
        fragments.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the new count, so 3 fragments become 2 and it returns 2; -1 means the list was
     * already empty.
     */
    fun removeLastFragment(): Int {
        if(fragments.isEmpty()) {
            return -1
        }
        fragments.removeAt(fragments.size - 1)
        notifyDataSetChanged()
        return fragments.size
    }

    fun addFragment(f: Fragment) {
        fragments.add(f)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
