package com.ralvovo.dragon.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ralvovo.wwalarmdragon.R;

/**
 * Paddings that keep a layer inside a round screen. The screen width is the diameter D: the sides
 * lose D/16 and the top and bottom 3D/32 each (320 px gives 20 and 30). The navigator band at the
 * top is narrower still: its sides are moved in to where the circle crosses the band's middle.
 */
public class RoundMetrics {
    private final int diameter;
    private final LayerSpacing spacing;
    private final String navigatorTag;

    public RoundMetrics(Context context, LayerSpacing spacing) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.diameter = Math.min(metrics.widthPixels, metrics.heightPixels);
        this.spacing = spacing;
        this.navigatorTag = context.getString(R.string.tag_navigator);
    }

    public int getHorizontalPadding() {
        return diameter / 16;
    }

    public int getTopPadding() {
        return diameter * 3 / 32;
    }

    public int getBottomPadding() {
        return diameter * 3 / 32;
    }

    public int getTopInset() {
        return getTopPadding();
    }

    public int getBottomInset() {
        return getBottomPadding();
    }

    /**
     * The extra side padding of the navigator band, on top of the horizontal padding.
     */
    public int getNavigatorPadding() {
        Float ratio = spacing.getRatio(LayerId.HOME, navigatorTag);
        float band = (diameter - getTopPadding() - getBottomPadding()) * (ratio != null ? ratio : 0f);
        double r = diameter / 2.0;
        double y = getTopPadding() + band / 2.0;
        double halfChord = Math.sqrt(Math.max(0, r * r - (r - y) * (r - y)));
        return (int) Math.max(0, Math.round(r - halfChord) - getHorizontalPadding());
    }
}
