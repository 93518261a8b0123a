/*
 * SurfaceView that shows video frames handed in as Bitmaps, each drawn over a light gray fill
 * covering the view. The holder is stored in surfaceCreated and cleared in surfaceDestroyed.
 * drawFrame paints only while the holder is set, so frames arriving without a surface are not
 * drawn. setVideoSurfaceBitmap and surfaceChanged both recompute the scaling matrix before
 * drawing.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {

    private int viewWidth;
    private int viewHeight;
    private SurfaceHolder surfaceHolder;
    /**
     * Most recent frame, kept so that surfaceChanged can redraw it at the new size.
     */
    private Bitmap bitmap;
    /**
     * Reused for every scaled draw; displayMatrix either points at it or is null for unscaled
     * drawing.
     */
    private Matrix baseMatrix;
    private Matrix displayMatrix;
    private RectF bitmapRect;
    private RectF viewRect;
    private int videoWidth;
    private int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
        surfaceHolder = null;
        bitmap = null;
        displayMatrix = null;
        bitmapRect = new RectF();
        viewRect = new RectF();
        initView();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initView();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        surfaceHolder = null;
        bitmap = null;
        displayMatrix = null;
        bitmapRect = new RectF();
        viewRect = new RectF();
        initView();
    }

    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(0xFFF9F9F9);
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
    }

    private void drawFrame() {

        if (surfaceHolder != null) {
            Canvas canvas = surfaceHolder.lockCanvas();
            drawBackground(canvas);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, displayMatrix, null);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    private void initView() {
        baseMatrix = new Matrix();
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(this);
    }

    public void setVideoSurfaceBitmap(Bitmap frame) {
        bitmap = frame;
        updateMatrix();
        drawFrame();
    }

    /**
     * j and k carry the new surface width and height.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        viewWidth = j;
        viewHeight = k;
        updateMatrix();
        drawFrame();
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        surfaceHolder = surfaceholder;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        surfaceHolder = null;
    }

    /**
     * Picks the draw transform: null when the bitmap matches the view in both dimensions,
     * otherwise a FILL mapping that stretches each axis independently, ignoring aspect ratio. For
     * example, a 320 by 240 frame in a 640 by 360 view scales x by 2 and y by 1.5.
     */
    private void updateMatrix() {
        if (bitmap == null) {
            return;
        }
        boolean sameSize = true;
        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();

        // Bitmap dimensions are never negative, so this reduces to requiring equal width and equal
        // height.
        if (videoWidth < 0 || viewWidth == videoWidth) {
            if (videoHeight >= 0 && viewHeight != videoHeight)
                sameSize = false;
        } else {
            sameSize = false;
        }
        if (sameSize) {
            displayMatrix = null;
        } else {
            bitmapRect.set(0, 0, videoWidth, videoHeight);
            viewRect.set(0, 0, viewWidth, viewHeight);
            displayMatrix = baseMatrix;
            displayMatrix.setRectToRect(bitmapRect, viewRect,
                    Matrix.ScaleToFit.FILL);
        }
    }
}
