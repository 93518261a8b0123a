package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
* Layout that reports its first size change to a listener.
* 
*/
public class MeetingGridLayout extends RelativeLayout {
    /**
     * Using for call back MeetingGridLayout size.
     * 
     */
    public interface SizeChangedListener {
        void onFirstSizeChanged(int w, int h);
    }

    /**
     * The SizeChangedListener of View.
     */
    private SizeChangedListener sizeChangedListener;

    /**
     * Initialize instance.
     * 
     * @param context Application Context
     */
    public MeetingGridLayout(Context context) {
        super(context);
    }
    
    public MeetingGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MeetingGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fires only when the previous size was 0x0, normally the first layout. A later resize
        // starting from 0x0 fires again, and a listener set after the first layout gets no call.
        if (sizeChangedListener != null && oldw == 0 && oldh == 0) {
            // it's first time size change.
            sizeChangedListener.onFirstSizeChanged(w, h);
        }
    }
    
    /**
     * Passing null stops notifications.
     */
    public void setSizeChangedListener(SizeChangedListener listener) {
        sizeChangedListener = listener;
    }
}
