/*
 * Base screen that keeps the app's server session tied to whichever activity is in front. On
 * create and on resume it points one static connection adapter at this activity. On resume it
 * checks the stored login preferences and may send the user to phone verification or login.
 * Otherwise it registers the adapter with MessageSender, sets the push alias and asks the session
 * manager to connect. On pause it removes that registration under the same class-name key. The
 * nested adapter adds two things: it shows pending CDA records after login, and it can retry a
 * failed connection once.
 */
package com.ralvovo.dragon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import app.control.AppSession;
import app.control.MessageSender;
import app.push.PushManager;
import com.ralvovo.dragon.innovateCda.model.CdaRecords;
import com.ralvovo.dragon.util.CallerTrace;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.FileUtils;
import util.log.Logger;

public abstract class BaseActivity extends FragmentActivity
{

	/**
	 * Shared by every BaseActivity instance; the first onCreate builds it and later activities
	 * only retarget it, and its weak reference keeps it from holding a finished activity.
	 */
	protected static ActivityConnAdapter connStateAdapter;

	protected String tag = "BASE."+ getClass().getSimpleName();
	protected boolean isResumed = false;
	/**
	 * Subclasses set this to stop onResume from connecting, and it also makes connection errors
	 * report only a background change.
	 */
	protected boolean skipAutoConnect = false;

