package com.ralvovo.dragon.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares no members of its own and only names ViewPager.OnPageChangeListener.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
