/*
 * Compares the device's API level, Build.VERSION.SDK_INT, with a given level; 16 and 18 are the
 * Jelly Bean and Jelly Bean MR2 levels.
 */
package com.ralvovo.dragon.ui;

import android.os.Build;

public class VersionUtil {
    public static boolean isJellyBeanOrLater() {
        return isSdkAtLeast(16);
    }

    public static boolean isJellyBeanMr2OrLater() {
        return isSdkAtLeast(18);
    }

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
