package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.ConnectionReceiver;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.OGLoginActivity;
import com.ralvovo.standin.CloudServer;
import com.ralvovo.standin.Frame;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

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
		// the link's timeout (armed again by keep-alive answers) only ends a session that is not signed in
		runTimeout();
		assertTrue(AppSession.isLoggedIn());
		assertEquals(1, server.loggedInCount());
		await("the push token", () -> server.getHome().findLogin(USER).pushToken != null, 5000);

		new ConnectionReceiver().onReceive(main, new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(AppSession.isLoggedIn());
		await("the link closed", () -> server.loggedInCount() == 0, 5000);
		assertTrue(server.getRequestNames().contains("cmd:" + CloudServer.DISCONNECT));

		server.clearRequests();
		OGApplication.getInstance().getSessionManager().viewOnResume(main);
		await("signed in again with the saved credentials", () -> AppSession.isLoggedIn() && server.loggedInCount() == 1, 10000);
		assertEquals("5550100", server.getRequests("AUTH_INFO").get(0).get("USER"));
	}

	@Test
	public void pushesReachTheirHandlersByGroupOverEncryptedFrames() {
		server.setEncryptReplies(true);
		// a push handled before the sign-in's device list finds no gateway, and the list then brings the server's state
		signedIn();
		Home.Account demo = server.getHome().findLogin(USER);
		DeviceManager devices = DeviceManager.getInstance();
		// a command value the app does not know still goes by its group name
		server.pushToAccount(demo, new Frame(0x7f, "ARM_ON").add("OUID", 20001).add("MODE", "1").add("OPU_NAME", "Home"));
		await("armed away", () -> "1".equals(devices.findOpuByUid("20001").getStatusCode()), 5000);
		// frames without a group, or with one no handler knows, are passed over
		server.pushToAccount(demo, new Frame(CloudServer.PUSH_TO_ONE, null));
		server.pushToAccount(demo, new Frame(CloudServer.PUSH_TO_ONE, "NO_SUCH_GROUP").add("OUID", 20001));
		server.setArm(20001, Home.STAY, "keypad");
		await("armed stay", () -> "2".equals(devices.findOpuByUid("20001").getStatusCode()), 5000);
		assertTrue(AppSession.isLoggedIn());
		assertTrue(server.getFaults().isEmpty());
	}

	@Test
	public void kickOutEndsTheSessionAndShowsTheLoginWithTheReason() {
		signIn();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // the screens the main screen opened on its own
		server.kickOut(server.getHome().findLogin(USER));
		OGLoginActivity login = follow(OGLoginActivity.class, 5000);
		assertFalse(AppSession.isLoggedIn());
		assertFalse(login.getIntent().hasExtra("GotKickOut"));
		assertEquals(login.getString(R.string.loginerr_kickout), shownMessage());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("signout", false));
	}

	@Test
	public void aDroppedLinkReturnsToTheLogin() {
		signIn();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // the screens the main screen opened on its own
		server.getLinks().get(0).close();
		OGLoginActivity login = follow(OGLoginActivity.class, 5000);
		assertNotNull(dialogSaying(login.getString(R.string.connecterr_unknown), 2000));
		assertFalse(AppSession.isLoggedIn());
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
			await("the CONNECT_ACK timeout armed", () -> get(timer(), MessageSender.getInstance()) != null, 5000);
			runTimeout();
			follow(OGLoginActivity.class, 5000);
			assertNotNull(dialogSaying(login.getString(R.string.connecterr_sockettimeout), 2000));
			assertFalse(AppSession.isLoggedIn());
			app.close();
		}
	}

	@Test
	public void aSessionWithoutCredentialsKeepsTheSavedSignIn() {
		OGFamilyAppActivity main = signIn();
		MessageSender.getInstance().tearDownConnection();
		await("the link closed", () -> server.getLinks().isEmpty(), 5000);
		try {
			// the phone verification and the password reset open one
			OGApplication.getInstance().getSessionManager().startSession(main);
			await("the session without credentials", () -> !server.getLinks().isEmpty(), 5000);
			assertEquals(USER, PreferenceManager.getDefaultSharedPreferences(main).getString("uname", null));
			assertEquals(PASSWORD, PreferenceManager.getDefaultSharedPreferences(main).getString("pwd", null));
		} finally {
			AppSession.reconnectFlag = false;
			MessageSender.getInstance().tearDownConnection();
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
			follow(OGLoginActivity.class, 5000);
			assertNotNull(dialogSaying(login.getString(R.string.connecterr_unknownservice), 2000));
			assertTrue(server.getRequests().isEmpty());
			assertFalse(AppSession.isLoggedIn());
		} finally {
			AppSession.lastTimestamp = trail;
		}
	}

	private static Field timer() {
		try {
			Field timer = MessageSender.class.getDeclaredField("timer");
			timer.setAccessible(true);
			return timer;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** The link's 30 s timeout task, run now rather than waited for. */
	private static void runTimeout() throws Exception {
		Constructor<?> task = Class.forName(MessageSender.class.getName() + "$DisconnectTimeoutTask").getDeclaredConstructor(MessageSender.class);
		task.setAccessible(true);
		((TimerTask) task.newInstance(MessageSender.getInstance())).run();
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

	@Test
	public void signUpByPhoneThenPasswordResetThenSignIn() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		PhoneVerificationManager verify = PhoneVerificationManager.getInstance();
		verify.setCallback(new StatusCallback() {
			public void onConnectionResult(int count) { heard.add("count " + count); }
			public void onChangePasswordAck(String message) { heard.add("changed " + message); }
			public void onAccessCodeAck(String error) { heard.add("code " + error); }
			public void onForgotPasswordAck(String result) { heard.add("reset " + result); }
			public void onSetPassword(boolean enabled) { heard.add("set password"); }
			public void onVerified() { heard.add("verified"); }
			public void onAuthorization(boolean flag) { heard.add("authorized"); }
			public void onErrorCode(int index) { heard.add("error " + index); }
		});
		try {
			// OGPhoneVerifyActivity: a session without credentials, then NEW_USER, the code, the password
			OGApplication.getInstance().getSessionManager().startSession(RuntimeEnvironment.getApplication());
			await("the session without credentials", () -> heard.contains("count 0"), 10000);
			assertTrue(verify.sendNewUser("5550142", "en_US"));
			await("authorized", () -> heard.contains("authorized"), 5000);
			String code = server.getHome().verifications.get(0).code;
			verify.authenticateAccessCode("0000".equals(code) ? "9999" : "0000");
			await("a wrong code refused", () -> heard.contains("error 301"), 5000);
			verify.authenticateAccessCode(code);
			await("asked for the password", () -> heard.contains("set password"), 5000);
			verify.sendPassword("fresh-pass1", "", "New", "User");
			await("signed up", () -> heard.contains("error 300"), 5000);
			assertEquals("fresh-pass1", server.getHome().findLogin("5550142").password);

			// ForgotPasswordActivity: FORGOT_PASSWORD, the code, the new password
			verify.requestForgotPassword("1", "5550142");
			await("the reset code sent", () -> heard.contains("reset 200"), 5000);
			verify.sendAccessCode(server.getHome().verifications.get(0).code, "1", "5550142");
			await("the reset code taken", () -> heard.contains("code 200"), 5000);
			verify.sendChangePassword("fresh-pass2", "1", "5550142");
			await("the password changed", () -> heard.contains("changed 200"), 5000);
		} finally {
			AppSession.reconnectFlag = false;
			verify.setCallback((StatusCallback) null);
			MessageSender.getInstance().tearDownConnection();
		}
		OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class).setup().get();
		typeAndSignIn(login, "5550142", "fresh-pass2");
		follow(OGFamilyAppActivity.class, 15000);
	}
}
