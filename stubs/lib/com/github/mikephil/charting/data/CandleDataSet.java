// Stand-in for MPAndroidChart (served by no registry here): candles drawn as a body (open..close) and a shadow (low..high).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

import java.util.List;

public class CandleDataSet extends DataSet<CandleEntry> implements ICandleDataSet {
    private int increasingColor = Color.GREEN;
    private int decreasingColor = Color.RED;
    private Paint.Style increasingPaintStyle = Paint.Style.STROKE;
    private float barSpace = 0.1f;

    public CandleDataSet(List<CandleEntry> values, String label) {
        super(values, label);
    }

    @Override
    protected float lowOf(CandleEntry e) { return e.getLow(); }

    @Override
    protected float highOf(CandleEntry e) { return e.getHigh(); }

    public int getIncreasingColor() { return increasingColor; }

    public void setIncreasingColor(int color) { this.increasingColor = color; }

    public int getDecreasingColor() { return decreasingColor; }

    public Paint.Style getIncreasingPaintStyle() { return increasingPaintStyle; }

    public void setIncreasingPaintStyle(Paint.Style style) { this.increasingPaintStyle = style; }

    /** Space left free on each side of a candle, as a fraction of one x unit (0 .. 0.45). */
    public float getBarSpace() { return barSpace; }

    public void setBarSpace(float space) { this.barSpace = Math.max(0f, Math.min(0.45f, space)); }
}
