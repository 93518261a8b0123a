// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: a chart that draws itself into a
// rectangle of a Canvas.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** Width the legend gives this series' sample shape. */
    public int getLegendShapeWidth(int seriesIndex) {
        return 10;
    }

    /** Draws text whose lines are split at '\n', each below the last, turned by extraAngle degrees around (x, y). */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float extraAngle) {
        if (text == null) {
            return;
        }
        if (extraAngle != 0) {
            canvas.save();
            canvas.rotate(extraAngle, x, y);
        }
        String[] lines = text.split("\n");
        float lineHeight = paint.getTextSize() * 1.1f;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * lineHeight, paint);
        }
        if (extraAngle != 0) {
            canvas.restore();
        }
    }
}
