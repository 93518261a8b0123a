package com.ralvovo.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The Celsius/Fahrenheit choice saved per device ("temperature_unit_celsius" + id, written by the
 * temperature settings screen) and the conversions, rounded to whole degrees.
 */
public class TemperatureUtils {

	public static boolean isCelsiusUnit(Context context, String deviceId) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("temperature_unit_celsius" + deviceId, false);
	}

	/** "212" gives "100". Text that is not a number is returned as it is. */
	public static String toCelsius(String fahrenheit) {
		try {
			return String.valueOf(Math.round((Double.parseDouble(fahrenheit) - 32) * 5 / 9));
		} catch (Exception e) {
			return fahrenheit;
		}
	}

	/** "100" gives "212". Text that is not a number is returned as it is. */
	public static String toFahrenheit(String celsius) {
		try {
			return String.valueOf(Math.round(Double.parseDouble(celsius) * 9 / 5 + 32));
		} catch (Exception e) {
			return celsius;
		}
	}
}
