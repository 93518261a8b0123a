/*
 * Turns server connection results into UI actions for the activity it currently points at. The
 * activity is held weakly and can be swapped with setActivity. A successful login resets session
 * fields and dismisses progress. Outside the product tour it also sends the push token and
 * requests the upgradable device list. It may schedule a non-Wi-Fi notice. A connection error is
 * mapped to a string resource and then handled by code: a dedicated dialog, a redirect to login,
 * or a toast on the login screen.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.control.AppSession;
import app.control.MessageSender;
import app.control.DeviceCommandSender;
import app.control.ResultListener;
import com.ralvovo.dragon.conference.ConfAudioHandler;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.wwalarmdragon.R;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for server connection results. onLoggedIn is logged as connected, and onConnectionError is
 * logged as disconnected with a code. A code is turned into a message, a dialog or a redirect to
 * login.
 */
public class ConnStateAdapter implements ResultListener
{
	private static final String TAG = "d4";

	/**
	 * Weak so the adapter, which BaseActivity keeps in a static field, does not keep a finished
	 * activity in memory.
	 */
	protected WeakReference<Activity> activityRef;

	public ConnStateAdapter(Activity activity) {
		this.activityRef = new WeakReference(activity);
	}

	/**
	 * Returns null when the activity is gone, so the messages passed on later can be null.
	 */
	private String getStringRes(int resId) {
		String res = null;
		Activity activity = activityRef.get();
		if(activity != null) {
			res = activity.getString(resId);
		}
		return res;
	}

