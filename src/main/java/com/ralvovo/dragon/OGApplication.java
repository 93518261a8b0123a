/*
 * Holds process-wide state for the app: the single instance, the AppSession, the ad loader, an
 * analytics tracker and a list of live activities. onCreate sets up crash reporting, analytics,
 * push, session statics and a one-time preference default, in that order. ActivityTracker counts
 * starts and stops to tell when the whole app goes to the background and then calls
 * MemoryTrimNotifier. In production builds this object is also the default uncaught exception
 * handler, which logs and kills the process.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nestlabs.sdk.NestAPI;
import com.ralvovo.dragon.media.AdUrlLoader;
import com.ralvovo.dragon.ui.VersionUtil;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.utils.HexUtils;
import com.ralvovo.utils.RelengProperties;

import app.control.AppSession;
import app.p2p.TrustAllManagerFactory;
import app.push.PushManager;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;

import util.log.Logger;

public class OGApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler {
	private final static String TAG = OGApplication.class.getSimpleName();
	private static OGApplication instance;
	private static EditText currentEditText;
	private AppSession sessionManager = new AppSession();
	private static BoxLogger logger = BoxLogger
			.getInstance(TAG, 3);

	private AdUrlLoader mediaManager = new AdUrlLoader();
	/**
	 * Filled and emptied by ActivityTracker; static, so hasActivities can be read without the
	 * instance.
	 */
	private static ArrayList<Activity> activeActivities = new ArrayList<>();
	private Context appContext;
	private Tracker tracker;
	MemoryTrimNotifier backgroundDetector;

	int appState;

	public OGApplication() {
		Logger.log("FGBG ctor %s", this);
		if (!VersionUtil.isJellyBeanOrLater())
			TrustAllManagerFactory.skipCriticalCheck = true;

		// Installed in the constructor, so it applies before onCreate runs.
		if (RelengProperties.getInstance().isProduction())
			Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static void setCurrentEditText(EditText editText) {
		currentEditText = editText;
	}

	private String getAndroidId() {

		String androidID = android.provider.Settings.Secure.getString(
				this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The secure ANDROID_ID is passed through HexUtils.rot13 before use; onCreate stores the
		// result in AppSession.upnpAddress.
		return HexUtils.rot13(androidID, true);

	}

	/**
	 * Creates the tracker only once; any Throwable is caught so an analytics failure cannot stop
	 * startup.
	 */
	private synchronized void initAnalytics() {
		if (tracker == null) {
			try
			{
				// Google universal analytics
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				tracker = analytics.newTracker(AppBuildType.SignUpConfig.getAnalyticsId());
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Returns null until onCreate has run, because instance is assigned there and not in the
	 * constructor.
	 */
	public static synchronized OGApplication getInstance() {
		return instance;
	}

	public static EditText getCurrentEditText() {
		return currentEditText;
	}

	public static boolean hasActivities() {
		return activeActivities.size() > 0;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Loads the secondary dex files before any code that depends on them runs.
		MultiDex.install(this);
	}

	public AdUrlLoader getMediaManager() {
		return mediaManager;
	}

	public Context getAppContext() {
		return appContext;
	}

	public MemoryTrimNotifier getBackgroundDetector()
	{
		return backgroundDetector;
	}

	public AppSession getSessionManager() {
		return sessionManager;
	}

	public int getAppState() {
		return appState;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Crash reporting starts first, so failures later in startup are reported.
		if (RelengProperties.getInstance().isProduction()) {
			Fabric.with(getApplicationContext(), new Crashlytics());
			Crashlytics.setString("revision", RelengProperties.getInstance().getRevision());
			Crashlytics.setBool("are_crashes_enabled", areCrashesEnabled());
		}

		instance = this;

		Logger.log("FGBG OGApplication::create() %s", this);

		registerActivityLifecycleCallbacks(new ActivityTracker());
	
		initAnalytics();

		// Push registration depends on the build's sign-up config.
		if(AppBuildType.SignUpConfig.isPushEnabled()) PushManager.getInstance().register(this);

       	appContext = this.getApplicationContext();

		try
		{
			// auto-detect activities
			GoogleAnalytics.getInstance(appContext).enableAutoActivityReports(this);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		backgroundDetector = new MemoryTrimNotifier();
		// Registered as component callbacks so it receives the system's memory callbacks;
		// ActivityTracker also calls it directly when the app goes to the background.
		registerComponentCallbacks(backgroundDetector);

		Logger.log("FGBG OGApplication::create() mbgdetector=" + this + "/" + backgroundDetector);

		sessionManager.createNotificationChannel(getApplicationContext());

		AppSession.upnpAddress = getAndroidId();
		AppSession.releaseMode = RelengProperties.getInstance().isProduction();
		AppSession.lastTimestamp = RelengProperties.getInstance().getTrailNumber();
	
		appState = 0;

		NestAPI.setAndroidContext(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Runs only while the marker key is missing: it stores the marker and turns enable_new_cda
		// on. Later launches skip it, so a user's own change to enable_new_cda is kept.
		if(prefs != null && ! prefs.contains("new_cda_201905")){
			prefs.edit().putBoolean("new_cda_201905", true).putBoolean("enable_new_cda", true).apply();
		}

	}


	/*
	 * handling unexpected exceptions thrown in the middle of runtime; will
	 * terminate current process and ready to crash.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Logs the thread, message and stack, then waits one second so the log can be written
		// before the process is killed and exits with status 10.
		try {
			Logger.error("-------------------- WHY -1" + t + " Message:"
					+ e.getLocalizedMessage() + " StackTrace:" + Arrays.toString(e.getStackTrace()));
			logger.setLogLevel(0);
			logger.debug("---------------- End Thread:" + t + " Message:"
					+ e.getLocalizedMessage() + "\n");
			Thread.sleep(1000);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		} catch (Exception ex) {
			// A failure while reporting is logged instead of being thrown again from the handler.
			logger.setLogLevel(0);
			logger.logException(ex, TAG);
		}
	}

	/**
	 * Tracks activity lifecycles. startedActivities and stoppedActivities only ever grow, and they
	 * are equal exactly when every started activity has since stopped.
	 */
	private class ActivityTracker implements Application.ActivityLifecycleCallbacks
	{
		private int startedActivities;
		private int stoppedActivities;

		private void trackActivity(Activity activity) {
			// Both create and start add the activity, so the check keeps each activity in the list
			// once.
			if (!activeActivities.contains(activity)) {
				activeActivities.add(activity);
			}
		}

		private void untrackActivity(Activity activity) {
			activeActivities.remove(activity);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			trackActivity(activity);
			logger.setLogLevel(0);
			logger.debug("FGBG app is onActivityCreated:" + activity
					+ " activities:" + activeActivities + " bundle:" + bundle);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			untrackActivity(activity);
			logger.setLogLevel(0);
			logger.debug("FGBG app is onActivityDestroyed:" + activity
					+ " activities:" + activeActivities);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			logger.setLogLevel(0);
			logger.debug("FGBG app is onActivityPaused:" + activity
					+ " activities:" + activeActivities);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			logger.setLogLevel(0);
			logger.debug("FGBG app is onActivityResumed:" + activity
					+ " activities:" + activeActivities);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			logger.setLogLevel(0);
			logger.debug("FGBG app is onActivitySaveInstanceState:" + activity
					+ " activities:" + activeActivities + " bundle:" + bundle);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			trackActivity(activity);
			logger.setLogLevel(0);
			logger.debug("FGBG app is onActivityStarted:" + activity
					+ " activities:" + activeActivities);
			startedActivities++;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			untrackActivity(activity);
			stoppedActivities++;
			// Example: A starts (1 started), B starts (2), A stops (1 stopped), B stops (2), so
			// the counts match and the app is treated as backgrounded. A stop caused by rotation
			// is skipped because the activity starts again right away.
			if (startedActivities == stoppedActivities && !activity.isChangingConfigurations()) {
				logger.setLogLevel(0);
				logger.debug("FGBG app is being backgrounded now:" + activity
						+ " activities:" + activeActivities);
				if(backgroundDetector != null) backgroundDetector.notifyTrim();
			}

		}
	}

	public boolean areCrashesEnabled()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to false when the key has never been written.
		return prefs.getBoolean("are_crashes_enabled", false);
	}

	public void setAppState(int state) {
		this.appState = state;
	}

	public void notifyMediaEvent(String sessionToken, String eventId)
	{
		// Uses the session token and event id to fetch ad addresses through the shared
		// AdUrlLoader.
		getMediaManager().fetchAdUrls(sessionToken, eventId);
	}



}
