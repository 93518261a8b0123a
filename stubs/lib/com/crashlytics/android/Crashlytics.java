// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: no-op crash reporting.
// The keys set for a report are kept in memory only.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final Map<String, Object> keys = new HashMap<>();

	public static void setString(String key, String value) {
		keys.put(key, value);
	}

	public static void setBool(String key, boolean value) {
		keys.put(key, value);
	}
}
