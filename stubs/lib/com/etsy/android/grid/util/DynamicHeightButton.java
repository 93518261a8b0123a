// Stand-in: the button of the etsy StaggeredGrid samples' tiles, which the library's AAR
// (com.etsy.android.grid:library 1.0.5) does not ship. The app's home tiles use it as a plain
// Button whose height the adapter sets to the tile width (TextView.setHeight).
package com.etsy.android.grid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DynamicHeightButton extends Button {

    public DynamicHeightButton(Context context) {
        super(context);
    }

    public DynamicHeightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
