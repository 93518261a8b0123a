package com.ralvovo.dragon.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.cda.OGGuideActivity;
import com.dropbox.core.android.AuthActivity;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.DropboxServer;
import com.ralvovo.standin.Home;
import com.ralvovo.standin.Tls;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import app.control.ActivationManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends ScreenTest {

	@Test
	public void deviceListHasAPagePerGatewayFollowsPushesAndOffersAdding() throws Exception {
		Home home = server.getHome();
		Home.Gateway cabin = new Home.Gateway();
		cabin.uid = 20002;
		cabin.name = "Cabin";
		cabin.ownerUid = 10002;
		cabin.sensors.add(home.sensor(40020, "Cabin Door", "5903", "Magnetic Sensor", "1"));
		home.gateways.add(cabin);
		home.account(10001).homes.add(cabin.uid);
		// the add menu belongs to the older device-adding flow (new CDA off)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("new_cda_201905", true).putBoolean("enable_new_cda", false).commit();
		java.lang.reflect.Field prefs = ActivationManager.class.getDeclaredField("preferences");
		prefs.setAccessible(true);
		prefs.set(ActivationManager.getInstance(), null);

		OGDeviceListActivity list = openDeviceList();
		idle(300);
		ViewPager pager = list.findViewById(R.id.devicePager);
		assertEquals(2, pager.getAdapter().getCount());
		View mine = (View) pager.findViewWithTag("20001").getParent(), shared = (View) pager.findViewWithTag("20002").getParent();
		assertTrue(shown(mine.findViewById(R.id.add_sensor)));
		assertTrue(shown(shared.findViewById(R.id.unShareMeBtn)));
		assertEquals(7, ((ListView) mine.findViewById(R.id.sensorListView)).getAdapter().getCount());

		// the plug is switched off at home: its row follows the push
		ListView sensors = mine.findViewById(R.id.sensorListView);
		ImageView plug = sensors.getChildAt(2).findViewById(R.id.device_status1_image_view);
		assertEquals(R.drawable.device_smart_plug_on, shadowOf(plug.getDrawable()).getCreatedFromResId());
		server.trigger(40003, "SWITCH_OFF", "0");
		// the pager may still rebuild its pages (a refresh after the 3G status replies): the row is looked up anew
		await("the plug off", () -> {
			View row = ((ListView) page(list, "20001").findViewById(R.id.sensorListView)).getChildAt(2);
			return row != null && shadowOf(((ImageView) row.findViewById(R.id.device_status1_image_view)).getDrawable())
					.getCreatedFromResId() == R.drawable.device_smart_plug_off;
		}, 5000);

		barItem(list, 0);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.btn_device_type).performClick();
		Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OGGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(0, guide.getIntExtra("GUIDE_TYPE", -1));
	}

	/** Signs in and picks the drawer's device list. */
	private OGDeviceListActivity openDeviceList() {
		drawer(home(), R.string.set_device);
		return follow(OGDeviceListActivity.class, 5000);
	}

	/** Signs in, opens the device list and taps the gateway "Home". */
	private OGDeviceModifyOpuActivity gatewaySettings() {
		OGDeviceListActivity list = openDeviceList();
		idle(300);
		((View) list.findViewById(R.id.devicePager).findViewWithTag("20001").getParent()).findViewById(R.id.device_page_layout).performClick();
		return follow(OGDeviceModifyOpuActivity.class, 3000);
	}

	@Test
	public void gatewaySettingsPickersChangeTheGateway() {
		OGDeviceModifyOpuActivity settings = gatewaySettings();
		assertEquals("UTC", ((TextView) settings.findViewById(R.id.timeZoneText)).getText().toString());

		settings.findViewById(R.id.timeZoneLayout).performClick();
		OGTimezoneSelectActivity zones = follow(OGTimezoneSelectActivity.class, 3000);
		pick(zones, java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).indexOf("America/New_York"));
		confirm();
		await("the new time zone", () -> "America/New_York".equals(server.getHome().gateway(20001).timezone), 5000);

		settings.findViewById(R.id.videoGramLayout).performClick();
		pick(follow(OGVideoGramLogsActivity.class, 3000), 0);
		awaitSetting(20001, "SAVE_DAYS", "DAYS", "7");

		settings.findViewById(R.id.addressLayout).performClick();
		OGOpuAddressActivity address = follow(OGOpuAddressActivity.class, 3000);
		((EditText) address.findViewById(R.id.opu_address_edit)).setText("2 Hill Road");
		barItem(address, 0);
		await("the new address", () -> "2 Hill Road".equals(server.getHome().gateway(20001).address), 5000);

		settings.findViewById(R.id.sirenSettingsLayout).performClick();
		OGSirenSettingsActivity siren = follow(OGSirenSettingsActivity.class, 3000);
		await("the siren delay shown", () -> text(siren, "After 30 seconds") != null && text(siren, "3 minutes") != null, 3000);
		siren.findViewById(R.id.siren_delay_item_layout).performClick();
		pick(follow(OGSirenDelayActivity.class, 3000), 6);
		awaitSetting(20001, "SIREN_DELAY", "INCLUDE_EMERGENCY", "0");
		assertEquals("-1", setting(20001, "SIREN_DELAY", "SECONDS"));
		siren.findViewById(R.id.siren_duration_item_layout).performClick();
		pick(follow(OGSirenDurationActivity.class, 3000), 4);
		awaitSetting(20001, "SIREN_DELAY", "DURATION", "600");
		await("the siren shown", () -> text(siren, "10 minutes") != null, 3000);

		settings.findViewById(R.id.armConfigLayout).performClick();
		pick(follow(com.ralvovo.dragon.arm.OGArmDelaySettingActivity.class, 3000), 2);
		awaitSetting(20001, "ARM_CONFIG", "DELAY", "60");
		await("the arm delay shown", () -> "60 seconds".contentEquals(((TextView) settings.findViewById(R.id.armConfigText)).getText()), 3000);
	}

	/** Signs in, opens the device list and taps the camera "Living Room". */
	private OGDeviceModifyIpcamActivity cameraSettings() {
		OGDeviceListActivity list = openDeviceList();
		idle(300);
		row(((View) list.findViewById(R.id.devicePager).findViewWithTag("20001").getParent()).findViewById(R.id.ipcamListView), 0);
		return follow(OGDeviceModifyIpcamActivity.class, 3000);
	}

	/** Drags a slider to a value and lets go. */
	private static void slide(android.app.Activity a, int seekBarId, int value) {
		SeekBar bar = a.findViewById(seekBarId);
		bar.setProgress(value);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void cameraSettingsPickersChangeTheCamera() {
		OGDeviceModifyIpcamActivity settings = cameraSettings();
		await("the camera's abilities", () -> shown(settings.findViewById(R.id.motion_sensitivity_layout)), 3000);
		await("the on-screen text size it has", () -> shown(settings.findViewById(R.id.ost_size_layout)), 3000);

		settings.findViewById(R.id.resolution_layout).performClick();
		OGResolutionModifyActivity resolution = follow(OGResolutionModifyActivity.class, 3000);
		ListView sizes = resolution.findViewById(R.id.single_select_list);
		await("the resolutions", () -> sizes.getAdapter() != null && sizes.getAdapter().getCount() == 4, 3000);
		assertEquals(1, sizes.getCheckedItemPosition());
		pick(resolution, 2);
		awaitSetting(30001, "VIDEO_CONFIG_INFO", "SIZE", "1");

		settings.findViewById(R.id.ipcam_continuerecord_layout).performClick();
		OGContinuousRecordingModifyActivity recording = follow(OGContinuousRecordingModifyActivity.class, 3000);
		assertEquals(2, ((ListView) recording.findViewById(R.id.single_select_list)).getCheckedItemPosition());
		pick(recording, 3);
		awaitSetting(30001, "RECORD_STATUS", "RECORDING_TYPE", "2");
		assertEquals("0", setting(30001, "RECORD_STATUS", "ENABLE"));

		settings.findViewById(R.id.motion_sensitivity_layout).performClick();
		slide(follow(OGMotionSensitivityModifyActivity.class, 3000), R.id.sensitivity_seek_bar, 40);
		awaitSetting(30001, "DEVICE_CONFIG", "SENSITIVITY", "40");

		settings.findViewById(R.id.sound_detect_layout).performClick();
		slide(follow(SoundSensitivityActivity.class, 3000), R.id.sound_sensitivity_seek_bar, 70);
		awaitSetting(30001, "DEVICE_CONFIG", "SOUND_DETECT", "70");

		settings.findViewById(R.id.impact_sensitivity_layout).performClick();
		slide(follow(OGImpactSensitivityActivity.class, 3000), R.id.seek_bar, 55);
		awaitSetting(30001, "DEVICE_CONFIG", "IMPACT_SENSITIVITY", "55");
	}

	/** Signs in and opens the device list. */
	private OGDeviceListActivity deviceList() {
		OGDeviceListActivity list = openDeviceList();
		idle(300);
		return list;
	}

	/** The device list's page of a gateway. */
	static View page(OGDeviceListActivity list, String gateway) {
		return (View) list.findViewById(R.id.devicePager).findViewWithTag(gateway).getParent();
	}

	/** Taps the sensor of that name on a gateway's page. */
	static OGDeviceModifySensorActivity sensorSettings(View page, String name) {
		ListView sensors = page.findViewById(R.id.sensorListView);
		for (int i = 0; i < sensors.getAdapter().getCount(); i++)
			if (name.equals(((com.ralvovo.model.SensorInfo) sensors.getAdapter().getItem(i)).getDisplayName()))
				row(sensors, i);
		return follow(OGDeviceModifySensorActivity.class, 3000);
	}

	@Test
	public void sensorSettingsPickersChangeTheSensors() {
		Home home = server.getHome();
		home.gateway(20001).sensors.add(home.sensor(40030, "Bedroom", "5905", "Inactivity Sensor", "30"));
		home.gateway(20001).sensors.add(home.sensor(40031, "Garage", "5906", "Garage Door Tilt Sensor", "31"));
		home.gateway(20001).sensors.add(home.sensor(40032, "Pendant", "5114", "Panic", "32"));
		home.sensor("40032").settings("LOCATION").put("INTERVAL", "43200");
		home.gateway(20001).sensors.add(home.sensor(40033, "Den Trio", "10900", "Wifi Trio Sensor", "33"));

		View page = page(deviceList(), "20001");
		OGDeviceModifySensorActivity locator = sensorSettings(page, "Grandpa's Locator");
		await("the locator's interval", () -> text(locator, "10 minutes") != null, 3000);
		locator.findViewById(R.id.locator_update_interval_layout).performClick();
		pick(follow(OGLocatorUpdateIntervalModifyActivity.class, 3000), 0);
		awaitSetting(40007, "LOCATION", "INTERVAL", "60");

		OGDeviceModifySensorActivity bedroom = sensorSettings(page, "Bedroom");
		bedroom.findViewById(R.id.inactiveLayout).performClick();
		row(follow(OGInactivePeriodModifyActivity.class, 3000).findViewById(R.id.hours_list), 5);
		awaitSetting(40030, "INACTIVE_PERIOD", "PERIOD", "5");

		OGDeviceModifySensorActivity garage = sensorSettings(page, "Garage");
		garage.findViewById(R.id.layout_garage_tile).performClick();
		pick(follow(OGReminderTimeSettingActivity.class, 3000), 2);
		awaitSetting(40031, "SENSOR_ALERT_SETTING", "TIME_REMINDER", "10");

		OGDeviceModifySensorActivity pendant = sensorSettings(page, "Pendant");
		pendant.findViewById(R.id.layout_calibration_interval).performClick();
		OGCalibrationIntervalActivity calibration = follow(OGCalibrationIntervalActivity.class, 3000);
		ListView intervals = calibration.findViewById(R.id.single_select_list);
		await("the interval it has", () -> intervals.getCheckedItemPosition() == 2, 3000);
		pick(calibration, 3);
		awaitSetting(40032, "LOCATION", "INTERVAL", "86400");

		OGDeviceModifySensorActivity trio = sensorSettings(page, "Den Trio");
		await("the trio's sensors known", () -> "1".equals(app.control.DeviceManager.getInstance().findSensor("40033").getEnableCode()), 3000);
		click(trio, trio.getString(R.string.turn_on_trio_sensors));
		OGTurnOnTrioSensorsActivity sensors = follow(OGTurnOnTrioSensorsActivity.class, 3000);
		pick(sensors, 1);
		barItem(sensors, 0);
		awaitSetting(40033, "SENSOR_CONFIG", "ENABLE_CODE", "3");
	}

	@Test
	public void renamingASensorReachesTheServerAndTheList() {
		OGDeviceListActivity list = deviceList();
		OGDeviceModifySensorActivity door = sensorSettings(page(list, "20001"), "Front Door");
		door.findViewById(R.id.deviceNameLayout).performClick();
		OGDeviceSaveActivity rename = follow(OGDeviceSaveActivity.class, 3000);
		EditText name = rename.findViewById(R.id.deviceEdit);
		assertEquals("Front Door", name.getText().toString());
		name.setText("  ");
		barItem(rename, 0);
		assertTrue(server.getRequests("RENAME_DEVICE").isEmpty());
		name.setText("Back Door");
		barItem(rename, 0);
		await("the new name", () -> "Back Door".equals(server.getHome().sensor("40001").name), 5000);
		await("the list shows it", () -> text(page(list, "20001"), "Back Door") != null, 5000);
		// the settings screen takes the name from DeviceManager's notice, which comes 1.5 s after the answer
		await("the settings screen shows it", () -> "Back Door".contentEquals(((TextView) door.findViewById(R.id.deviceName)).getText()), 5000);
	}

	@Test
	public void cameraJoinsAnotherWifiNetworkAndErasesItsCard() {
		OGDeviceModifyIpcamActivity camera = cameraSettings();
		await("the camera's abilities", () -> shown(camera.findViewById(R.id.wifi_network_layout)), 3000);
		camera.findViewById(R.id.wifi_network_layout).performClick();
		OGWifiApListActivity networks = follow(OGWifiApListActivity.class, 3000);
		await("the current network", () -> "HomeNet".contentEquals(((TextView) networks.findViewById(R.id.current_wifi_info).findViewById(R.id.wifi_network_name)).getText()), 3000);
		ListView list = networks.findViewById(R.id.wifi_ap_list);
		await("the networks in reach", () -> list.getAdapter().getCount() == 5, 3000);
		// the camera's HomeNet (level 4) and the Neighbour in reach (level 2) show their bars
		ImageView current = networks.findViewById(R.id.current_wifi_info).findViewById(R.id.wifi_network_signal);
		ImageView neighbour = list.getAdapter().getView(3, null, list).findViewById(R.id.wifi_network_signal);
		assertEquals(R.drawable.stat_sys_wifi_signal_4_fully, shadowOf(current.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.stat_sys_wifi_signal_2_fully, shadowOf(neighbour.getDrawable()).getCreatedFromResId());
		row(list, 3);
		OGWifiApModifyActivity join = follow(OGWifiApModifyActivity.class, 3000);
		((EditText) join.findViewById(R.id.password)).setText("neighbour-key");
		barItem(join, 0);
		confirm();
		await("the camera's new network", () -> server.getHome().wifiConfigs.stream()
				.anyMatch(w -> w.cameraUid == 30001 && "Neighbour".equals(w.ssid) && "neighbour-key".equals(w.key)), 3000);
		await("the list with it among the saved", () -> list.getAdapter().getCount() == 5
				&& "Neighbour".equals(((com.ralvovo.model.Item) list.getAdapter().getItem(2)).getId()), 3000);

		camera.findViewById(R.id.local_storage_layout).performClick();
		OGLocalStorageActivity card = follow(OGLocalStorageActivity.class, 3000);
		await("the card's sizes", () -> "1 GB".contentEquals(((TextView) card.findViewById(R.id.used_space)).getText()), 3000);
		assertEquals("32 GB", ((TextView) card.findViewById(R.id.capacity)).getText().toString());
		card.findViewById(R.id.erase_btn).performClick();
		confirm();
		await("the erased card", () -> "0".contentEquals(((TextView) card.findViewById(R.id.used_space)).getText()), 3000);
		assertEquals("0", setting(30001, "GET_DISK_INFO_ACK", "USED"));
	}

	@Test
	public void dropboxLinksThroughItsSignInAndTheGatewayBacksUpToIt() throws Exception {
		try (DropboxServer dropbox = new DropboxServer().start()) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("dropbox_host", dropbox.getHost()).commit();
			OGFamilyAppActivity main = home();
			drawer(main, R.string.dropbox);
			ActivityController<OGDropboxActivity> link = Robolectric.buildActivity(OGDropboxActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			await("not linked yet", () -> text(link.get(), link.get().getString(R.string.unlinked)) != null, 3000);

			// Dropbox's sign-in opens in the browser while the app is in the background
			link.get().findViewById(R.id.dropboxLayout).performClick();
			ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			link.pause().stop();
			RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
			idle(200);
			Intent browser = startedAction(Intent.ACTION_VIEW, 3000);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("127.0.0.1", browser.getData().getAuthority());
			// (this machine's browser finds the Dropbox stand-in at its port)
			HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getData().toString().replace("127.0.0.1", dropbox.getHost())).openConnection();
			page.setSSLSocketFactory(Tls.trustAllClient().getSocketFactory());
			page.setInstanceFollowRedirects(false);
			assertEquals(302, page.getResponseCode());
			auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).resume();
			assertTrue(auth.get().isFinishing());

			link.restart().resume();
			await("the linked account", () -> text(link.get(), dropbox.email) != null, 10000);
			assertEquals(dropbox.tokens.keySet().iterator().next(), server.getHome().findLogin(USER).backupToken);
			assertTrue(dropbox.getRequests().contains("/2/users/get_current_account"));

			drawer(main, R.string.set_device);
			OGDeviceListActivity list = follow(OGDeviceListActivity.class, 3000);
			idle(300);
			page(list, "20001").findViewById(R.id.device_page_layout).performClick();
			OGDeviceModifyOpuActivity settings = follow(OGDeviceModifyOpuActivity.class, 3000);
			settings.findViewById(R.id.mngBackupLayout).performClick();
			OGManageBackupActivity backup = follow(OGManageBackupActivity.class, 3000);
			await("the linked account", () -> text(backup, dropbox.email) != null, 3000);
			backup.findViewById(R.id.backup_btn_layout).performClick();
			OGBackUpActivity what = follow(OGBackUpActivity.class, 3000);
			pick(what, java.util.Arrays.asList(what.getResources().getStringArray(R.array.backup_value_list)).indexOf("Back up event recordings"));
			barItem(what, -1);
			returnTo(backup, what);
			await("the gateway backing up its event recordings", () -> "2".equals(setting(20001, "BACKUP", "BACKUP_TYPE")), 3000);
			await("the backup shown", () -> text(backup, backup.getString(R.string.event_recordings)) != null, 3000);
		}
	}

	@Test
	public void bedSensorCalibratesEmptyThenOccupiedAndTurnsItsDirection() {
		Home home = server.getHome();
		home.gateway(20001).sensors.add(home.sensor(40040, "Bed", "5960", "BedSensor", "40"));
		OGDeviceModifySensorActivity bed = sensorSettings(page(deviceList(), "20001"), "Bed");
		bed.findViewById(R.id.layout_calibration).performClick();
		OGCalibrationActivity calibration = follow(OGCalibrationActivity.class, 3000);
		TextView empty = calibration.findViewById(R.id.tv_empty_bed_calibration);
		TextView occupied = calibration.findViewById(R.id.tv_occupied_bed_calibration);
		await("the empty-bed step offered", () -> empty.isEnabled() && !occupied.isEnabled(), 3000);
		// unless the screen found the sensor's firmware values as it opened, its direction comes in a post after the buttons'
		await("the direction it has", () -> "Inverted".contentEquals(((TextView) calibration.findViewById(R.id.direction_value)).getText()), 3000);

		empty.performClick();
		awaitSetting(40040, "BED", "PHASE", "1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		await("the occupied-bed step offered", () -> occupied.isEnabled() && !empty.isEnabled(), 3000);
		occupied.performClick();
		awaitSetting(40040, "BED", "PHASE", "2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		await("calibrated", () -> empty.isEnabled() && !occupied.isEnabled(), 3000);

		calibration.findViewById(R.id.layout_bcg_measurement_direction).performClick();
		OGMeasurementActivity direction = follow(OGMeasurementActivity.class, 3000);
		assertEquals(1, ((ListView) direction.findViewById(R.id.single_select_list)).getCheckedItemPosition());
		pick(direction, 0);
		barItem(direction, 0);
		awaitSetting(40040, "BED", "DIR", "1");
		await("the direction shown", () -> "Normal".contentEquals(((TextView) calibration.findViewById(R.id.direction_value)).getText()), 3000);
	}

	@Test
	public void sensorUpdateLogPagesBackInTime() {
		Home home = server.getHome();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 70; i++)
			home.addEvent(home.gateway(20001), home.sensor("40002"), "MOTION", now - i * 60_000L);
		OGDeviceModifySensorActivity hallway = sensorSettings(page(deviceList(), "20001"), "Hallway");
		hallway.findViewById(R.id.layout_last_updated_log).performClick();
		OGLastUpdatedLogActivity log = follow(OGLastUpdatedLogActivity.class, 3000);
		RecyclerView list = log.findViewById(R.id.recyclerview);
		// the list asks for the next page (from the oldest time it has) as its rows come into view
		await("both pages", () -> list.getAdapter().getItemCount() == 71, 5000);
		assertTrue(shown(list));
		assertEquals(String.valueOf(now - 49 * 60_000L), server.getRequests("GET_UPDATE_LOG").get(1).get("STANDARD_TIME"));
	}
}
