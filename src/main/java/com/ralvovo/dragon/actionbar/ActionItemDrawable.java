/*
 * A bitmap drawable that recolors its icon by state: enabled and pressed, or enabled and focused,
 * uses the alternate tint, and every other state uses the normal tint. The tints come from the
 * theme attributes gdActionBarItemColorNormal and gdActionBarItemColorAlt, with defaults of white
 * and black.
 */
package com.ralvovo.dragon.actionbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.util.TypedValue;

import com.ralvovo.wwalarmdragon.R;

public class ActionItemDrawable
        extends BitmapDrawable {
    /**
     * One shared TypedValue reused by resolveColor. The synchronized block stops concurrent calls
     * from overwriting each other's result.
     */
    private static final TypedValue sTypedValue;

    static {
        sTypedValue = new TypedValue();
    }

    private ColorFilter normalFilter;
    private ColorFilter altFilter;

    public ActionItemDrawable(Context context, int resId) {
        this(context, context.getResources().getDrawable(resId));
    }

    private static int resolveColor(Context context, int resId, int defaultColor) {
        synchronized (sTypedValue) {
            TypedValue tv = sTypedValue;
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                theme.resolveAttribute(resId, tv, true);
                // Only integer-typed values, such as color literals, are used. A missing attribute
                // or a value of another type falls back to the default.
                if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) {
                    return tv.data;
                }
            }
            return defaultColor;
        }
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean preferredState = StateSet.stateSetMatches(ActionStates.PRESSED_STATES, states)
                || StateSet.stateSetMatches(ActionStates.FOCUSED_STATES, states);
        this.setColorFilter(preferredState ? altFilter : normalFilter);
        return true;
    }

    public ActionItemDrawable(Context context, Drawable drawable) {
        this(context, drawable, resolveColor(context, R.attr.gdActionBarItemColorNormal, 0xFFFFFFFF),
                resolveColor(context, R.attr.gdActionBarItemColorAlt, 0xFF000000));
    }

    public ActionItemDrawable(Context context, Drawable drawable, int normalTint, int alternativeTint) {
        // A drawable that is not a BitmapDrawable gives a null bitmap, so nothing is drawn.
        super(context.getResources(), drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
        // A multiply of black zeroes each pixel's color and the tint is then added, so every
        // visible pixel becomes the tint color while its alpha is kept.
        normalFilter = new LightingColorFilter(0xFF000000, normalTint);
        altFilter = new LightingColorFilter(0xFF000000, alternativeTint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
