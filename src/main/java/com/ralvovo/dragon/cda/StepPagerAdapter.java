package com.ralvovo.dragon.cda;

import android.app.Fragment;
import android.app.FragmentManager;

import c.l.a.b_2;

import java.util.ArrayList;
import java.util.List;

public class StepPagerAdapter extends b_2 {
    List<WifiStepFragment> fragments = new ArrayList<WifiStepFragment>();

    public StepPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<WifiStepFragment> fragments) {
        this.fragments = fragments;
        d();
    }

    @Override
    public Fragment c(int i) {
        return fragments.get(i);
    }

    public WifiStepFragment getFragment(int i) {
        return fragments.get(i);
    }

    @Override
    public int c() {
        return fragments.size();
    }

    public void removeFragments(int fromIndex, int toIndexExclusive) {
        for (int i = toIndexExclusive; i >= fromIndex; i--) {
            fragments.remove(i);
        }
        d();
    }

	@Override
	public int a(Object object) {
		// Lets the pager drop fragments that were removed from the list
		return POSITION_NONE;
	}
}
