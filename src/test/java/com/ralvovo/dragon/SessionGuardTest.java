package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.control.AppSession;

/** Every screen's session guard: signed-out redirects, connect on resume, background, disconnect codes. */
@RunWith(RobolectricTestRunner.class)
public class SessionGuardTest extends CloudTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void signedOutUserIsSentToVerificationOrLoginAndASavedOneConnects() {
		Activity about = bringUp(OGAboutActivity.class, null);
		assertEquals(OGPhoneVerifyActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(about.isFinishing());

		prefs().edit().putString("uname", USER).commit();
		bringUp(OGAboutActivity.class, null);
		assertEquals(OGLoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		prefs().edit().putString("pwd", PASSWORD).putBoolean("signout", true).commit();
		bringUp(OGAboutActivity.class, null);
		assertEquals(OGLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(server.getRequests().isEmpty());

		// saved and not signed out: the screen stays and connects on resume
		prefs().edit().putBoolean("signout", false).commit();
		about = bringUp(OGAboutActivity.class, null);
		assertFalse(about.isFinishing());
		await("sign-in from the saved account", AppSession::isLoggedIn, 15000);
		assertTrue(server.getRequestNames().contains("AUTH_INFO"));
		assertEquals(String.valueOf(10001), OGApplication.getInstance().getSessionManager().currentUsername);
	}

	@Test
	public void goingToBackgroundDisconnectsAndResumingConnectsAgain() {
		OGFamilyAppActivity main = signIn();
		await("logged in", () -> server.loggedInCount() == 1, 5000);
		// the UI is hidden: the memory-trim callback puts the session in the background
		RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		await("the link closed", () -> server.loggedInCount() == 0, 5000);
		assertFalse(AppSession.isLoggedIn());
		server.clearRequests();
		bringUp(OGFamilyAppActivity.class, null);
		await("signed in again", () -> server.loggedInCount() == 1 && AppSession.isLoggedIn(), 15000);
		assertTrue(server.getRequestNames().contains("AUTH_INFO"));
		// the screen going off does the same
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		await("the link closed on screen off", () -> server.loggedInCount() == 0, 5000);
	}

	@Test
	public void kickOutSendsToLoginWithItsMessageAndSignsOut() {
		signIn();
		follow(OGNewReleaseIntro.class, 5000);
		await("logged in", () -> server.loggedInCount() == 1, 5000);
		server.kickOut(server.getHome().account(10001));
		OGLoginActivity login = follow(OGLoginActivity.class, 5000);
		assertNotNull(MainScreenTest.dialogSaying(login.getString(R.string.loginerr_kickout)));
		assertTrue(prefs().getBoolean("signout", false));
		assertFalse(AppSession.isLoggedIn());
	}

	/** ConnStateAdapter: each disconnect code becomes its message on the login screen. */
	@Test
	public void disconnectCodesBecomeTheirMessages() {
		prefs().edit().putString("uname", USER).putString("pwd", PASSWORD).commit();
		Activity screen = bringUp(OGAboutActivity.class, null);
		await("the screen's own link", AppSession::isLoggedIn, 15000);
		ConnStateAdapter adapter = new ConnStateAdapter(screen);
		// 4 closes the screen's link, whose own end may be reported beside it: it comes last
		int[][] codes = { { 102, R.string.connecterr_connect }, { 108, R.string.connecterr_sockettimeout },
				{ 112, R.string.connecterr_nokeepalive }, { 113, R.string.connecterr_sslhandshakefail },
				{ 77, R.string.connecterr_unknown }, { 4, R.string.loginerr_device_id_not_match } };
		for (int[] code : codes) {
			adapter.onConnectionError(code[0]);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue("code " + code[0], started(login -> OGLoginActivity.class.getName().equals(login.getComponent().getClassName())
					&& !login.getBooleanExtra("AutoSignIn", true) && screen.getString(code[1]).equals(login.getStringExtra("PopupErrorMsg"))));
		}
		adapter.onConnectionError(1);
		assertTrue(started(login -> login.getBooleanExtra("PopupCannotSignIn", false)));
		adapter.onConnectionError(2);
		assertTrue(started(login -> login.getBooleanExtra("PopupVerNotSupport", false)));
		adapter.onConnectionError(21);
		assertTrue(started(login -> login.getBooleanExtra("GotKickOut", false)));
	}

	/** Whether one of the screens started since the last look is this one. */
	private static boolean started(java.util.function.Predicate<Intent> screen) {
		boolean found = false;
		for (Intent next; (next = nextStarted()) != null; )
			found |= screen.test(next);
		return found;
	}
}
