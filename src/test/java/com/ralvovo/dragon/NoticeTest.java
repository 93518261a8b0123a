package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvovo.dragon.notice.MessageFactory;
import com.ralvovo.dragon.wear.state.WearableCore;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.push.PushMessagingService;

/**
 * What the cloud server pushes: in-app notices while the app is in front (PushNoticeHandler), and push messages
 * through the push provider to phone notifications while it is not (PushManager, WearableCore); taps and dismissal.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends CloudTest {

	private ActivityController<OGLoginActivity> login;
	private ActivityController<OGFamilyAppActivity> main;

	@Before
	public void joinThePushProvider() throws Exception {
		// a new process: no screens or notifier left from an earlier test
		for (String[] f : new String[][] { { "com.ralvovo.dragon.OGApplication", "activeActivities" } })
			((java.util.List<?>) field(f[0], f[1]).get(null)).clear();
		field("com.ralvovo.dragon.wear.state.WearableCore", "instance").set(null, null);
		server.setPushProvider((token, data) -> FirebaseMessaging.deliver(RuntimeEnvironment.getApplication(), token, data));
	}

	private static java.lang.reflect.Field field(String cls, String name) throws Exception {
		java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in and waits for the main screen to take pushes (the first-start intro goes by). */
	private OGFamilyAppActivity inFront() {
		OGFamilyAppActivity home = signIn();
		follow(OGNewReleaseIntro.class, 5000);
		await("the gateway", () -> StartAndSignInTest.findText(home.getWindow().getDecorView(), "Home"), 15000);
		PushNoticeHandler.setActivity(home);
		return home;
	}

	@Test
	public void doorOpeningShowsANoticeWithItsToneAndViewOpensTheCameras() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("audio_on", true).commit();
		OGFamilyAppActivity home = inFront();
		server.trigger(40001, "DOORSTATE", "1");
		String seen = home.getString(R.string.user_event_msg, home.getString(R.string.opening_detected), "Front Door", "Home", "");
		await("the event notice", () -> dialogStarting(seen.substring(0, seen.length() - 1)) != null, 5000);
		assertTrue(shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// the door's rule switched the plug on: that notice follows
		await("the rule's switch notice", () -> MainScreenTest.dialogSaying(home.getString(R.string.switch_on, "Lamp Plug")) != null, 5000);
		// no phone notification while the app shows it
		assertTrue(notifications().isEmpty());
		MainScreenTest.press(dialogStarting(seen.substring(0, seen.length() - 1)), android.content.DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(1, view.getIntExtra("EVENT_NOTICE", 0));
		bringUp(OGFamilyAppActivity.class, view);
		started(com.ralvovo.dragon.media.OGFlipMultiVideoActivity.class, 5000);
	}

	@Test
	public void armingAtTheKeypadShowsWhoArmedIt() {
		OGFamilyAppActivity home = inFront();
		server.setArm(20001, "1", "Keypad");
		await("the arm notice", () -> MainScreenTest.dialogSaying(home.getString(R.string.system_is_arm_by, "Home", "Keypad")) != null, 5000);
		server.setArm(20001, "0", "");
		await("the disarm notice", () -> MainScreenTest.dialogSaying(home.getString(R.string.system_is_disarm, "Home")) != null, 5000);
	}

	private static android.app.AlertDialog dialogStarting(String start) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && d.isShowing() && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).startsWith(start))
				return (android.app.AlertDialog) d;
		return null;
	}

	/** Signs in through the login screen, then the user leaves the app (its screens stop). */
	private void signInAndLeave() {
		login = Robolectric.buildActivity(OGLoginActivity.class).setup();
		typeAndSignIn(login.get(), USER, PASSWORD);
		Intent[] next = new Intent[1];
		await("the main screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000);
		main = Robolectric.buildActivity(OGFamilyAppActivity.class, next[0]).setup();
		await("the push token at the server", () -> server.getHome().account(10001).pushToken != null, 5000);
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.getHome().account(10001).pushToken);
		main.pause().stop();
		login.pause().stop();
		await("the app in the background", () -> server.loggedInCount() == 0, 5000);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Runs the push service for each message the provider delivered, as Android starts it. */
	private static void receivePushes() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (PushMessagingService.class.getName().equals(started.getComponent().getClassName()))
				Robolectric.buildService(PushMessagingService.class, started).create().startCommand(0, 1);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Notification awaitNotification() {
		await("a phone notification", () -> {
			receivePushes();
			return !notifications().isEmpty();
		}, 5000);
		return notifications().get(0);
	}

	@Test
	public void eventWhileAwayIsNotifiedAndItsTapOpensTheCameras() {
		signInAndLeave();
		server.getHome().rules.clear();
		server.trigger(40001, "DOORSTATE", "1");
		Notification n = awaitNotification();
		String text = shadowOf(n).getContentText().toString();
		assertTrue(text, text.contains("Front Door") && text.contains("Home"));
		// the tap opens the main screen, which signs in again and opens the event's cameras
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(OGFamilyAppActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("EVENT_NOTICE", tap.getStringExtra("IDENTIFIER"));
		OGFamilyAppActivity home = bringUp(OGFamilyAppActivity.class, tap);
		assertTrue(notifications().isEmpty());
		started(com.ralvovo.dragon.media.OGFlipMultiVideoActivity.class, 15000);
		// back from the cameras the main screen stays: they do not open again
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertFalse(String.valueOf(next.getComponent()), String.valueOf(next.getComponent()).contains("OGFlipMultiVideoActivity"));
	}

	@Test
	public void ignoreOnAnEventNotificationDismissesIt() {
		signInAndLeave();
		server.trigger(40002, "PIRSTATE", "1");
		Notification n = awaitNotification();
		assertEquals(2, n.actions.length);
		PendingIntent ignore = n.actions[0].actionIntent;
		Intent dismiss = shadowOf(ignore).getSavedIntent();
		assertTrue(shadowOf(ignore).isBroadcastIntent());
		new NotificationReceiver().onReceive(app(), dismiss);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void armingAtTheKeypadIsNotifiedWithWhoDidIt() {
		signInAndLeave();
		server.setArm(20001, "2", "Keypad");
		Notification n = awaitNotification();
		assertEquals(app().getString(R.string.stay_in_mode_by, "Home", "Keypad"), shadowOf(n).getContentText().toString());
		assertEquals(0, n.actions == null ? 0 : n.actions.length);
	}

	@Test
	public void aMessageForAnOldTokenIsNotDelivered() {
		signInAndLeave();
		String old = server.getHome().account(10001).pushToken;
		app.push.PushManager.getInstance().unregister(app());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(old.equals(FirebaseMessaging.getInstance().getToken().getResult()));
		server.trigger(40001, "DOORSTATE", "1");
		receivePushes();
		assertTrue(notifications().isEmpty());
	}

	/** MessageFactory: the text of each kind of push. */
	@Test
	public void pushTextsFollowTheirIdentifier() {
		Context c = app();
		assertEquals(c.getString(R.string.system_is_arm, "Home"), text("ARM_ON", "OPU_NAME", "Home", "BY", "HOME8_RULE"));
		assertEquals(c.getString(R.string.stay_in_mode, "Home"), text("ARM_ON", "OPU_NAME", "Home", "MODE", "2"));
		assertEquals(c.getString(R.string.system_is_disarm_by, "Home", "Ann"), text("ARM_OFF_BY", "OPU_NAME", "Home", "BY", "Ann"));
		assertEquals(c.getString(R.string.notice_device_is_left_open, "Door", "Home", "10:00"),
				text("EVENT_NOTICE", "VALUENAME", "UNCLOSED", "SENSOR_NAME", "Door", "OPU_NAME", "Home", "EVENT_TIME", "10:00"));
		Bundle brk = bundle("BREAK_NOTICE", "SENSOR_NAME", "Door", "OPU_NAME", "Home", "EVENT_TIME", "10:00");
		MessageFactory.getInstance().getNotificationText(c, brk);
		assertEquals("EVENT_NOTICE", brk.getString("IDENTIFIER"));
		assertEquals("", text(null));
	}

	private static Bundle bundle(String identifier, String... pairs) {
		Bundle b = new Bundle();
		if (identifier != null)
			b.putString("IDENTIFIER", identifier);
		for (int i = 0; i < pairs.length; i += 2)
			b.putString(pairs[i], pairs[i + 1]);
		return b;
	}

	private static String text(String identifier, String... pairs) {
		return MessageFactory.getInstance().getNotificationText(app(), bundle(identifier, pairs));
	}

	/** MessageFactory: a JPush payload's value that holds '=' is kept whole. */
	@Test
	public void aJpushValueWithAnEqualsSignIsKeptWhole() {
		Bundle b = new Bundle();
		b.putString("cn.jpush.android.MESSAGE", "IDENTIFIER=PUSH_NOTICE|MESSAGE=Tip: 1 + 1 = 2");
		assertEquals("Tip: 1 + 1 = 2", MessageFactory.getInstance().getNotificationText(app(), b));
	}
}
