/*
 * A RadioGroup that styles its child buttons as joined segments. Each child gets a text colour
 * list and a background that switches between a filled shape and an outlined shape on the checked
 * state. refreshButtons chooses left, middle and right shapes by position, or a single default
 * shape when there is only one child. It also gives every child except the last a negative right
 * margin of overlapWidth, so that neighbouring borders overlap. Styling runs after inflation and
 * whenever the tint changes; children added later are styled only when refreshButtons is called
 * again.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.ralvovo.wwalarmdragon.R;

/**
 * Segmented Radio Group.
 */
public class SegmentedGroup extends RadioGroup {

    /**
     * Tint color of the segments.
     */
    private int tintColor;
    /**
     * Text color of segment when it is selected.
     */
    private int checkedTextColor = Color.WHITE;
    /**
     * Resources.
     */
    private Resources resources;
    /**
     * Overlap pixel length.
     */
    private int overlapWidth;

    /**
     * 
     * @param context Context 
     */
    public SegmentedGroup(final Context context) {
        super(context);
        resources = getResources();
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        // One dp converted to pixels and truncated by the int cast: at density 2 this is 2 px, and
        // at density 1.5 it is 1 px. The same value is used as the overlap margin and as the
        // outline stroke width.
        overlapWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                resources.getDisplayMetrics());
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public SegmentedGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        // Same defaults as the one-argument constructor; setTintColor can replace the tint later.
        overlapWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                resources.getDisplayMetrics());
    }

    /**
     * Change segment button status.
     * @param view View
     * @param checked Checked
     * @param unchecked Unchecked
     */
    @SuppressWarnings("deprecation")
    private void styleButton(final View view, final int checked, final int unchecked) {
        int buttonColor = tintColor;
        int selected = checkedTextColor;

        // State sets are matched in order, so a pressed button is gray whether it is checked or
        // not. Otherwise unchecked text uses the tint and checked text uses checkedTextColor,
        // which is white.
        final ColorStateList colorStateList = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_pressed },
                        new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
                        new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked } },
                new int[] { Color.GRAY, buttonColor, selected });
        ((Button) view).setTextColor(colorStateList);

        // mutate gives this button its own copy of the drawable's state, so the colour set below
        // does not change other uses of the same resource. The casts that follow require the
        // resources to be GradientDrawable shapes.
        Drawable checkedDrawable = resources.getDrawable(checked).mutate();
        Drawable uncheckedDrawable = resources.getDrawable(unchecked).mutate();
        ((GradientDrawable) checkedDrawable).setColor(buttonColor);
        ((GradientDrawable) uncheckedDrawable).setStroke(overlapWidth, buttonColor);

        // The checked shape is filled with the tint, while the unchecked shape only has a tint
        // border overlapWidth wide.
        final StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { -android.R.attr.state_checked }, uncheckedDrawable);
        sld.addState(new int[] { android.R.attr.state_checked }, checkedDrawable);
        // View.setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(sld);
        } else {
            view.setBackgroundDrawable(sld);
        }
    }

    /**
     * Applies the segment styles to all child buttons.
     */
    public void refreshButtons() {
        int count = super.getChildCount();
        if (count > 1) {
            // Let the first segment overlap the next one.
            View view = getChildAt(0);
            // New params are built from width, height and weight only, so any earlier margins on
            // the child are replaced by the single negative right margin.
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            LayoutParams layoutParams =
                    new LayoutParams(lp.width, lp.height, lp.weight);
            layoutParams.setMargins(0, 0, -overlapWidth, 0);
            view.setLayoutParams(layoutParams);

            // Adjust selected style
            styleButton(getChildAt(0), R.drawable.radio_checked_left,
                    R.drawable.radio_unchecked_left);
            // Middle children run from index 1 to count-2. With two children this loop does not
            // run, leaving only left and right shapes; with four children, indices 1 and 2 are
            // middle.
            for (int i = 1; i < count - 1; i++) {
                styleButton(getChildAt(i), R.drawable.radio_checked_middle,
                        R.drawable.radio_unchecked_middle);

                view = getChildAt(i);
                lp = (LayoutParams) view.getLayoutParams();
                layoutParams = new LayoutParams(lp.width, lp.height, lp.weight);
                layoutParams.setMargins(0, 0, -overlapWidth, 0);
                view.setLayoutParams(layoutParams);
            }
            // The last child keeps its own layout params, because nothing follows it to overlap.
            styleButton(getChildAt(count - 1), R.drawable.radio_checked_right,
                    R.drawable.radio_unchecked_right);
        } else if (count == 1) {
            // only one element
            styleButton(getChildAt(0), R.drawable.radio_checked_default,
                    R.drawable.radio_unchecked_default);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Styling waits until inflation has finished, when the children declared in XML exist.
        refreshButtons();
    }

    /**
     * Set tint color.
     * @param tintColor Tint color
     */
    public void setTintColor(final int tintColor) {
        this.tintColor = tintColor;
        // Every child is restyled at once, because each button's colour list and background
        // capture the tint when they are built.
        refreshButtons();
    }

}
