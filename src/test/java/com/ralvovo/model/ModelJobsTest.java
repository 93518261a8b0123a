package com.ralvovo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvovo.dragon.OGLoginActivity;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.VoiceControl.OGVoiceControlActivity;
import com.ralvovo.dragon.account.OGAuthorizedModifyUsersActivity;
import com.ralvovo.dragon.account.OGUsersActivity;
import com.ralvovo.dragon.adapter.ScreenTest;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

import ai.wit.sdk.IWitListener;
import ai.wit.sdk.Wit;
import app.control.DeviceManager;

/** The part's own jobs: the model the server fills, permissions, the tour, voice commands, timings. */
@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest extends ScreenTest {

	@Test
	public void theModelIsFilledFromTheServersListAndItsPushes() {
		home();
		Device hub = DeviceManager.getInstance().findOpuByUid("20001");
		assertEquals("Home", hub.getFirmware());
		assertEquals("10001", hub.getOwnerUid());
		assertTrue(hub.hasSchedule());
		List<String> cameras = new ArrayList<>();
		for (IpcamInfo c : hub.getEntries()) {
			cameras.add(c.getDisplayName());
			assertEquals("Home", c.getOpuName());
			assertTrue(c.isLineActive());
		}
		assertEquals(Arrays.asList("Living Room", "Front Porch"), cameras);
		assertTrue(DeviceManager.getInstance().findSensor("40003").isSwitch());
		assertTrue(DeviceManager.getInstance().findSensor("40004").isDimmer());
		assertTrue(DeviceManager.getInstance().findSensor("40005").isDoorLock());
		assertEquals("Front Door", DeviceManager.getInstance().findSensor("40001").getDisplayName());

		server.setArm(20001, Home.AWAY, "Bob");
		await("the gateway armed", hub::isConnected, 5000);
		server.trigger(40001, "OPEN", "1");
		await("the door open", () -> "1".equals(DeviceManager.getInstance().findSensor("40001").getValue()), 5000);
		server.setOnline(30002, false);
		await("the porch camera off line", () -> !DeviceManager.getInstance().findIpcamByUid("30002").isLineActive(), 5000);
	}

	@Test
	public void contactsPermissionAsksWithRationaleThenSendsToSettings() {
		home();
		OGUsersActivity users = tile(R.string.users, OGUsersActivity.class);
		users.findViewById(R.id.add_authorized_users).performClick();
		OGAuthorizedModifyUsersActivity add = follow(OGAuthorizedModifyUsersActivity.class, 3000);
		shadowOf(add.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);

		add.findViewById(R.id.addrBookBtn).performClick();
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.need_permission_read_contacts), shadowOf(rationale).getMessage().toString());
		assertNull(shadowOf(add).getLastRequestedPermission());
		press(rationale, AlertDialog.BUTTON_POSITIVE);
		assertEquals(5566, shadowOf(add).getLastRequestedPermission().requestCode);

		shadowOf(add.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
		add.onRequestPermissionsResult(5566, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(settings).getMessage().toString().endsWith("READ_CONTACTS "));
		press(settings, AlertDialog.BUTTON_POSITIVE);
		Intent details = shadowOf(add).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + add.getPackageName(), details.getDataString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		add.findViewById(R.id.addrBookBtn).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(add).getNextStartedActivity().getAction());
	}

	@Test
	public void tourRefusesChangesPlaysItsClipsAndSendsItsSampleNotice() {
		Home.Camera garage = server.getHome().camera(30901, "Tour Garage", "CAM30901");
		garage.demo = true;
		server.getHome().gateway(20900).cameras.add(garage);
		bindTimeoutService();
		OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class).setup().get();
		login.findViewById(R.id.public_access_btn).performClick();
		main = follow(OGFamilyAppActivity.class, 15000);
		await("the tour's gateway", () -> text(main, "Tour Home") != null, 15000);
		assertTrue(ProductTourManager.isTourActive());
		assertEquals(1, ProductTourManager.indexByUid("30901"));

		OGUsersActivity users = tile(R.string.users, OGUsersActivity.class);
		users.findViewById(R.id.add_authorized_users).performClick();
		assertEquals(users.getString(R.string.not_available_in_product_tour),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(users).getNextStartedActivity());

		// the second tour camera plays its bundled clip, and a sample motion notice follows it
		OGFlipMultiVideoActivity grid = tile(R.string.video, OGFlipMultiVideoActivity.class);
		await("the tour cameras", () -> grid.getWindow().getDecorView().findViewWithTag("30901") != null, 5000);
		grid.getWindow().getDecorView().findViewWithTag("30901").performClick();
		OGVideoActivity live = next(grid, OGVideoActivity.class);
		VideoView clip = live.getWindow().getDecorView().findViewWithTag("30901").findViewById(R.id.video_image_mock_video);
		await("the clip", () -> shadowOf(clip).getVideoURIString() != null, 3000);
		Uri uri = Uri.parse(shadowOf(clip).getVideoURIString());
		assertEquals("tour_clip_camera_2", live.getResources().getResourceEntryName(Integer.parseInt(uri.getLastPathSegment())));
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("Tour Garage"));
	}

	@Test
	public void voiceCommandSwitchesTheNamedDevice() throws Exception {
		Home.Sensor plug = server.getHome().sensor("40003");
		plug.on = false;
		plug.value = "0";
		OGVoiceControlActivity voice = drawer(R.string.voice_control, OGVoiceControlActivity.class);
		assertTrue(((TextView) voice.findViewById(R.id.voiceControlShortTip)).getText().toString().contains("Lamp Plug"));
		voice.findViewById(R.id.voiceControlToggleBtn).performClick();
		assertTrue(shown(voice.findViewById(R.id.voiceControl)));
		voice.findViewById(R.id.btnSpeak).performClick();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(voice).getNextStartedActivityForResult().intent.getAction());

		// The recognised words, once in English (the translator's hosts are fixed, so that step is
		// left out), go to the Wit stand-in on loopback and back into a VoiceResult, as the page does.
		System.setProperty("wit.api.url", server.getWebUrl() + "/wit");
		VoiceResult result = new VoiceResult(voice.getApplicationContext());
		result.setOriginalVoice("turn on the lamp plug");
		result.setEnglishVoice("turn on the lamp plug");
		String[] outcomes = new String[1];
		new Wit("token", new IWitListener() {
			public String witGenerateMessageId() {
				return null;
			}

			public void witDidGraspIntent(ArrayList<Object> o, String id, Error e) {
				outcomes[0] = new com.google.gson.Gson().toJson(o);
			}
		}).captureTextIntent("turn on the lamp plug");
		await("Wit's answer", () -> outcomes[0] != null, 5000);
		result.setOutcome(outcomes[0]);
		assertTrue(result.isConfidence());
		assertEquals("Lamp Plug", result.getSuggestedDevice());
		assertEquals("SWITCH", sent("SENSORDATACTRL").get("CTRLTYPE"));
		await("the plug on", () -> plug.on, 5000);
	}
}
