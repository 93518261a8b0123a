package com.ralvovo.dragon.media;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch to zoom and drag to pan the live video inside its frame. The video is never smaller than
 * minScale nor moved past the frame's edges; while it is zoomed in the pager does not swipe, so a
 * drag pans instead of turning the page. A single tap goes to the live view (its controls show or
 * hide).
 */
public class PanAndZoomListener implements View.OnTouchListener {
    private static final float MAX_SCALE = 4f;

    private final View frame;
    private final View video;
    private final float minScale;
    private final SingleVideoViewPager pager;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    private float scale;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public PanAndZoomListener(Context context, View frame, View video, int minScale, SingleVideoViewPager pager) {
        this.frame = frame;
        this.video = video;
        this.minScale = Math.max(1, minScale);
        this.pager = pager;
        this.scale = Math.max(video.getScaleX(), this.minScale);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(PanAndZoomListener.this.minScale, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                video.setScaleX(scale);
                video.setScaleY(scale);
                clampTranslation();
                return true;
            }
        });
        this.tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (context instanceof OGVideoActivity) {
                    ((OGVideoActivity) context).onSingleTap(e);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        boolean tapped = tapDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0 || scaleDetector.isInProgress()) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (scale > minScale) {
                    video.setTranslationX(video.getTranslationX() + x - lastX);
                    video.setTranslationY(video.getTranslationY() + y - lastY);
                    clampTranslation();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    int other = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        if (pager != null) {
            pager.setSwipeEnabled(scale <= minScale);
        }
        return scale > minScale || scaleDetector.isInProgress() || tapped || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private void clampTranslation() {
        float maxX = Math.max(0, (video.getWidth() * scale - frame.getWidth()) / 2f);
        float maxY = Math.max(0, (video.getHeight() * scale - frame.getHeight()) / 2f);
        video.setTranslationX(Math.max(-maxX, Math.min(maxX, video.getTranslationX())));
        video.setTranslationY(Math.max(-maxY, Math.min(maxY, video.getTranslationY())));
    }
}
