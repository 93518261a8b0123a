/*
 * A ViewPager that ignores touches while it has no adapter or its adapter reports no pages. It
 * also returns false instead of letting an exception from ViewPager's touch handling escape. Both
 * touch entry points apply the same two guards.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DragCheckViewPager extends ViewPager {
    private static final String TAG = DragCheckViewPager.class.getSimpleName();

    public DragCheckViewPager(Context context) {
        super(context);
    }

    public DragCheckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // This check runs before delegating, so ViewPager never handles a touch when there is
        // nothing to page, and returning false leaves the event unconsumed.
        if (getAdapter() == null || getAdapter().getCount() <= 0) {
			Log.d(TAG, "onInterceptTouchEvent for empty items.");
			return false;
		}
    	try {
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if (getAdapter() == null || getAdapter().getCount() <= 0) {
			Log.d(TAG, "onTouchEvent for empty items.");
			return false;
		}
		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
    }
}
