/*
 * A TextView that paints a filled bar under each text line before the text itself is drawn, using
 * the text color captured at construction. Underlining starts enabled and can be switched off;
 * initPaint also widens the line spacing.
 */
package com.ralvovo.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView {

    private Rect lineBounds;
    private boolean underlineEnabled;
    private Paint underlinePaint;
    private float lineSpacingMultiplier = 1.1f;
    private float lineSpacingExtra = 1.0f;

    public UnderlineTextView(Context context) {
        super(context);
        underlineEnabled = true;
        initPaint();
    }

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        underlineEnabled = true;
        initPaint();
    }

    /**
     * Takes effect on the next draw; this method does not invalidate the view.
     */
    public void setUnderlineEnabled(boolean enabled) {
        underlineEnabled = enabled;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (underlineEnabled) {
            int underlineTop = 0;
            int lineCount = this.getLineCount();
            for (int i = 0; i < lineCount; i++) {
                this.getLineBounds(i, lineBounds);
                // The bar's top sits at (i + 1) line heights from the view top and its height is
                // 10% of the line height. With a line height of 40, the second line's bar spans y
                // 80 to 84, and its horizontal extent comes from getLineBounds.
                underlineTop = getLineHeight() * (i + 1);
                float lineGap = 0.1f;
                canvas.drawRect(lineBounds.left, underlineTop, lineBounds.right, underlineTop + Math.round(lineGap * getLineHeight()), underlinePaint);
            }
        }
        super.onDraw(canvas);
    }

    private void initPaint() {

        lineBounds = new Rect();
        underlinePaint = new Paint();
        underlinePaint.setStyle(Paint.Style.FILL);
        // The color is read once here, so later text color changes do not recolor the underline.
        underlinePaint.setColor(getCurrentTextColor());
        underlinePaint.setAntiAlias(true);
        // Adds 1 px of extra spacing and a 1.1 multiplier between lines.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
    }

    public void setUnderline(boolean enabled) {
        setUnderlineEnabled(enabled);
    }
}
