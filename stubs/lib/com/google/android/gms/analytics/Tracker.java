// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves: a no-op tracker.
package com.google.android.gms.analytics;

public class Tracker {
	private final int configResId;

	Tracker(int configResId) {
		this.configResId = configResId;
	}
}
