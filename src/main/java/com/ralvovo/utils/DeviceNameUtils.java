package com.ralvovo.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Names shown in the logs: a device's own name, or its kind's name when it has none.
 */
public class DeviceNameUtils {

	public static String getDisplayName(String name, Context context, int defaultNameRes) {
		return TextUtils.isEmpty(name) ? context.getString(defaultNameRes) : name;
	}
}
