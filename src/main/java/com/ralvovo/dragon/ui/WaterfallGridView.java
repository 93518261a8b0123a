package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.etsy.android.grid.StaggeredGridView;
import com.ralvovo.dragon.adapter.WaterfallGridAdapter;

public class WaterfallGridView extends StaggeredGridView {
    /**
     * Any call throws AbstractMethodError.
     */
    protected void setSelectionInt(int position) {
        throw new AbstractMethodError();
    }

    private void setup() {
    }

    public WaterfallGridView(Context context) {
        super(context);
        setup();
    }

    public WaterfallGridView(Context context, AttributeSet attrs) {
        // Delegates with a defStyle of 0.
        this(context, attrs, 0);
        setup();
    }

    public WaterfallGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid measures itself first; the adapter is told a size only afterwards, taken from
        // the height measure spec, and adapters of other types are left alone.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof WaterfallGridAdapter) {
            ((WaterfallGridAdapter) adapter).setAvailableWidth(heightSize);
        }
    }
}
