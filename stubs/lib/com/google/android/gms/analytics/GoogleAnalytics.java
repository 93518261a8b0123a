// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves: no-op
// analytics; nothing is reported anywhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private boolean autoActivityReports;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}

	public void enableAutoActivityReports(Application application) {
		autoActivityReports = true;
	}
}
