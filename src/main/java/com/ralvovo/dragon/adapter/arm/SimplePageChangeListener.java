package com.ralvovo.dragon.adapter.arm;

import androidx.viewpager.widget.ViewPager;

/**
 * Empty stubs, so subclasses override only the page-change callbacks left abstract.
 */
public abstract class SimplePageChangeListener implements ViewPager.OnPageChangeListener {
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

}
