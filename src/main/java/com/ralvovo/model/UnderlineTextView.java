package com.ralvovo.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that paints a filled bar under each line, drawn before the text.
 */
public class UnderlineTextView extends TextView {

    private Rect _DrawRect;
    private boolean underlineEnabled;
    private Paint _DrawPaint;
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

    public void setUnderlineEnabled(boolean enabled) {
        underlineEnabled = enabled;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (underlineEnabled) {
            int _Offset = 0;
            int lineCount = this.getLineCount();
            for (int i = 0; i < lineCount; i++) {
                this.getLineBounds(i, _DrawRect);
                _Offset = getLineHeight() * (i + 1);
                float lineGap = 0.1f;
                canvas.drawRect(_DrawRect.left, _Offset, _DrawRect.right, _Offset + Math.round(lineGap * getLineHeight()), _DrawPaint);
            }
        }
        // Called after the bars so the text is drawn over them.
        super.onDraw(canvas);
    }

    private void initPaint() {

        _DrawRect = new Rect();
        _DrawPaint = new Paint();
        _DrawPaint.setStyle(Paint.Style.FILL);
        // Takes the text color at construction; later color changes do not reach the bars.
        _DrawPaint.setColor(getCurrentTextColor());
        _DrawPaint.setAntiAlias(true);
        // Adds 1.0 px extra spacing and a 1.1 multiplier.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
    }

    public void setUnderline(boolean enabled) {
        setUnderlineEnabled(enabled);
    }
}
