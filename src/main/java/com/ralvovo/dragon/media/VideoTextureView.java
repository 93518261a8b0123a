/*
 * Renders video frames passed in as Bitmaps onto this TextureView, scaled into a centered,
 * aspect-preserving displayRect over a background color. setBitmap and the surface-size callbacks
 * both lead into renderFrame, which locks the canvas, draws under this object's monitor, and
 * recomputes displayRect only while it is empty. When a frame's dimensions differ from the last
 * one, renderFrame updates bitmapRect and scheduleLayoutUpdate posts an aspect-fitted size to the
 * LayoutChangedListener, tagged with the view's String tag; onMeasure reports such sizes too. The
 * log helpers write only while AppSession.isDeviceConnected() is false.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.ralvovo.dragon.util.CallerTrace;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.model.IpcamInfo;

import app.control.AppSession;

import java.util.Locale;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoTextureView.class.getSimpleName();
    /**
     * Held while drawing the background and bitmap, nested inside the monitor on this that
     * renderFrame also holds.
     */
    private final Object surfaceLock = new Object();
    private Bitmap backBitmap;
    private Bitmap bitmap = null;
    private LayoutChangedListener layoutListener;
    /**
     * Set when a surface becomes available, so that the next setTextureSize redraws even if the
     * size is unchanged; that redraw clears it.
     */
    private boolean sizeDirty;
    /**
     * Color used by renderFrame's drawColor and by drawBackground; set through setBackgroundColor.
     */
    private int backgroundColor;
    private int videoWidth;
    private int videoHeight;
    /**
     * Rewritten by several paths: the surface callbacks, configureBounds (screen width and content
     * height) and computeDisplayRect (actual view size), so its value depends on which of them ran
     * last.
     */
    private int textureWidth;
    private int textureHeight;
    /**
     * Source rectangle: left and top stay 0 while right and bottom track the current bitmap's
     * size, and a mismatch signals a new frame size.
     */
    private Rect bitmapRect;
    /**
     * Destination rectangle, computed once per size; an empty rect makes renderFrame recompute it.
     */
    private Rect displayRect;
    private Paint paint;
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * The delayComplete value from the last render that had a valid bitmap, reused when a texture
     * size change triggers a redraw.
     */
    private boolean pendingRedraw = false;
    /**
     * Last measure-spec sizes seen by onMeasure, used to skip recomputation when the parent
     * measures again with the same sizes.
     */
    private int measuredWidth;
    private int measuredHeight;

    public VideoTextureView(Context context) {
        super(context);
        paint = new Paint();
        initView();
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initView();
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        initView();
    }

    private void initView() {
        videoWidth = 0;
        videoHeight = 0;
        textureWidth = 0;
        textureHeight = 0;
        setSurfaceTextureListener(this);
        // Non-opaque, so areas not yet drawn show whatever lies behind the view.
        setOpaque(false);
        backgroundColor = 0xFFF9F9F9;
        paint.setColor(0xFFF9F9F9);
        paint.setFilterBitmap(true);
        bitmapRect = new Rect();
        bitmapRect.left = 0;
        bitmapRect.top = 0;
        displayRect = new Rect();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            Log.d(TAG, "finalize");
            // Synchronizes on this, the same monitor that renderFrame and drawColorBackground draw
            // under.
            synchronized (this) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if (backBitmap != null) {
                    backBitmap.recycle();
                    backBitmap = null;
                }
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a bitmap, or before configureBounds has set a video size, nothing is reported.
        if (null == bitmap) {
            return;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (height == measuredHeight && width == measuredWidth) {
            return;
        }
        measuredHeight = height;
        measuredWidth = width;

        int w;
        int h;
        // Fitted sizes only go to the listener through notifyLayoutChanged; the view's measured
        // dimensions stay as super.onMeasure set them. For example, with both specs exact at 1080
        // by 1920 and 1280 by 720 video, 1280*1920 exceeds 1080*720, so h = 1080*720/1280 = 607
        // and w = 1080.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            w = width;
            h = height;
            // adjust size based on aspect ratio
            if (videoWidth * height < width * videoHeight) {
                w = height * videoWidth / videoHeight;
                h = height;
            } else if (videoWidth * height > width * videoHeight) {
                h = width * videoHeight / videoWidth;
                w = width;
            } else {
                w = width;
                h = height;
            }
        } else if (widthMode == MeasureSpec.EXACTLY) {
            // only the width is fixed, adjust the height to match aspect ratio if possible
            w = width;
            h = width * videoHeight / videoWidth;
            if (heightMode == MeasureSpec.AT_MOST && h > height) {
                // couldn't match aspect ratio within the constraints
                h = height;
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // only the height is fixed, adjust the width to match aspect ratio if possible
            h = height;
            w = height * videoWidth / videoHeight;
            if (widthMode == MeasureSpec.AT_MOST && w > width) {
                // couldn't match aspect ratio within the constraints
                w = width;
            }
        } else {
            // neither the width nor the height are fixed, try to use actual video size
            w = videoWidth;
            h = videoHeight;
            if (heightMode == MeasureSpec.AT_MOST && h > height) {
                // too tall, decrease both width and height
                w = w * height / h;
                h = height;
            }
            // When both limits are exceeded, this width check runs last and recomputes h from the
            // original video ratio.
            if (widthMode == MeasureSpec.AT_MOST && w > width) {
                // too wide, decrease both width and height
                h = videoHeight * width / videoWidth;
                w = width;
            }
        }

        notifyLayoutChanged(width, height, w, h);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (width > 0 && height > 0) {
            logInfo(String.format(Locale.US, "onSurfaceTextureAvailable: [%d, %d] ", width, height));
            // Forces setTextureSize to render even when the new size equals the recorded one.
            sizeDirty = true;
            setTextureSize(width, height);
            getSurfaceTexture();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The bitmap reference is dropped without recycling and the sizes are zeroed, so onMeasure
        // and renderFrame treat the view as empty; returning true lets the TextureView release the
        // SurfaceTexture.
        bitmap = null;
        textureHeight = 0;
        textureWidth = 0;
        videoHeight = 0;
        videoWidth = 0;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        logInfo(String.format(Locale.US, "onSurfaceTextureSizeChanged: [%d, %d] ", width, height));
        if (width > 0 && height > 0) {
            // A fresh empty rect makes the next renderFrame fit the frame to the new size.
            displayRect = new Rect();
            setTextureSize(width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * super is not called, so the View's own background is untouched; the color only affects
     * frames drawn by renderFrame.
     */
    @Override
    public void setBackgroundColor(int color) {
        Log.e(TAG, "------------" + CallerTrace.currentClassName() + ":" + CallerTrace.currentMethodName() + ":setBackgroundColor:" + color);
        backgroundColor = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setLayoutChangedListener(LayoutChangedListener listener) {
        layoutListener = listener;
    }

    /**
     * The texture size here comes from ViewUtils.getScreenWidth and getContentHeight, not from the
     * view's own size.
     */
    private void configureBounds() {
        if (bitmap == null) {
            videoWidth = videoHeight = 0;
        } else {
            videoWidth = bitmap.getWidth();
            videoHeight = bitmap.getHeight();
            textureWidth = ViewUtils.getScreenWidth(getContext());
            textureHeight = ViewUtils.getContentHeight(getContext());
            logError("configureBounds: " + hashCode() + " mVideoWidth: " + videoWidth + " mVideoHeight: " + videoHeight + " textureWidth: " + textureWidth + " textureHeight :" + textureHeight);
        }
    }

    /**
     * Fits the video ratio into the texture size: a 640 by 480 frame with a 1080 by 1920 texture
     * gives 640*1920 > 1080*480, so h = 1080*480/640 = 810 and w stays 1080.
     */
    private void scheduleLayoutUpdate() {
        configureBounds();
        if (videoWidth > 0 && videoHeight > 0) {
            int w = textureWidth;
            int h = textureHeight;
            // adjust size based on aspect ratio
            if (videoWidth * h < w * videoHeight) {
                w = h * videoWidth / videoHeight;
            } else if (videoWidth * h > w * videoHeight) {
                h = w * videoHeight / videoWidth;
            }

            final int dw = w, dh = h;
            if (0 != dw && 0 != dh && 0 != textureWidth && 0 != textureHeight) {
                // Runs later on the UI thread; textureWidth and textureHeight are read when it
                // runs, so changes in between are reflected, while dw and dh are fixed at posting
                // time.
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLayoutChanged(textureWidth, textureHeight, dw, dh);
                    }
                });
            }
        }
    }

    /**
     * The four log helpers write at their level only while AppSession.isDeviceConnected() is
     * false, prefixing the CallerTrace caller and this view's hash code.
     */
    public void logWarning(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.w(TAG, "[" + CallerTrace.callerMethod(3) + "] " + this.hashCode() + " " + msg);
        }
    }

    public void logInfo(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.i(TAG, "[" + CallerTrace.callerMethod(3) + "] " + this.hashCode() + " " + msg);
        }
    }

    public void logDebug(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.d(TAG, "[" + CallerTrace.callerMethod(3) + "] " + this.hashCode() + " " + msg);
        }
    }

    public void logError(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.e(TAG, "[" + CallerTrace.callerMethod(3) + "] " + this.hashCode() + " " + msg);
        }
    }

    public void setTextureSize(int width, int height) {
        // Sizes rejected by ValueChecks.isNonEmptyValue are ignored; otherwise a real change or a
        // pending sizeDirty triggers a redraw with the last pendingRedraw flag.
        if (!ValueChecks.isNonEmptyValue(width) || !ValueChecks.isNonEmptyValue(height)) {
            return;
        }

        boolean splitSizeChanging = isSizeChanged(width, height, textureWidth, textureHeight);
        if (splitSizeChanging || sizeDirty) {
            textureWidth = width;
            textureHeight = height;
            sizeDirty = false;
            renderFrame(pendingRedraw);

        }
    }

    /**
     * 发送布局变化的Listener
     *
     * @param vWidth    控件的宽度
     * @param vHeight   控件的高度
     * @param srcWidth  按视频比例适配后的宽度
     * @param srcHeight 按视频比例适配后的高度
     */
    private void notifyLayoutChanged(int vWidth, int vHeight, int srcWidth, int srcHeight) {
        // With no listener nothing happens; an empty String tag suppresses the call, while any
        // non-String tag, including no tag, sends an empty agentUid.
        if (layoutListener != null) {
            String agentUid = "";
            if (getTag() instanceof String) {
                if (null == (agentUid = (String) getTag()) || agentUid.isEmpty() ) {
                    return;
                }
                logInfo("notifyLayoutChanged: agentUid:" + agentUid + " vWidth:" + vWidth + " vHeight:" + vHeight + " srcWidth:" + srcWidth + " srcHeight:" + srcHeight);
            }
            layoutListener.onLayoutChanged(agentUid, vWidth, vHeight, srcWidth, srcHeight);
        }
    }

    /**
     * Uses the view's actual size, overwriting textureWidth and textureHeight, and keeps an
     * existing non-empty rect unchanged; zero sizes return the current rect as it is.
     */
    private Rect computeDisplayRect() {
        textureWidth = getWidth();
        textureHeight = getHeight();
        if (textureWidth == 0 || textureHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0) {
            return displayRect;
        }
        if (!ValueChecks.isNonEmptyValue(displayRect)) {
            // fit within the view, keeping the aspect ratio
            float rat = Math.min(1.0f * textureWidth / bitmapWidth, 1.0f * textureHeight / bitmapHeight);
            // For example, a 1280 by 720 bitmap in a 1080 by 1920 view gives rat = min(0.84375,
            // 2.67) = 0.84375 and content of 1080 by 607, so the first branch yields left 0, right
            // 1080, top (1920-607)/2 = 656 and bottom 1263.
            int contentWidth = (int) (rat * bitmapWidth);
            int contentHeight = (int) (rat * bitmapHeight);
            // A one-pixel tolerance absorbs the float-to-int truncation; if neither side matches,
            // the rect keeps its previous contents.
            if (Math.abs(contentWidth - textureWidth) <= 1) {
                displayRect.left = 0;
                displayRect.right = textureWidth;
                displayRect.top = (textureHeight - contentHeight) / 2;
                displayRect.bottom = displayRect.top + contentHeight;
            } else if (Math.abs(contentHeight - textureHeight) <= 1) {
                displayRect.left = (textureWidth - contentWidth) / 2;
                displayRect.right = displayRect.left + contentWidth;
                displayRect.top = 0;
                displayRect.bottom = textureHeight;
            } else {
                logError("displayRect init failed");
            }
            logInfo(" bitmapRect:" + bitmapRect + " displayRect:" + displayRect
                    + " VideoTextureView: (" + textureWidth + ", " + textureHeight + ")");
        }
        return displayRect;
    }

    private boolean isSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        return (oldWidth != newWidth) || (oldHeight != newHeight);
    }

    /**
     * A null or zero-sized bitmap clears the frame and repaints the background immediately,
     * ignoring delayComplete.
     */
    public void setBitmap(Bitmap bitmap, boolean delayComplete) {
        if (null == bitmap ||
                0 == bitmap.getWidth() || 0 == bitmap.getHeight()) {
            Log.e(TAG, "bm null");
            this.bitmap = null;
            renderFrame(false);
            return;
        }

        this.bitmap = bitmap;
        renderFrame(delayComplete);
    }

    /**
     * Draws and posts under this object's monitor; nothing is drawn when ValueChecks rejects the
     * locked canvas.
     */
    public void drawColorBackground(int color) {
        Canvas canvas = lockCanvas();
        if (ValueChecks.isNonEmptyValue(canvas)) {
            synchronized (this) {
                drawBackgroundRatio(canvas, color);
                unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, textureWidth, textureHeight, paint);
    }

    /**
     * Fills the whole view light gray, then a centered 16:9 block in the given color. For 1080 by
     * 1920, 1080*9 is not above 1920*16, so height = 1080*9/16 = 607 and top = (1920-607)/2 = 656.
     */
    private void drawBackgroundRatio(Canvas canvas, int color) {
        int left;
        int top;
        int width;
        int height;
        textureWidth = getWidth();
        textureHeight = getHeight();
        left = 0;
        top = 0;
        logDebug("drawVideoSurfaceBackgroundRatio: textureHeight = " + textureHeight);

        width = textureWidth;
        height = textureHeight;
        Paint paint = new Paint();
        paint.setColor(0xFFF9F9F9);
        canvas.drawRect(0, 0, textureWidth, textureHeight, paint);

        if ((textureWidth * 9) > (textureHeight * 16)) {
            width = textureHeight * 16 / 9;
            left = (textureWidth - width) / 2;
        } else {
            height = textureWidth * 9 / 16;
            top = (textureHeight - height) / 2;
        }

        paint.setColor(color);
        logWarning("------------" + CallerTrace.currentClassName() + ":" + CallerTrace.currentMethodName() + ":drawVideoSurfaceBackgroundRatio\n"
                + "  left:" + left + "  top:" + top + "  left+width:" + (left + width) + "  height:" + height);
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    private void renderFrame(boolean delaycomplete) {

        /**
         * 1. Locks the Canvas for drawing 2. Sets the Bitmap to draw in the
         * cavas 3. Unlocks the canvas
         */
        boolean bitmapValid = bitmap != null && !bitmap.isRecycled();
        if (bitmapValid) {
            // displayRect is recomputed only while it is empty, after capturing the bitmap size it
            // has to fit.
            if (displayRect == null || displayRect.isEmpty()) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                displayRect = computeDisplayRect();
            }
        }

        // A new frame size updates the source rect and triggers a posted layout update, but an
        // already computed displayRect stays as it was.
        if (bitmapValid &&
                (bitmapRect.right != bitmap.getWidth() || bitmapRect.bottom != bitmap.getHeight())) {
            logInfo("-- bitmapRect changed --  bitmapRect.right:" + bitmapRect.right
                    + " bitmapRect.bottom:" + bitmapRect.bottom
                    + " mBitmap Width:" + bitmap.getWidth()
                    + " mBitmap Height:" + bitmap.getHeight());

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            bitmapRect.right = bitmap.getWidth();
            bitmapRect.bottom = bitmap.getHeight();
            scheduleLayoutUpdate();
        }

        final Canvas canvas = lockCanvas();
        try {
            if (ValueChecks.isNonEmptyValue(canvas)) {
                synchronized (this) {
                    try {
                    if (bitmapValid) {
                        if (displayRect != null &&
                                !displayRect.isEmpty()) {
                            synchronized (surfaceLock) {
                                canvas.drawColor(backgroundColor);
                                canvas.drawBitmap(bitmap, bitmapRect, displayRect, null);
                            }
                        }
                        // Recorded even when nothing was drawn because displayRect was empty;
                        // setTextureSize reuses it.
                        this.pendingRedraw = delaycomplete;
                    } else if (!delaycomplete) {
                        // With no valid bitmap, the background is painted only when not delaying;
                        // a delayed call posts the canvas without painting.
                        logError("REDRAW BG!!!!!!!!!");
                        drawBackground(canvas);
                    }
                    } finally {
                    // Once a canvas passes the check, it is unlocked and posted even if drawing
                    // throws.
                    if (ValueChecks.isNonEmptyValue(canvas))
                        unlockCanvasAndPost(canvas);
                    }
                }
            } else {
                logError("Canvas Null:" + this.hashCode() + " " + getClass().getSimpleName() + "@" + this.hashCode() + " isAvailable:" + this.isAvailable() + " isDirty:" + this.isDirty() + " width:" + this.getWidth() + " height:" + this.getHeight());
            }
        } catch (Exception e) {
            // Exceptions during drawing are logged and swallowed instead of reaching the caller.
            logError("rendered error");
            e.printStackTrace();
        }
    }

    public void setIpcamInfo(IpcamInfo info) {
    }

    /**
     * vWidth and vHeight are the view or texture size; srcWidth and srcHeight are the
     * aspect-fitted size inside it.
     */
    public interface LayoutChangedListener {
        public void onLayoutChanged(String agentUid, int vWidth, int vHeight, int srcWidth, int srcHeight);
    }
}
