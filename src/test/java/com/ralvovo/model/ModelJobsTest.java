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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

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
		// the add button reads the gateway's users (the USER_LIST the page asks for as it starts) and its plan
		// (SERVICE_POLICY, asked for after the device list): both answers are handled on the link's thread
		await("the gateway's users and plan", () -> find(users.getWindow().getDecorView(), TextView.class,
				v -> v.isShown() && v.getText().toString().contains("Alice")) != null && DeviceManager.getInstance().findPolicy("20001") != null, 5000);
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
		// the screen may show its own notices after it (the phone is on a mobile network)
		await("the sample notice", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("Tour Garage")), 3000);
	}

	@Test
	public void voiceCommandsArmTheGatewayAndSwitchTheNamedDevice() {
		Home.Gateway gateway = server.getHome().gateway(20001);
		gateway.mode = "0"; // a plain gateway: the voice control leaves an ICM panel alone
		Home.Sensor plug = server.getHome().sensor("40003");
		OGVoiceControlActivity voice = drawer(R.string.voice_control, OGVoiceControlActivity.class);
		assertTrue(((TextView) voice.findViewById(R.id.voiceControlShortTip)).getText().toString().contains("Lamp Plug"));
		voice.findViewById(R.id.voiceControlToggleBtn).performClick();
		assertTrue(shown(voice.findViewById(R.id.voiceControl)));

		// the recognised words go through the translator and Wit stand-ins on loopback to the gateway
		System.setProperty("translator.api.url", server.getWebUrl() + "/translator");
		System.setProperty("wit.api.url", server.getWebUrl() + "/wit");
		say(voice, "stay mode home");
		await("the gateway in stay", () -> Home.STAY.equals(gateway.arm), 5000);
		say(voice, "turn off the lamp plug");
		await("the plug off", () -> !plug.on, 5000);
		say(voice, "sing me a song");
		// one message per utterance, each reading the screen's command of the moment: the third is shown once the last words are handled
		await("the app's message", () -> ShadowToast.shownToastCount() == 3
				&& String.valueOf(ShadowToast.getTextOfLatestToast()).contains("We can not recognize your command"), 5000);
	}

	/** Taps Speak and hands the speech recogniser's best match back to the screen. */
	private static void say(OGVoiceControlActivity voice, String words) {
		voice.findViewById(R.id.btnSpeak).performClick();
		Intent asked = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(voice).receiveResult(asked, android.app.Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
	}

	/** Reads one type-length-value field of a provisioning frame: [type, length, data...]. */
	private static byte[] field(byte[] frame, int[] at, int type) {
		assertEquals(type, frame[at[0]]);
		byte[] data = Arrays.copyOfRange(frame, at[0] + 2, at[0] + 2 + (frame[at[0] + 1] & 0xff));
		at[0] += 2 + data.length;
		return data;
	}

	@Test
	public void provisioningFrameLaysEachSettingOutForTheDevice() {
		// filled as the set-up screens fill it (CdaRepositoryImpl's device thread, WifiDeviceActivator)
		WifiDeviceInfo info = new WifiDeviceInfo();
		info.setRouterSsid("HomeNet");
		info.setRouterKey("homenet-key");
		info.setRouterIsSecurity(true);
		info.setUid(10001);
		info.setTimeZone("America/New_York");
		info.setServerHost("127.0.0.1");
		info.setServerTcpPort(443);
		info.setServerUdpPort(50000);
		info.setOpuId(20002);
		byte[] frame = new ConfigMessage(info).toBytes();

		assertEquals(Arrays.asList((byte) 0xef, (byte) 0, (byte) 3, (byte) 0), Arrays.asList(frame[0], frame[1], frame[2], frame[3]));
		int[] at = {4};
		assertEquals(1, field(frame, at, 2)[0]);
		assertEquals("HomeNet\0", new String(field(frame, at, 3), StandardCharsets.US_ASCII));
		assertEquals(2, field(frame, at, 4)[0]);
		assertEquals("homenet-key\0", new String(field(frame, at, 5), StandardCharsets.US_ASCII));
		assertEquals(1, field(frame, at, 7)[0]);
		assertEquals(10001, ByteBuffer.wrap(field(frame, at, -32)).getInt());
		assertEquals("America/New_York\0", new String(field(frame, at, -31), StandardCharsets.US_ASCII));
		assertEquals("127.0.0.1\0", new String(field(frame, at, -30), StandardCharsets.US_ASCII));
		assertEquals(443, ByteBuffer.wrap(field(frame, at, -25)).getShort() & 0xffff);
		assertEquals(50000, ByteBuffer.wrap(field(frame, at, -24)).getShort() & 0xffff);
		assertEquals(20002, ByteBuffer.wrap(field(frame, at, -23)).getInt());
		assertEquals(Arrays.asList((byte) -1, (byte) -1, (byte) -1), Arrays.asList(frame[at[0]], frame[at[0] + 1], frame[at[0] + 2]));
		assertEquals(at[0] + 4, frame.length);
		byte sum = 0;
		for (int i = 0; i < frame.length - 1; i++)
			sum += frame[i];
		assertEquals(sum, frame[frame.length - 1]);

		// an open network: security mode 1 and no key field
		info.setRouterIsSecurity(false);
		info.setRouterKey("");
		byte[] open = new ConfigMessage(info).toBytes();
		at[0] = 4;
		field(open, at, 2);
		field(open, at, 3);
		assertEquals(1, field(open, at, 4)[0]);
		assertEquals(7, open[at[0]]);
	}

	@Test
	public void provisioningFrameCarriesAServerHostOfMoreThan127Characters() {
		WifiDeviceInfo info = new WifiDeviceInfo();
		info.setRouterSsid("HomeNet");
		info.setRouterKey("homenet-key");
		info.setRouterIsSecurity(true);
		info.setTimeZone("America/New_York");
		String host = String.join(".", java.util.Collections.nCopies(10, "alarm-gateway")) + ".example.com";
		info.setServerHost(host);
		byte[] frame = new ConfigMessage(info).toBytes();
		int[] at = {4};
		for (int type : new int[] {2, 3, 4, 5, 7, -32, -31})
			field(frame, at, type);
		assertEquals(host + "\0", new String(field(frame, at, -30), StandardCharsets.US_ASCII));
	}

	@Test
	public void modelParsingRules() {
		// schedule times come as "HHmm" from the server and as 12-hour text from the pickers
		assertEquals("1830", new ScheduleElement(1001, "1830").toHhmmString());
		assertEquals("1830", new ScheduleElement(1001, "6:30 PM").toHhmmString());
		// a two-line switch keeps each line's state in its JSON value; other switches take the value
		SensorInfo twoLines = new SensorInfo();
		twoLines.setTypeId("5212");
		twoLines.setValue("{\"1\":\"1\",\"2\":\"0\"}");
		SensorData line2On = new SensorData();
		line2On.setIndex("2");
		line2On.addName("SWITCH");
		line2On.addValue("1");
		twoLines.applySensorData(line2On);
		assertEquals("{\"1\":\"1\",\"2\":\"1\"}", twoLines.getValue());
		// one whose value has not come yet starts its JSON value with the line switched
		SensorInfo newTwoLines = new SensorInfo();
		newTwoLines.setTypeId("5212");
		newTwoLines.applySensorData(line2On);
		assertEquals("{\"2\":\"1\"}", newTwoLines.getValue());
		SensorInfo plug = new SensorInfo();
		plug.setTypeId("5211");
		plug.applySensorData(line2On);
		assertEquals("1", plug.getValue());
		// a Wit answer for other words than those recognised is dropped; a sure one names its device
		VoiceResult result = new VoiceResult(RuntimeEnvironment.getApplication());
		result.setEnglishVoice("turn on the lamp plug");
		result.setOutcome("[{\"_text\":\"turn on the lamp\",\"confidence\":0.9,\"entities\":{}}]");
		assertNull(result.getJsonData());
		result.setOutcome("[{\"_text\":\"turn on the lamp plug\",\"confidence\":0.5,\"entities\":{\"device_name\":[{\"value\":\"Lamp Plug\"}],"
				+ "\"action\":[{\"value\":\"turn on\",\"entities\":{\"on_off\":[{\"value\":\"on\"}]}},{\"value\":\"alarm\"}]}}]");
		assertTrue(result.isHighConfidence());
		assertEquals(Arrays.asList("Lamp Plug"), result.getDeviceNames());
		assertNull("one action without a state leaves the overall state open", result.getActionState(null));
	}

	@Test
	public void tourGuardsHoldOnlyWhileTheTourRuns() {
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ProductTourManager.setTourEnabled(false);
		assertFalse(ProductTourManager.guardRemoveDevice(host));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ProductTourManager.isWhitelist("1666631654113529"));

		ProductTourManager.setTourEnabled(true);
		try {
			assertTrue(ProductTourManager.guardRemoveDevice(host));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// the tour's own event and the demo events it was given pass; others do not
			assertTrue(ProductTourManager.isWhitelist("1666631654113529"));
			OpuDevice demoEvent = new OpuDevice();
			demoEvent.setEventId("777");
			ProductTourManager.registerDemoEvent(demoEvent);
			assertTrue(ProductTourManager.isWhitelist("777"));
			assertFalse(ProductTourManager.isWhitelist("778"));
			// the guest camera and cameras not in the tour take no place in it
			assertEquals(-1, ProductTourManager.indexByUid("1234567891"));
			assertEquals(-1, ProductTourManager.indexByUid("30001"));
			assertFalse(ProductTourManager.isCameraAvailable("30001"));
		} finally {
			ProductTourManager.setTourEnabled(false);
			ProductTourManager.clearTourData();
		}
	}
}
