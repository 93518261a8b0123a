package com.ralvovo.dragon.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Finds out whether the watch screen is round, round with a flat bottom edge, or rectangular, and
 * tells the listeners.
 */
public class ShapeDetector {

    public enum ShapeType {
        ROUND, MOTO_ROUND, RECTANGLE, UNDETECTED
    }

    public interface ShapeListener {
        void onShapeChanged(ShapeType shape);
    }

    private static final ArrayList<ShapeListener> listeners = new ArrayList<ShapeListener>();
    private static ShapeType shape = ShapeType.UNDETECTED;

    public static synchronized void addListener(ShapeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Reads the shape from the activity's configuration and display and tells the listeners: a
     * round screen shorter than wide has a flat bottom edge.
     */
    public static void start(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (activity.getResources().getConfiguration().isScreenRound()) {
            shape = metrics.heightPixels < metrics.widthPixels ? ShapeType.MOTO_ROUND : ShapeType.ROUND;
        } else {
            shape = ShapeType.RECTANGLE;
        }
        ArrayList<ShapeListener> targets;
        synchronized (ShapeDetector.class) {
            targets = new ArrayList<ShapeListener>(listeners);
        }
        for (ShapeListener listener : targets) {
            listener.onShapeChanged(shape);
        }
    }
}
