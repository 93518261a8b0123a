/*
 * Adds an on/off switch for paging to DragCheckViewPager. When paging is disabled, touches are
 * neither intercepted nor handled, so the pages cannot be swiped. Any exception from the parent
 * class is turned into false.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends DragCheckViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	try {
    		// Because && short-circuits, the parent class never sees the event while paging is
    		// disabled.
    		return this.pagingEnabled && super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	try {
    		return this.pagingEnabled && super.onTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
    }

    public void setPagingEnabled(final boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
