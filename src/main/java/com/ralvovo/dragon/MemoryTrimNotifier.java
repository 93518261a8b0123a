/*
 * Turns memory-trim callbacks into a background signal. At TRIM_MEMORY_UI_HIDDEN or above, the
 * session manager is told the app left the foreground, and observers receive
 * TRIM_MEMORY_UI_HIDDEN.
 */
package com.ralvovo.dragon;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class MemoryTrimNotifier extends Observable implements ComponentCallbacks2 {
    private final String tag = MemoryTrimNotifier.class.getSimpleName();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    public void notifyTrim() {
        // The app's UI went to the background: update the session and tell observers.
        OGApplication.getInstance().getSessionManager().onForegroundChanged(false);
        // Without this, notifyObservers calls no observer.
        setChanged();
        notifyObservers(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e ( tag, "FGBG onTrimMemory level:" + level);
        // Running-state levels sit below UI_HIDDEN and are ignored, while higher levels such as
        // TRIM_MEMORY_BACKGROUND still notify.
        if (level >= TRIM_MEMORY_UI_HIDDEN) notifyTrim();
    }
}
