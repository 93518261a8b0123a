/*
 * Wraps a PopupWindow with setup shared by subclasses. The constructor creates the window and
 * closes it on any outside touch, and setContentView stores the root view and attaches it.
 * applyPopupSettings must run before showing: it sets the background, wrap-content size and touch
 * flags, and it throws when no content view was set. When the context is the video activity,
 * immersive mode is restored after a dismiss in landscape.
 */
package com.ralvovo.dragon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.media.OGVideoActivity;

public class BasePopupWindow {
    protected Drawable background = null;
    protected Context context;
    protected WindowManager windowManager;
    protected View contentView;
    protected PopupWindow popupWindow;

    public BasePopupWindow(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        // On ACTION_OUTSIDE the window is dismissed and true consumes the event; every other event
        // returns false, so the window handles it as usual.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    protected void attachDismissHandler() {
        // Only the video activity gets a dismiss listener, and that listener re-enters immersive
        // mode only if the orientation is landscape when the dismiss happens.
        if (context instanceof OGVideoActivity) {
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        DragonUiHelper.setImmersiveMode((Activity) context);
                    }
                }
            });
        }
    }

    protected void applyPopupSettings() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        attachDismissHandler();

        // An empty BitmapDrawable is used when no background was given, so the window always ends
        // up with a non-null background.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // Focusable and outside-touchable together let the window take input and still receive the
        // outside touches that the interceptor uses to close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    public void setContentView(View root) {
        this.contentView = root;
        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
