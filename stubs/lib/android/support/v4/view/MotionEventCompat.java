// Stand-in: the support library's MotionEventCompat (com.android.support:support-compat, not served here), the
// members the etsy StaggeredGrid AAR (com.etsy.android.grid:library 1.0.5) calls, on the platform's MotionEvent.
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {
    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return event.findPointerIndex(pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
