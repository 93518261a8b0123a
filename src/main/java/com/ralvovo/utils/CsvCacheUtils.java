package com.ralvovo.utils;

import android.content.Context;

import java.io.File;

/**
 * CSV exports are written to the "csv" folder of the app's cache, which the app's FileProvider
 * (cache-path) shares.
 */
public class CsvCacheUtils {

	private static File csvDir(Context context) {
		return new File(context.getCacheDir(), "csv");
	}

	/** The file to write, in a folder made if missing; null when the folder cannot be made. */
	public static File getCsvFile(Context context, String fileName) {
		File dir = csvDir(context);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, fileName);
	}

	public static void clearCsvCache(Context context) {
		File[] files = csvDir(context).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
