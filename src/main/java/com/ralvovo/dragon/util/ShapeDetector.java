package com.ralvovo.dragon.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

/**
 * Finds out whether the watch screen is round, round with a flat bottom edge, or rectangular, once
 * the activity's window is on screen, and tells the listeners.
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
     * Detects when the window's views are attached: round screens from the configuration, and a
     * round screen shorter than wide has a flat bottom edge.
     */
    public static void start(final Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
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
        });
    }
}
