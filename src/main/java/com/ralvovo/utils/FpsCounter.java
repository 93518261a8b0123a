package com.ralvovo.utils;

import android.os.SystemClock;

/**
 * Frame rate of one media stream, shown on the video screens when the "video_statistics" debug
 * setting is on.
 */
public class FpsCounter {

	private static boolean debugEnabled = false;

	private int frames = 0;
	private long startMs = SystemClock.elapsedRealtime();

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public synchronized void countFrame() {
		frames++;
	}

	/** Frames a second since the last call, e.g. "25.0 fps"; counting starts again. */
	public synchronized String getText() {
		long now = SystemClock.elapsedRealtime();
		double secs = Math.max(1, now - startMs) / 1000.0;
		String text = BitrateCounter.formatNumber(frames / secs) + " fps";
		frames = 0;
		startMs = now;
		return text;
	}
}
