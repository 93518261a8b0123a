package com.ralvovo.dragon.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The watch app's helpers: value checks and handler posts as in ViewUtils, layout params, the
 * screen size, the keys of a JSON object and a text colour for a background.
 */
public class BundleUtil {

    /**
     * ViewUtils.isNonEmpty, and an empty array is not set either.
     */
    public static boolean isSet(Object value) {
        if (value instanceof Object[]) {
            return ((Object[]) value).length > 0;
        }
        return ViewUtils.isNonEmpty(value);
    }

    /**
     * A Bundle or DataMap with at least one entry.
     */
    public static boolean hasContent(Object value) {
        if (value instanceof Bundle) {
            return !((Bundle) value).isEmpty();
        }
        if (value instanceof DataMap) {
            return ((DataMap) value).size() > 0;
        }
        return isSet(value);
    }

    public static void post(Handler handler, Runnable runnable) {
        ViewUtils.postRunnable(handler, runnable);
    }

    public static void postDelayed(Handler handler, Runnable runnable, long delay) {
        ViewUtils.postRunnableDelayed(handler, runnable, delay);
    }

    public static void removeCallbacks(Handler handler, Runnable runnable) {
        ViewUtils.removeCallbacks(handler, runnable);
    }

    /**
     * Sets the view's size and margins on its RelativeLayout params (made when it has none of that
     * kind) and returns them for adding rules.
     */
    public static RelativeLayout.LayoutParams layout(View view, int width, int height, int top, int bottom, int left, int right) {
        ViewGroup.LayoutParams old = view.getLayoutParams();
        RelativeLayout.LayoutParams params = old instanceof RelativeLayout.LayoutParams
                ? (RelativeLayout.LayoutParams) old : new RelativeLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
        return params;
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static ArrayList<String> keysOf(JSONObject json) {
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    /**
     * The light colour on a dark background, the dark one on a light background.
     */
    public static int contrastColor(int background, int light, int dark) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance < 0.5 ? light : dark;
    }
}