	/**
	 * Returns true only after it has started another activity and finished this one. During the
	 * product tour it never redirects. A missing "uname" leads to phone verification. A non-empty
	 * "pwd" with "signout" false keeps the user here. Every other case goes to login; for example,
	 * uname "a" with pwd "" opens login.
	 */
	private boolean checkLoginRedirect()
	{
		if (ProductTourManager.isTourActive()) {
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
		String uid = pref.getString("uname", null);
		String activeSession = pref.getString("pwd", null);
		boolean isLogOut = pref.getBoolean("signout", false);
		if (FileUtils.isNullOrEmpty(uid))
		{
			openPhoneVerifyActivity();
			return true;
		}
		if(!FileUtils.isNullOrEmpty(activeSession) && !isLogOut){
			return false;
		}
		openLoginActivity();
		return true;
	}

	private void openLoginActivity()
	{
		Intent intent = new Intent(this, OGLoginActivity.class);
		// CLEAR_TOP reuses an instance already in the back stack and removes the activities above
		// it, so login does not pile onto old screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void openPhoneVerifyActivity()
	{
		Intent intent = new Intent(this, OGPhoneVerifyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Releases media first, then talk; if the first release throws, the second is skipped and the
	 * error is only printed.
	 */
	public void disposeSessions()
	{
		try {
			MessageSender.getInstance().getMediaManager().release();
			MessageSender.getInstance().getTalkManager().release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from "US", reads the network ISO, and for non-CDMA phones replaces it with the SIM
	 * ISO. Text is upper-cased; an empty result falls back to the build's country. If an exception
	 * is thrown partway, the value read so far is returned as is.
	 */
	public String getCountryCode() {
		String countrCode = "US";
		try{
			TelephonyManager cm =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			countrCode = cm.getNetworkCountryIso();

			if(cm.getPhoneType()!= TelephonyManager.PHONE_TYPE_CDMA){
				countrCode = cm.getSimCountryIso();
			}
			if(FileUtils.hasText(countrCode))
				countrCode = countrCode.toUpperCase();
			else
				countrCode = AppBuildType.current.getCountryCode();
		}catch(Exception e){
			e.printStackTrace();
		}

		return countrCode;
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Later activities reuse the adapter, so callbacks registered by earlier screens now reach
		// this one.
		if (connStateAdapter == null) {
			connStateAdapter = new ActivityConnAdapter(this);
		} else {
			connStateAdapter.setActivity(this);
		}
		DragonUiHelper.checkPlayServices(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logger.debug("onDestroy()");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		// The flags must equal CLEAR_TOP exactly, not just contain it; only then are the new
		// extras merged into getIntent() for later reads.
		if (bundle != null && intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP && intent.getExtras() != null) {
			getIntent().putExtras(bundle);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isResumed = false;
		Logger.debug("onPause()");

		if(AppBuildType.current.isPushSupported()) {
			PushManager.getInstance().pause(this);
		}
		// Uses the same key that onResume registers under, so the adapter stops receiving results
		// while this screen is paused.
		MessageSender.getInstance().removeListener(getClass().getName());

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.debug("onResume() isLoggedIn: %s", AppSession.isLoggedIn());

		// Retargets before the redirect check, so any callback that arrives next reaches the
		// activity in front.
		if(connStateAdapter != null)
			connStateAdapter.setActivity(this);

		boolean finish = checkLoginRedirect();
		// checkLoginRedirect has already finished the activity; returning here skips push alias,
		// listener registration and connect.
		if (finish) {
			finish();
			return;
		}

		if(AppBuildType.current.isPushSupported()) {
			PushManager.getInstance().setAlias(this, getClass().getSimpleName());
		}
		// The key is the full class name, so two live instances of one class share a single
		// registration.
		MessageSender.getInstance().addListener(getClass().getName(), connStateAdapter);

		// Connect to server after onResume().
		if(!skipAutoConnect) {
			try {
				OGApplication.getInstance().getSessionManager().viewOnResume(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		PushNoticeHandler.setActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Prefixes the message with the caller name from CallerTrace at depth 3 and this instance's
	 * hash code; logInfo and logWarning build the same line at debug level too.
	 */
	public void logDebug(String msg)
	{
		Logger.debug("["+ CallerTrace.callerMethod(3)+"] "+ hashCode()+" "+msg);
	}

	public void logInfo(String msg) {
		Logger.debug("["+ CallerTrace.callerMethod(3)+"] "+ hashCode()+" "+msg);
	}

	public void logWarning(String msg) {
		Logger.debug("["+ CallerTrace.callerMethod(3)+"] "+ hashCode()+" "+msg);
	}

	private static class ActivityConnAdapter extends ConnStateAdapter
	{

		ActivityConnAdapter(BaseActivity activity)
		{
			super(activity);
		}

		@Override
		public void onLoggedIn() {
			super.onLoggedIn();
			// The weak reference may already be empty, so bac can be null when passed on.
			BaseActivity bac = (BaseActivity) activityRef.get();
			CdaRecords.INSTANCE.showCdaIfPending(bac);
		}

		@Override
		public void onConnectionError(int code) {
			final BaseActivity bac = (BaseActivity) activityRef.get();

			// A screen that skips auto-connect does not handle the error; it only tells the
			// session manager the app is in the background.
			if (bac != null &&bac.skipAutoConnect){
				OGApplication.getInstance().getSessionManager().onForegroundChanged(false);
				return;
			}

			// The retry branch needs push support, a visible progress dialog and no retry already
			// pending.
			if (AppBuildType.current.isPushSupported()
					&& AppSession.progressShowing && !AppSession.pendingLogin)
			{
				// Login and DNS failures are reported; any other failure triggers one reconnect.
				if (code == 1
						|| code == 2
						|| code == 3
						|| code == 4
						|| code == 6
						|| code == 114
				)
				{
					super.onConnectionError(code);
				}
				else
				{
					// Set before posting, so an error during this retry fails the !pendingLogin
					// test and goes to the else branch, which clears the flag and reports it.
					AppSession.pendingLogin = true;
					// With no activity, nothing is posted but pendingLogin stays true.
					if (bac != null) {
						bac.runOnUiThread(() -> {
							try {
								OGApplication.getInstance().getSessionManager().dismissProgress();
								Logger.debug("connect fail, start to reconnect to SLAVE.....");
								OGApplication.getInstance().getSessionManager().connect(bac, true, null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						});
					}
				}
			}
			else
			{
				AppSession.pendingLogin = false;
				super.onConnectionError(code);
			}
		}
	}
}
