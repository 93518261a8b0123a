package com.ralvovo.dragon.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The body of a section: its content (the enable view, usually an ItemPanel) while enabled, the
 * no-result view while enabled with nothing to show (no enable view, or an empty panel), the disable
 * view while disabled, and the progress view over it while loading. A new panel starts enabled.
 */
public class StatusPanel extends FrameLayout {
    private View enableView;
    private View noResultView;
    private final View disableView;
    private final View progressView;
    private boolean enable = true;
    private boolean inProgress;

    public StatusPanel(Context context, View enableView, View noResultView, View disableView, View progressView) {
        super(context);
        this.disableView = put(disableView);
        this.noResultView = put(noResultView);
        this.enableView = put(enableView);
        this.progressView = put(progressView);
        refresh();
    }

    private View put(View view) {
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        refresh();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        refresh();
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setEnableView(View view) {
        if (view != enableView) {
            if (enableView != null) {
                removeView(enableView);
            }
            enableView = put(view);
            if (progressView != null) {
                progressView.bringToFront();
            }
        }
        refresh();
    }

    public void setEnableNoResultView(View view) {
        if (view != noResultView) {
            if (noResultView != null) {
                removeView(noResultView);
            }
            noResultView = put(view);
            if (progressView != null) {
                progressView.bringToFront();
            }
        }
        refresh();
    }

    /**
     * Shows what the state calls for.
     */
    public void refresh() {
        boolean empty = enableView == null || (enableView instanceof ItemPanel && ((ItemPanel) enableView).getSize() == 0);
        show(disableView, !enable);
        show(noResultView, enable && empty);
        show(enableView, enable && !empty);
        show(progressView, enable && inProgress);
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
