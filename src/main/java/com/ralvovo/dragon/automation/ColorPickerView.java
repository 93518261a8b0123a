package com.ralvovo.dragon.automation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel for a bridge light: the angle picks the hue and the distance from the centre the
 * saturation, in the light's units (hue 0-65535, saturation 0-254). The pointer drawable marks the
 * picked spot; the listener hears the pick when the finger lifts.
 */
public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(ColorPickerView view, int color, int hue, int sat);
    }

    private static final int MAX_HUE = 65535;
    private static final int MAX_SAT = 254;

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable pointerDrawable;
    private OnColorChangedListener listener;
    private int hue;
    private int sat;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPointerDrawable(Drawable drawable) {
        this.pointerDrawable = drawable;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Moves the pointer to a light's reported hue and saturation, without telling the listener. */
    public void setHueAndSaturation(int hue, int sat) {
        this.hue = Math.max(0, Math.min(MAX_HUE, hue));
        this.sat = Math.max(0, Math.min(MAX_SAT, sat));
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{hue * 360f / MAX_HUE, sat / (float) MAX_SAT, 1f});
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f;
        float cy = h / 2f;
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 30f % 360f, 1f, 1f});
        }
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        Shader whiteCentre = new RadialGradient(cx, cy, Math.max(1f, Math.min(w, h) / 2f), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, whiteCentre, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, r, wheelPaint);
        if (pointerDrawable != null) {
            double angle = Math.toRadians(hue * 360.0 / MAX_HUE);
            float distance = r * sat / MAX_SAT;
            int px = (int) (cx + distance * Math.cos(angle));
            int py = (int) (cy + distance * Math.sin(angle));
            int half = Math.max(pointerDrawable.getIntrinsicWidth(), 8) / 2;
            pointerDrawable.setBounds(px - half, py - half, px + half, py + half);
            pointerDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float r = radius();
        if (r <= 0) {
            return false;
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0;
        hue = (int) Math.round(degrees * MAX_HUE / 360.0);
        sat = (int) Math.round(Math.min(1.0, Math.hypot(dx, dy) / r) * MAX_SAT);
        invalidate();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            listener.onColorChanged(this, getColor(), hue, sat);
        }
        return true;
    }
}
