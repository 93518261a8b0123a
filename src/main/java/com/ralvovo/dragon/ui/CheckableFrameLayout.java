/*
 * A FrameLayout that keeps a checked flag and, while it is set, adds the activated and checked
 * states to its drawable state so state-based backgrounds can react. setChecked and toggle change
 * the flag and then refresh the drawable state, which calls onCreateDrawableState again to rebuild
 * the state array.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    /**
     * Checked state
     */
    private boolean checked;

    /**
     * Drawable states merged in while checked.
     */
    private static final int[] CHECKED_STATE_SET = new int[] { android.R.attr.state_activated, 
        android.R.attr.state_checked };

    /**
     * Constructor.
     * 
     * @param context Context.
     */
    public CheckableFrameLayout(final Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /** {@inheritDoc} */
    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Two extra slots are requested, one for each entry in CHECKED_STATE_SET, so that
        // mergeDrawableStates has room to append them.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (checked) {
            FrameLayout.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /** {@inheritDoc} */
    @Override
    public void setChecked(final boolean isChecked) {
        // Nothing is redrawn when the state does not change, so repeated setChecked(true) calls
        // cost nothing.
        if (checked != isChecked) {
            checked = isChecked;
            invalidate();
            // This makes the view call onCreateDrawableState again, which is where the checked
            // states are added or dropped.
            refreshDrawableState();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