	/**
	 * Each call starts its own Timer thread. refreshView runs on that thread after 2.5 seconds,
	 * and cancel in finally stops the thread after one run.
	 */
	private void scheduleNetworkNotice() {
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					PushNoticeHandler.getInstance().refreshView();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					t.cancel();
				}
			}
		}, 2500);
	}

	/**
	 * Only dismisses the session manager's progress on the UI thread; does nothing if the activity
	 * has been collected.
	 */
	private void cancelReconnect() {
		final Activity activity = activityRef.get();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				try {
					OGApplication.getInstance().getSessionManager().dismissProgress();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
		}
	}

	public void setActivity(Activity activity)
	{
		// Clears the old reference before replacing it, so nothing can reach the previous activity
		// through this adapter.
		activityRef.clear();
		activityRef = new WeakReference(activity);
	}

	private void notifyNonWifi()
	{
		Activity activity = activityRef.get();
		if(activity != null) {
			// The preference defaults to true, so the notice is on until the user turns it off.
			boolean showNotice = PreferenceManager.getDefaultSharedPreferences(activity)
					.getBoolean("preferences_non_wifi_network_notification", true);

			if(MathUtils.isNonWifiNetwork(activity) && showNotice) {
				scheduleNetworkNotice();
			}
		}
	}

	@Override
	public void onLoggedIn()
	{
		Activity activity = activityRef.get();
		Log.i(TAG, "ConnStateAdapter::onConnected() "+ (activity != null? activity : ""));

		// If the app went to the background during connect, it reports that. The rest of the login
		// handling still runs.
		if(!AppSession
				.isVisible()) {
			Log.e(TAG, "FGBG app already went into BG while connecting to server; so we need to disconnect from server now");
			OGApplication.getInstance().getSessionManager().onForegroundChanged(false);
		}
		AppSession.signInFromPhoneVerify = false;
		// Resets the selected device id to "0" after every login.
		AppSession.currentDeviceId = "0";
		cancelReconnect();
		// During the product tour, the push token and upgrade query are skipped, but the non-Wi-Fi
		// check still runs.
		if (!ProductTourManager.isTourActive()) {
			if (activity != null) {
				OGApplication.getInstance().getSessionManager().sendPushToken(activity);
			}
			DeviceCommandSender.getInstance().getUpgradableIpdList();
		}
		notifyNonWifi();
	}

	@Override
	public void onConnectionError(int code)
	{
		final Activity activity = activityRef.get();

		// Writes the code and activity name to standard output rather than to the Android log.
		PrintStream out = System.out;
		StringBuilder builder = (new StringBuilder()).append("ConnStateAdapter::onDisconnected() ").append(code).append(" m_act=");
		String activityName = activity != null ? activity.getLocalClassName() : "";
		out.println(builder.append(activityName).toString());

		// Codes 0 and any code with no case keep this unknown-error text. For example, code 115
		// keeps it and is then redirected to login with it.
		String msg = getStringRes(R.string.connecterr_unknown);
		switch (code)
		{
		case 0:
			break;

		case 1:
			msg = getStringRes(R.string.loginerr_authfail);
			break;

		case 2:
			msg = getStringRes(R.string.loginerr_vernotsupported);
			break;

		case 3:
			msg = getStringRes(R.string.loginerr_unavail);
			break;

		case 4:
			msg = getStringRes(R.string.loginerr_device_id_not_match);
			break;

		case 6:
			msg = getStringRes(R.string.loginerr_license_err);
			break;

		case 21:
			msg = getStringRes(R.string.loginerr_kickout);
			break;

		case 101:
			msg = getStringRes(R.string.connecterr_bind);
			break;

		case 102:
			msg = getStringRes(R.string.connecterr_connect);
			break;

		case 103:
			msg = getStringRes(R.string.connecterr_mailformedurl);
			break;

		case 104:
			msg = getStringRes(R.string.connecterr_noroutetohost);
			break;

		case 105:
			msg = getStringRes(R.string.connecterr_portunreachable);
			break;

		case 106:
			msg = getStringRes(R.string.connecterr_protocol);
			break;

		case 107:
			msg = getStringRes(R.string.connecterr_socket);
			break;

		case 108:
			msg = getStringRes(R.string.connecterr_sockettimeout);
			break;

		case 109:
			msg = getStringRes(R.string.connecterr_unknownhost);
			break;

		case 110:
			msg = getStringRes(R.string.connecterr_unknownservice);
			break;

		case 111:
			msg = getStringRes(R.string.connecterr_urisyntax);
			break;

		case 112:
			msg = getStringRes(R.string.connecterr_nokeepalive);
			break;

		case 113:
			msg = getStringRes(R.string.connecterr_sslhandshakefail);
			break;

		case 114:
			msg = getStringRes(R.string.connecterr_dnsresolvetimeout);
			break;

		default:
		}

		String strActivity = "";
		AppSession.signInFromPhoneVerify = false;
		cancelReconnect();
		strActivity = (activity != null) ? activity.getClass().getSimpleName() : "";

		// Codes 4, 1, 2 and 21 disconnect and show their own screen. Any other non-zero code
		// redirects to login with the message and does not call tearDownConnection. Code 0 disconnects
		// first.
		if(code == 4) {
			MessageSender.getInstance().tearDownConnection();
			if(activity != null) {
				DragonUiHelper.showDeviceIdMismatchOnUiThread(activity);
			}
		} else if(code == 1) {
			MessageSender.getInstance().tearDownConnection();
			if(activity != null) {
				DragonUiHelper.showAuthFailedOnUiThread(activity);
			}
		} else if(code == 2) {
			MessageSender.getInstance().tearDownConnection();
			if(activity != null) {
				DragonUiHelper.handleSessionExpired(activity);
			}
		} else if(code == 21) {
			MessageSender.getInstance().tearDownConnection();
			if(activity != null) {
				DragonUiHelper.redirectToLoginKickedOut(activity, true);
			}
		} else if(code != 0) {
			try {
				// strActivity only matches when the activity is non-null. Before redirecting, this
				// branch stops conference audio and quits a connecting or active meeting, if a
				// NettouchManager exists.
				if(strActivity.equalsIgnoreCase("OGLoginActivity")) {
					try {
						if (NettouchManager.hasInstance()){
							NettouchManager mgr = NettouchManager.getInstance();
							if(mgr.isAudioOn())
								ConfAudioHandler.getInstance().stop();
							if(mgr.isConnecting() || mgr.isMeetingOn()){
								mgr.quitMeeting();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					DragonUiHelper.redirectToLogin(activity, msg);
				} else if(activity != null) {
					DragonUiHelper.redirectToLogin(activity, msg);
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
		} else {
			try {
				MessageSender.getInstance().tearDownConnection();

				// For code 0 the connection is always torn down, but no message is shown while the
				// app is not visible.
				if (!AppSession.isVisible()) return;

				// On the login screen a toast is enough; other screens are sent to login carrying
				// the message.
				if(strActivity.equalsIgnoreCase("OGLoginActivity")) {
					showLoginError(msg);
				} else {
					if(activity != null) {
						DragonUiHelper.redirectToLogin(activity, msg);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showLoginError(String msg) {
		final Activity activity = activityRef.get();
		// Does nothing once the activity is gone; msg can be null here when the resource lookup
		// found no activity.
		final Context ctx = activity;
		if(ctx != null) {
			activity.runOnUiThread(() -> {
				try {
					DragonUiHelper.showCustomToast(ctx, msg, false);
				} catch(Throwable e) {
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * These four result callbacks are accepted and ignored.
	 */
	@Override
	public void onKeepAliveRoundTrip(long value)
	{}

	@Override
	public void onMediaLinkChanged(String name, int value)
	{}

	@Override
	public void onNamedPair(String key, String value)
	{}

	@Override
	public void onMediaError(String name, String value)
	{}
}
