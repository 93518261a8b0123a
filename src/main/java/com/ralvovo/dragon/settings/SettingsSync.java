package com.ralvovo.dragon.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Copies the settings the phone puts on "/sharedPreferences" (switches and choices of the watch
 * notifications) into the watch's preferences. The TIMESTAMP entry only makes each put differ and
 * is not kept.
 */
public class SettingsSync {

    public static void syncSettings(Context context, SharedPreferences prefs, Bundle settings) {
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : settings.keySet()) {
            Object value = settings.get(key);
            if ("TIMESTAMP".equals(key)) {
                continue;
            }
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();
    }
}
