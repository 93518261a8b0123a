package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.ConnectionReceiver;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.OGLoginActivity;
import com.ralvovo.standin.CloudServer;
import com.ralvovo.wwalarmdragon.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimerTask;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud session from the login screen: keep-alive, background and foreground, kick-out, timeouts, the trial. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends CloudTest {

	@Test
	public void keepAliveThenBackgroundTearsDownAndForegroundSignsInAgain() throws Exception {
		OGFamilyAppActivity main = signIn();
		await("a keep-alive", () -> server.getRequestNames().contains("cmd:" + CloudServer.KEEP_ALIVE), 5000);
		assertTrue(AppSession.isLoggedIn());
		assertEquals(1, server.loggedInCount());

		new ConnectionReceiver().onReceive(main, new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(AppSession.isLoggedIn());
		await("the link closed", () -> server.loggedInCount() == 0, 5000);
		assertTrue(server.getRequestNames().contains("cmd:" + CloudServer.DISCONNECT));

		server.clearRequests();
		OGApplication.getInstance().getSessionManager().viewOnResume2(main);
		await("signed in again with the saved credentials", () -> AppSession.isLoggedIn() && server.loggedInCount() == 1, 10000);
		assertEquals("5550100", server.getRequests("AUTH_INFO").get(0).get("USER"));
	}

	@Test
	public void kickOutEndsTheSessionAndShowsTheLoginWithTheReason() {
		signIn();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // the screens the main screen opened on its own
		server.kickOut(server.getHome().findLogin(USER));
		OGLoginActivity login = follow(OGLoginActivity.class, 5000);
		assertFalse(AppSession.isLoggedIn());
		assertTrue(login.getIntent().getBooleanExtra("GotKickOut", false));
		assertEquals(login.getString(R.string.loginerr_kickout), shownMessage());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("signout", false));
	}

	@Test
	public void noConnectAckTimesOutWithCode108() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("c4miserver", "127.0.0.1:" + silent.getLocalPort()).putString("c4missl", "1").commit();
			OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class).setup().get();
			typeAndSignIn(login, USER, PASSWORD);
			Socket app = silent.accept();
			app.getInputStream().read(new byte[20]); // the CONNECT arrives and is never answered
			MessageSender sender = MessageSender.getInstance();
			Field timer = MessageSender.class.getDeclaredField("timer");
			timer.setAccessible(true);
			await("the CONNECT_ACK timeout armed", () -> get(timer, sender) != null, 5000);
			// the 30 s timer's task, run now rather than waited for
			Constructor<?> task = Class.forName(MessageSender.class.getName() + "$DisconnectTimeoutTask").getDeclaredConstructor(MessageSender.class);
			task.setAccessible(true);
			((TimerTask) task.newInstance(sender)).run();
			OGLoginActivity again = follow(OGLoginActivity.class, 5000);
			assertEquals(login.getString(R.string.connecterr_sockettimeout), again.getIntent().getStringExtra("PopupErrorMsg"));
			assertFalse(AppSession.isLoggedIn());
			app.close();
		}
	}

	@Test
	public void anExpiredTrialRefusesToConnect() {
		long trail = AppSession.lastTimestamp;
		// what OGApplication takes from a releng "trail" that has passed
		AppSession.lastTimestamp = System.currentTimeMillis() - 60_000;
		try {
			OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class).setup().get();
			typeAndSignIn(login, USER, PASSWORD);
			OGLoginActivity again = follow(OGLoginActivity.class, 5000);
			assertEquals(login.getString(R.string.connecterr_unknownservice), again.getIntent().getStringExtra("PopupErrorMsg"));
			assertTrue(server.getRequests().isEmpty());
			assertFalse(AppSession.isLoggedIn());
		} finally {
			AppSession.lastTimestamp = trail;
		}
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static String shownMessage() {
		await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
