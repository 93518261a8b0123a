/*
 * ViewPager whose paging by touch can be switched off with setSwipeEnabled, while programmatic
 * page changes stay available; swiping is enabled by default.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SingleVideoViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public SingleVideoViewPager(Context context) {
        super(context);
    }

    public SingleVideoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // When swiping is disabled, the short-circuit skips the pager's handling entirely, so
            // the event is neither intercepted nor consumed.
            return swipeEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return swipeEnabled && super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
