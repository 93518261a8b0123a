package util.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The one static logger behind every Logger name the sources import: a message, or a format and
 * its arguments, written to the Android log under one tag.
 */
public final class Logger {
	private static final String TAG = "Dragon";

	private Logger() {
	}

	private static String format(String msg, Object... args) {
		if (msg == null || args == null || args.length == 0)
			return String.valueOf(msg);
		try {
			return String.format(msg, args);
		} catch (IllegalFormatException e) {
			return msg;
		}
	}

	public static void log(String msg, Object... args) {
		Log.i(TAG, format(msg, args));
	}

	public static void d(String msg, Object... args) {
		Log.d(TAG, format(msg, args));
	}

	public static void debug(String msg, Object... args) {
		Log.d(TAG, format(msg, args));
	}

	public static void info(String msg, Object... args) {
		Log.i(TAG, format(msg, args));
	}

	public static void warn(String msg, Object... args) {
		Log.w(TAG, format(msg, args));
	}

	public static void error(String msg, Object... args) {
		Log.e(TAG, format(msg, args));
	}
}
