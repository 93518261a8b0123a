/*
 * Pager adapter whose whole fragment list is swapped at once by setFragments, followed by a full
 * refresh. setPrimaryItem records the page on screen, and getItemPosition uses it to keep that
 * page in place.
 */
package com.ralvovo.dragon.innovateCda.view

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import util.log.Logger

class ReplaceableFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var fragments = ArrayList<Fragment>()
    private var currentFragment: Fragment? = null

    // The primary fragment keeps its place; fragments no longer in the list are dropped
    override fun getItemPosition(obj: Any): Int {
        if(obj == currentFragment) {
            return POSITION_UNCHANGED
        }

        val index = fragments.indexOf(obj)
        if(index == -1) {
            return POSITION_NONE
        } else {
            return index
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // Only Fragment objects are recorded; anything else leaves the previous current fragment.
        super.setPrimaryItem(container, position, obj)
        if(obj is Fragment) {
            currentFragment = obj;
        }
    }


    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemId(position: Int): Long {
        // The identity hash ties the id to the fragment instance, so a replacement fragment at the
        // same position gets a new id.
        return System.identityHashCode(fragments[position]).toLong()
    }

    override fun getCount(): Int {
        return fragments.size
    }

    fun setFragments(fragments: ArrayList<Fragment>) {
        // The caller's list is kept as is, not copied.
        this.fragments = fragments
        Logger.log("fragments size = ${fragments.size}")
        notifyDataSetChanged()
    }
}
