// Stand-in for the SeekArc dial (com.triggertrap.seekarc) in the customised form the app uses: two
// handles (a low "cool" and a high "heat" restriction) and a current-temperature mark on one arc.
// The published artifact lacks these members and no registry serves this form. Called members only,
// written from the app's callers.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial from minValue to maxValue over a 270 degree arc opening at the bottom. The low handle
 * (cool restriction) stays at or below lRestriction, the high handle (heat restriction) at or
 * above rRestriction, and the two stay at least interval apart. Values step by 1, or by 0.5 with
 * progressFloatPoint. In sensor mode the arc outside the handles is marked (the alert ranges);
 * otherwise the range between them.
 */
public class SeekArc extends View {
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, double progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    private OnSeekArcChangeListener listener;
    private double minValue = 0;
    private double maxValue = 100;
    private double lRestriction = 100;
    private double rRestriction = 0;
    private double interval = 0;
    private double coolRestriction;
    private double heatRestriction;
    private int currentTemperature;
    private boolean sensorMode;
    private boolean floatPoint;
    private boolean drawDegreeScale;
    private boolean coolVisible = true;
    private boolean heatVisible = true;
    private float coolAngle;
    private float heatAngle;
    private int dragging; // 0 none, 1 cool handle, 2 heat handle

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint heatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(0xffcccccc);
        rangePaint.setStyle(Paint.Style.STROKE);
        rangePaint.setStrokeWidth(8 * density);
        rangePaint.setColor(0xff8bc34a);
        coolPaint.setColor(0xff2196f3);
        heatPaint.setColor(0xfff44336);
        markPaint.setColor(0xff212121);
        markPaint.setStrokeWidth(2 * density);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        listener = l;
    }

    public void setMinValue(int value) {
        minValue = value;
    }

    public void setMaxValue(int value) {
        maxValue = value;
    }

    public void setLrestriction(int value) {
        lRestriction = value;
    }

    public void setRrestriction(int value) {
        rRestriction = value;
    }

    public void setInterval(int value) {
        interval = value;
    }

    public double getCoolRestriction() {
        return coolRestriction;
    }

    public void setCoolRestriction(double value) {
        coolRestriction = value;
    }

    public double getHeatRestriction() {
        return heatRestriction;
    }

    public void setHeatRestriction(double value) {
        heatRestriction = value;
    }

    public void setCurrentTemperature(int value) {
        currentTemperature = value;
        invalidate();
    }

    public void setSensorMode(boolean enabled) {
        sensorMode = enabled;
        invalidate();
    }

    public void setProgressFloatPoint(boolean enabled) {
        floatPoint = enabled;
    }

    public void setDrawDegreeScale(boolean enabled) {
        drawDegreeScale = enabled;
        invalidate();
    }

    public void setCoolToVisible(boolean visible) {
        coolVisible = visible;
        invalidate();
    }

    public void setHeatToVisible(boolean visible) {
        heatVisible = visible;
        invalidate();
    }

    /** Places both handles from the values set, after the range or the values change. */
    public void updateThumbPositions() {
        coolAngle = angleOf(clamp(coolRestriction));
        heatAngle = angleOf(clamp(heatRestriction));
    }

    private double clamp(double value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private float angleOf(double value) {
        double span = maxValue - minValue;
        return span <= 0 ? 0 : (float) ((value - minValue) / span * SWEEP);
    }

    private double valueOf(float angle) {
        double value = minValue + (maxValue - minValue) * angle / SWEEP;
        double step = floatPoint ? 0.5 : 1;
        return clamp(Math.round(value / step) * step);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float pad = arcPaint.getStrokeWidth() * 2;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - pad;
        if (r <= 0) return;
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP, false, arcPaint);
        if (sensorMode) {
            if (coolVisible) canvas.drawArc(arcRect, START_ANGLE, coolAngle, false, rangePaint);
            if (heatVisible) canvas.drawArc(arcRect, START_ANGLE + heatAngle, SWEEP - heatAngle, false, rangePaint);
        } else if (coolVisible && heatVisible) {
            canvas.drawArc(arcRect, START_ANGLE + coolAngle, heatAngle - coolAngle, false, rangePaint);
        }
        if (drawDegreeScale) {
            for (int i = 0; i <= 27; i++) {
                double a = Math.toRadians(START_ANGLE + i * SWEEP / 27);
                canvas.drawLine(cx + (float) Math.cos(a) * (r - pad), cy + (float) Math.sin(a) * (r - pad),
                        cx + (float) Math.cos(a) * (r - pad * 1.5f), cy + (float) Math.sin(a) * (r - pad * 1.5f), markPaint);
            }
        }
        double mark = Math.toRadians(START_ANGLE + angleOf(clamp(currentTemperature)));
        canvas.drawLine(cx + (float) Math.cos(mark) * (r - pad), cy + (float) Math.sin(mark) * (r - pad),
                cx + (float) Math.cos(mark) * (r + pad), cy + (float) Math.sin(mark) * (r + pad), markPaint);
        if (coolVisible) drawHandle(canvas, cx, cy, r, coolAngle, coolPaint);
        if (heatVisible) drawHandle(canvas, cx, cy, r, heatAngle, heatPaint);
    }

    private void drawHandle(Canvas canvas, float cx, float cy, float r, float angle, Paint paint) {
        double a = Math.toRadians(START_ANGLE + angle);
        canvas.drawCircle(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, arcPaint.getStrokeWidth() * 1.5f, paint);
    }

    /** Angle along the arc (0..SWEEP) of a touch, or -1 in the gap at the bottom. */
    private float touchAngle(float x, float y) {
        float deg = (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        float along = ((deg - START_ANGLE) % 360 + 360) % 360;
        return along <= SWEEP ? along : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float angle = touchAngle(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (angle < 0 || !(coolVisible || heatVisible)) return false;
                dragging = !heatVisible || (coolVisible && Math.abs(angle - coolAngle) <= Math.abs(angle - heatAngle)) ? 1 : 2;
                if (listener != null) listener.onStartTrackingTouch(this);
                moveHandle(angle);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) return false;
                if (angle >= 0) moveHandle(angle);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == 0) return false;
                dragging = 0;
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveHandle(float angle) {
        double value = valueOf(angle);
        if (dragging == 1) {
            value = Math.min(value, lRestriction);
            if (heatVisible) value = Math.min(value, heatRestriction - interval);
            coolRestriction = Math.max(minValue, value);
        } else {
            value = Math.max(value, rRestriction);
            if (coolVisible) value = Math.max(value, coolRestriction + interval);
            heatRestriction = Math.min(maxValue, value);
        }
        updateThumbPositions();
        invalidate();
        if (listener != null) listener.onProgressChanged(this, dragging == 1 ? coolRestriction : heatRestriction, true);
    }
}
