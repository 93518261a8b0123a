// Stand-in for the camera preview view of the libstreaming fork the app was built with
// (net.majorkernelpanic.streaming.gl), which no registry serves: a SurfaceView the Session shows the camera
// preview on. Minimized, it draws over the views beside it. The preview fills the view at whatever size its
// layout gives it, so the scaling it is told (its size against its grid) only asks for a new layout pass.
package net.majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {
    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinimized(boolean minimized) {
        setZOrderMediaOverlay(minimized);
    }

    /** The view's width and height as parts of its grid's (1 when it fills it). */
    public void setScaling(float scaleX, float scaleY) {
        requestLayout();
    }
}
