package com.ralvovo.dragon.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares no members of its own and only names ViewPager.j_2.
 */
public interface PageChangeListener extends ViewPager.j_2 {
}
