/*
 * Pager adapter over a list of wizard step fragments that the caller can replace or shorten; every
 * change notifies the pager.
 */
package com.ralvovo.dragon.cda;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StepPagerAdapter extends FragmentStatePagerAdapter {
    List<WifiStepFragment> fragments = new ArrayList<WifiStepFragment>();

    public StepPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<WifiStepFragment> fragments) {
        // Keeps the caller's own list, so removeFragments later changes that same list.
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    public WifiStepFragment getFragment(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void removeFragments(int fromIndex, int toIndexExclusive) {
        // Walks backwards so that each removal does not shift the indexes still waiting to be
        // removed.
        for (int i = toIndexExclusive; i >= fromIndex; i--) {
            fragments.remove(i);
        }
        notifyDataSetChanged();
    }

	@Override
	public int getItemPosition(Object object) {
		// Lets the pager drop fragments that were removed from the list
		return POSITION_NONE;
	}
}
