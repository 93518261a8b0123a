/*
 * Base page-change listener whose scroll callbacks do nothing, so subclasses implement only
 * onPageSelected.
 */
package com.ralvovo.dragon.adapter.arm;

import androidx.viewpager.widget.ViewPager;

public abstract class SimplePageChangeListener implements ViewPager.OnPageChangeListener {
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
