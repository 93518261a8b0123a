package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.OGDeviceModifyOpuActivity;
import com.ralvovo.dragon.notification.OGAlertOnMobileSettingsActivity;
import com.ralvovo.dragon.notification.OGEventAlertToneActivity;
import com.ralvovo.dragon.notification.OGNotificationActivity;
import com.ralvovo.dragon.notification.OGNotificationSettingsActivity;
import com.ralvovo.dragon.notification.OGRepeatTimesSettingsActivity;
import com.ralvovo.dragon.ui.OpuSelectionDialogFragment;
import com.ralvovo.model.DrawerItem;
import com.ralvovo.standin.Home;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's other jobs: about and web pages, monitoring link, firmware update, notification settings, hotlines. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends CloudTest {

	private OGFamilyAppActivity home() {
		OGFamilyAppActivity main = signIn();
		await("the gateway on the pager", () -> StartAndSignInTest.findText(main.getWindow().getDecorView(), "Home"), 15000);
		follow(OGNewReleaseIntro.class, 5000);
		return main;
	}

	/** Picks the drawer's item of this type and returns the screen it opens. */
	private static <T extends android.app.Activity> T drawerItem(OGFamilyAppActivity main, int type, Class<T> screen) {
		ListView list = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DrawerItem) list.getAdapter().getItem(i)).type == type)
				list.performItemClick(null, i, i);
		return screen == null ? null : follow(screen, 5000);
	}

	/** What the web address serves, as a browser would show it (an error status throws). */
	private static String fetch(String url) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent startedAction(String action) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (action.equals(i.getAction()))
				return i;
		throw new AssertionError("no " + action);
	}

	@Test
	public void aboutShowsTheVersionAndOpensItsPages() throws Exception {
		home();
		// the release notes came with the first start only
		OGFamilyAppActivity main = bringUp(OGFamilyAppActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		OGAboutActivity about = drawerItem(main, 8, OGAboutActivity.class);
		assertEquals(about.getString(R.string.version) + " " + RelengProperties.getInstance().getFullVersion(),
				((TextView) about.findViewById(R.id.currentVersion)).getText().toString());
		about.findViewById(R.id.terms_condition).performClick();
		WebView terms = follow(OGWebViewActivity.class, 3000).findViewById(R.id.webView);
		assertTrue(shadowOf(terms).getLastLoadedUrl(), shadowOf(terms).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/terms4app"));
		about.findViewById(R.id.open_source_soft).performClick();
		WebView sources = follow(OGWebViewActivity.class, 3000).findViewById(R.id.webView);
		assertTrue(shadowOf(sources).getLastLoadData().data.contains("http://ffmpeg.org/"));
		about.findViewById(R.id.contact_us_btn).performClick();
		WebView contact = follow(OGWebViewActivity.class, 3000).findViewById(R.id.webView);
		assertTrue(fetch(shadowOf(contact).getLastLoadedUrl()).contains("contact</h1>Demo User"));
		about.findViewById(R.id.new_release_introduction).performClick();
		OGNewReleaseIntro intro = follow(OGNewReleaseIntro.class, 3000);
		intro.findViewById(R.id.cda_cancel).performClick();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void monitoringSubscriptionOpensTheStorePageOfTheGateway() throws Exception {
		OGFamilyAppActivity main = home();
		drawerItem(main, 18, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choose = (AlertDialog) ((OpuSelectionDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		press(choose, DialogInterface.BUTTON_POSITIVE);
		// the store's page of the gateway (its serial in bvn7) for this session (its token)
		String page = fetch(startedAction(Intent.ACTION_VIEW).getDataString());
		assertTrue(page, page.contains("Home 001A2B3C4D5E type 30"));
		assertFalse(choose.isShowing());
	}

	@Test
	public void firmwareUpdateUpgradesTheListedCameras() {
		OGFamilyAppActivity main = home();
		// after sign-in the app asks for the upgradable devices and offers the upgrade
		await("the upgrade offer", () -> MainScreenTest.dialogTitled(main.getString(R.string.upgrade_prompt_title)) != null, 5000);
		String offer = shadowOf(MainScreenTest.dialogTitled(main.getString(R.string.upgrade_prompt_title))).getMessage().toString();
		assertTrue(offer, offer.contains("Home: Living Room\n") && offer.contains("Home: Front Porch\n"));
		OGDeviceUpdateActivity update = drawerItem(main, 13, OGDeviceUpdateActivity.class);
		ListView list = update.findViewById(R.id.list_devices);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(shown(update.findViewById(R.id.update_layout)));
		update.findViewById(R.id.btn_update).performClick();
		press(dialogSaying(update.getString(R.string.device_update_ask), 3000), DialogInterface.BUTTON_POSITIVE);
		AlertDialog background = dialogSaying(update.getString(R.string.upgrade_background), 3000);
		await("the cameras upgraded", () -> server.getHome().gateway(20001).cameras.stream()
				.allMatch(c -> "latest".equals(c.setting("FIRMWARE", "VERSION", ""))), 5000);
		dialogSaying(update.getString(R.string.upgrade_success_content), 5000);
		press(background, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(OGFamilyAppActivity.class, 3000).getFlags());
	}

	/** A camera off line is left behind: the report names it and the update list keeps only it. */
	@Test
	public void firmwareUpdateNamesTheDevicesLeftBehind() {
		server.setOnline(30002, false);
		OGDeviceUpdateActivity update = drawerItem(home(), 13, OGDeviceUpdateActivity.class);
		await("the upgradable cameras", () -> ((ListView) update.findViewById(R.id.list_devices)).getAdapter().getCount() == 2, 5000);
		update.findViewById(R.id.btn_update).performClick();
		press(dialogSaying(update.getString(R.string.device_update_ask), 3000), DialogInterface.BUTTON_POSITIVE);
		await("the incomplete notice", () -> MainScreenTest.dialogTitled(update.getString(R.string.upgrade_incomplete_title)) != null, 5000);
		assertEquals(update.getString(R.string.upgrade_fllow_devices_incomplete, "Home: Front Porch\n"),
				shadowOf(MainScreenTest.dialogTitled(update.getString(R.string.upgrade_incomplete_title))).getMessage().toString());
		assertEquals(1, ((ListView) update.findViewById(R.id.list_devices)).getAdapter().getCount());
		assertEquals("latest", server.getHome().camera("30001").setting("FIRMWARE", "VERSION", ""));
	}

	@Test
	public void notificationSettingsChangeThePushModeAudioAndRepeatAtTheServer() {
		OGFamilyAppActivity main = home();
		Home.Account me = server.getHome().account(10001);
		OGNotificationActivity notices = drawerItem(main, 6, OGNotificationActivity.class);
		TextView mode = notices.findViewById(R.id.notification_text);
		await("the push mode", () -> notices.getString(R.string.all).contentEquals(mode.getText()), 5000);

		notices.findViewById(R.id.push_notification_view).performClick();
		OGNotificationSettingsActivity modes = follow(OGNotificationSettingsActivity.class, 3000);
		ListView choices = modes.getListView();
		assertEquals(0, choices.getCheckedItemPosition());
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		barItem(modes, -1);
		returnTo(notices, modes);
		await("events only at the server", () -> "2".equals(me.pushMode), 5000);
		await("events only on the screen", () -> notices.getString(R.string.event).contentEquals(mode.getText()), 5000);

		// the push settings come in two answers to the sign-in's push token: the audio one (SET_PUSH_AUDIO) after the mode,
		// handled on the link's thread; the audio screen reads it as it opens
		TextView audioStatus = notices.findViewById(R.id.audio_alerts_on_mobile_status_text_view);
		await("audio alerts on", () -> notices.getString(R.string.enabled).contentEquals(audioStatus.getText()), 5000);
		int sent = server.getRequests("SET_PUSH_AUDIO").size();
		notices.findViewById(R.id.audio_alerts_on_mobile_layout).performClick();
		OGAlertOnMobileSettingsActivity audio = follow(OGAlertOnMobileSettingsActivity.class, 3000);
		ToggleButton alert = audio.findViewById(R.id.enable_alert_on_mobile_toggle_button);
		assertTrue(alert.isChecked());
		alert.setChecked(false);
		await("audio alerts off at the server", () -> !me.pushAudio, 5000);
		// opening the screen showed the stored setting and sent nothing: only the change went
		assertEquals(sent + 1, server.getRequests("SET_PUSH_AUDIO").size());
		// the server's answer (SET_PUSH_AUDIO 0) is taken on the link's thread, and the app stores it (audio_on) 1.75 s
		// later: taken after the next change, it would turn audio off again for the repeat count sent below
		await("the server's answer taken", () -> !android.preference.PreferenceManager.getDefaultSharedPreferences(audio).getBoolean("audio_on", true), 5000);
		assertFalse(audio.findViewById(R.id.repeat_layout).isEnabled());
		alert.setChecked(true);
		audio.findViewById(R.id.repeat_layout).performClick();
		OGRepeatTimesSettingsActivity repeat = follow(OGRepeatTimesSettingsActivity.class, 3000);
		ListView times = repeat.getListView();
		times.performItemClick(times.getAdapter().getView(2, null, times), 2, 2);
		await("three times at the server", () -> me.pushAudio && me.pushAudioRepeat == 3, 5000);
	}

	@Test
	public void alertToneChosenInTheGatewaySettingsIsSavedAtTheGateway() {
		OGDeviceListActivity devices = drawerItem(home(), 1, OGDeviceListActivity.class);
		await("the gateway's page", () -> devices.findViewById(R.id.devicePager).findViewWithTag("20001") != null, 3000);
		((android.view.View) devices.findViewById(R.id.devicePager).findViewWithTag("20001").getParent())
				.findViewById(R.id.device_page_layout).performClick();
		OGDeviceModifyOpuActivity gateway = follow(OGDeviceModifyOpuActivity.class, 3000);
		gateway.findViewById(R.id.event_alert_tone_text).performClick();
		OGEventAlertToneActivity tones = follow(OGEventAlertToneActivity.class, 3000);
		ListView list = tones.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		await("the tone at the gateway", () -> "beep".equals(server.getHome().gateway(20001).alertTone), 5000);
	}

	/** An alarm brings the hotlines; one is dialled, and when the call ends the app comes back to the screen. */
	@Test
	public void anAlarmBringsTheHotlinesAndOneIsDialled() {
		home();
		server.setArm(20001, Home.AWAY, "Keypad");
		server.trigger(40001, "DOORSTATE", "1");
		await("the hotline list", () -> MainScreenTest.dialogTitled("Hotline List") != null, 5000);
		AlertDialog hotlines = MainScreenTest.dialogTitled("Hotline List");
		android.app.Activity front = PushNoticeHandler.getInstance().getActivity();
		shadowOf(hotlines).clickOnItem(0);
		assertEquals("tel:+5550199", startedAction(Intent.ACTION_DIAL).getDataString());
		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(front.getSystemService(android.telephony.TelephonyManager.class));
		phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
		assertTrue(started(front.getClass(), 3000).getBooleanExtra("CALL_DONE", false));
		assertTrue(front.isFinishing());
	}

	/** The video grid's watchdog: a camera whose media never comes is stopped after 40 s; one that streams goes on. */
	@Test
	public void aStreamThatDoesNotStartIsStoppedAfterFortySeconds() {
		// a camera whose uplink is down, never seen before in this process
		server.getHome().gateway(20001).cameras.add(server.getHome().camera(30071, "Garage", "CAM30071"));
		server.getMedia().stalled.add("30071");
		tile(home(), R.string.video);
		// the watchdog's checks are armed as the grid starts, 40 s on the clock the waits below move on too
		long opened = android.os.SystemClock.uptimeMillis(), since = System.currentTimeMillis();
		follow(com.ralvovo.dragon.media.OGFlipMultiVideoActivity.class, 5000);
		await("the bridges registered", () -> server.getMedia().bridgesOf("30071").stream().anyMatch(b -> b.registered)
				&& server.getMedia().bridgesOf("30001").stream().anyMatch(b -> b.videoSent > 0), 10000);
		// the watchdog counts a camera as streaming from the last frame the app's decoder took (on its own thread, with the
		// wall clock), not from what the media peer sent: one with no frame taken is stopped as stalled
		await("a frame of the streaming camera taken", () -> com.ralvovo.utils.MediaUtils.getMediaPosition("30001") >= since, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(opened + 39_000 - android.os.SystemClock.uptimeMillis()));
		assertTrue(com.ralvovo.utils.MediaUtils.isTaskRunning("30071"));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		await("the stalled stream stopped", () -> !com.ralvovo.utils.MediaUtils.isTaskRunning("30071"), 5000);
		// the watchdog's thread marks the task stopped before it sends STOP_MEDIA, which the server reads on its own thread
		await("the stop at the server", () -> {
			java.util.List<com.ralvovo.standin.Frame> stops = server.getRequests("STOP_MEDIA");
			return !stops.isEmpty() && "30071".equals(stops.get(stops.size() - 1).get("AGENT_UID"));
		}, 5000);
		assertTrue(com.ralvovo.utils.MediaUtils.isTaskRunning("30001"));
	}

	/** The main screen turns while the monitoring subscription's gateway choice is open: the choice keeps its gateways. */
	@Test
	public void monitoringSubscriptionKeepsItsGatewaysWhenTheScreenTurns() {
		OGFamilyAppActivity main = home();
		drawerItem(main, 18, null);
		shadowOf(Looper.getMainLooper()).idle();
		main = recreate(main);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choose = (AlertDialog) ((OpuSelectionDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertEquals(main.getString(R.string.subscribe), choose.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
