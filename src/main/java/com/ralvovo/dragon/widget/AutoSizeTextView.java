package com.ralvovo.dragon.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A single-line label that shrinks its text, one pixel at a time down to the minimum size, until it
 * fits its width. With the size cache on, a size found for a text and width is reused.
 */
public class AutoSizeTextView extends TextView {
    private float maxTextSize;
    private float minTextSize = 1;
    private boolean sizeCache = true;
    private final HashMap<String, Float> sizes = new HashMap<String, Float>();

    public AutoSizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    /**
     * The size the text starts from, in scaled pixels as TextView takes it.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        maxTextSize = getTextSize();
        sizes.clear();
        fit(getWidth());
    }

    /**
     * In scaled pixels.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize, getResources().getDisplayMetrics());
    }

    public void setEnableSizeCache(boolean enable) {
        sizeCache = enable;
        sizes.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    private void fit(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        String text = String.valueOf(getText());
        String key = text + "@" + available;
        Float size = sizeCache ? sizes.get(key) : null;
        if (size == null) {
            Paint paint = new Paint(getPaint());
            size = maxTextSize;
            paint.setTextSize(size);
            while (size > minTextSize && paint.measureText(text) > available) {
                size -= 1;
                paint.setTextSize(size);
            }
            if (sizeCache) {
                sizes.put(key, size);
            }
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
