package com.ralvovo.dragon.cda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest extends CloudTest {

	/** The setting that turns the newer set-up flow off, so the device list offers this one. */
	static void classicSetup() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_new_cda", false).commit();
		org.robolectric.util.ReflectionHelpers.setField(app.control.ActivationManager.getInstance(), "preferences", null);
	}

	/** Signs in with the classic set-up and taps the gateway page's add button of this kind (ipcam, sensor). */
	private OGDeviceListActivity addFromGatewayPage(int addButton) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		classicSetup();
		drawer(signIn(), R.string.set_device);
		OGDeviceListActivity list = follow(OGDeviceListActivity.class, 5000);
		await("the gateway page's add button", () -> shown(list.findViewById(addButton)), 5000);
		list.findViewById(addButton).performClick();
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_device_type).performClick();
		return list;
	}

	/** The scanner reads this code (what its camera decoder hands over). */
	static void scan(com.ralvovo.zxing.client.android.CaptureActivity scanner, String code) {
		com.journeyapps.barcodescanner.DecoratedBarcodeView view = (com.journeyapps.barcodescanner.DecoratedBarcodeView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		com.journeyapps.barcodescanner.BarcodeCallback callback = org.robolectric.util.ReflectionHelpers.getField(view.getBarcodeView(), "callback");
		callback.barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
				new com.google.zxing.Result(code, null, null, com.google.zxing.BarcodeFormat.CODE_128), null));
	}

	/** Goes through the guide's pages with Next. */
	static void nextThroughGuide(OGGuideActivity guide) {
		androidx.viewpager.widget.ViewPager pages = guide.findViewById(R.id.pager);
		for (int i = 0; i < pages.getAdapter().getCount(); i++)
			guide.findViewById(R.id.relative_layout_cda_next).performClick();
	}

	@Test
	public void cameraIsActivatedByItsBarcode() {
		Home home = server.getHome();
		addFromGatewayPage(R.id.add_ipcam);
		OGGuideActivity guide = follow(OGGuideActivity.class, 5000);
		nextThroughGuide(guide);
		OGActivateActivity activate = follow(OGActivateActivity.class, 5000);
		com.ralvovo.zxing.client.android.CaptureActivity scanner = follow(com.ralvovo.zxing.client.android.CaptureActivity.class, 5000);
		scan(scanner, "SNCAM0003");
		returnTo(activate, scanner);
		await("the camera on the gateway", () -> home.gateway(20001).cameras.stream().anyMatch(c -> c.uid == 30003), 5000);
		await("the success screen", () -> activate.getString(R.string.activate_success).contentEquals(((TextView) activate.findViewById(R.id.activateText)).getText()), 5000);
		await("the guide told", activate::isFinishing, 5000);
		returnTo(guide, activate);
		assertEquals(guide.getString(R.string.completed), ((TextView) guide.findViewById(R.id.relative_layout_cda_next)).getText().toString());
	}

	@Test
	public void sensorIsActivatedByItsTypedSerialWhenTheScanTimesOut() {
		Home home = server.getHome();
		addFromGatewayPage(R.id.add_sensor);
		OGGuideActivity guide = follow(OGGuideActivity.class, 5000);
		nextThroughGuide(guide);
		OGActivateActivity activate = follow(OGActivateActivity.class, 5000);
		com.ralvovo.zxing.client.android.CaptureActivity scanner = follow(com.ralvovo.zxing.client.android.CaptureActivity.class, 5000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		assertTrue(scanner.isFinishing());
		returnTo(activate, scanner);
		OGSubActivateActivity typed = follow(OGSubActivateActivity.class, 5000);
		((android.widget.EditText) typed.findViewById(R.id.subActivateEditText)).setText("SNPIR0008");
		typed.findViewById(R.id.relative_layout_cda_next).performClick();
		returnTo(activate, typed);
		await("the motion sensor on the gateway", () -> home.gateway(20001).sensors.stream().anyMatch(x -> x.uid == 40008), 5000);
		await("the success screen", () -> activate.getString(R.string.activate_success).contentEquals(((TextView) activate.findViewById(R.id.activateText)).getText()), 5000);
	}

	@Test
	public void anUnknownSerialIsRefused() {
		addFromGatewayPage(R.id.add_ipcam);
		nextThroughGuide(follow(OGGuideActivity.class, 5000));
		OGActivateActivity activate = follow(OGActivateActivity.class, 5000);
		com.ralvovo.zxing.client.android.CaptureActivity scanner = follow(com.ralvovo.zxing.client.android.CaptureActivity.class, 5000);
		scan(scanner, "SNNOBODY");
		returnTo(activate, scanner);
		android.app.AlertDialog refusal = dialogSaying(activate.getString(R.string.cda_code_sameas302_301), 5000);
		refusal.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		await("the screen closed by OK", activate::isFinishing, 2000);
	}

	/** The phone on a Wi-Fi network with this name, whose DHCP gateway is this machine (loopback). */
	static void onWifi(String ssid) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
		android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wm).setConnectionInfo(info);
		android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, low byte first
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** Access points around the phone (2.4 GHz), and the system's "scan done" broadcast. */
	static void accessPoints(String... ssidAndBssid) {
		java.util.List<android.net.wifi.ScanResult> found = new java.util.ArrayList<>();
		for (int i = 0; i < ssidAndBssid.length; i += 2) {
			android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
			r.SSID = ssidAndBssid[i];
			r.BSSID = ssidAndBssid[i + 1];
			r.frequency = 2437;
			r.capabilities = "[WPA2-PSK-CCMP][ESS]";
			found.add(r);
		}
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(found);
		RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Test
	public void chooserAndGuideSetUpAGatewayFoundByItsAccessPointThroughSmartConfig() throws Exception {
		Home home = server.getHome();
		Home.Pending cabin = home.unactivated.remove("SNOPU0002");
		cabin.online = false;
		String apBssid = "00:1a:2b:00:00:02";
		home.unactivated.put(apBssid, cabin);
		System.setProperty("smartconfig.host", "127.0.0.1");
		try (com.ralvovo.standin.LanDevice gateway = new com.ralvovo.standin.LanDevice(server, apBssid, new byte[] {0, 0x1a, 0x2b, 0, 0, 2}).start()) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			OGGuideActivity guide = addDevice(R.id.opu, OGGuideActivity.class);
			nextThroughGuide(guide);
			OGActivateActivity activate = follow(OGActivateActivity.class, 5000);
			accessPoints("HomeNet", "02:00:00:00:00:01", "PELLENOR_C4MI", apBssid);
			android.app.AlertDialog wireless = dialogSaying(activate.getString(R.string.set_up_wireless_opu), 5000);
			assertEquals(apBssid, server.getRequests("REQUEST_ACTIVATION").get(0).get("SN"));
			wireless.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			android.app.AlertDialog password = dialogSaying(String.format(activate.getString(R.string.enter_ssid_password), "HomeNet"), 5000);
			((android.widget.EditText) password.findViewById(R.id.ssid_password)).setText("homenet-key");
			password.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// the gateway may join before the hand-over's answer is read: then "System is activating" is skipped
			await("the gateway joined the account", () -> home.gatewaysOf(home.findLogin("demo")).stream().anyMatch(g -> g.uid == 20002), 10000);
			assertTrue(new String(gateway.configs.get(0), java.nio.charset.StandardCharsets.ISO_8859_1).contains("homenet-key"));
			await("the activation screen closing on the success", activate::isFinishing, 5000);
			assertEquals(0, shadowOf(activate).getResultIntent().getIntExtra("Result", -1));
		} finally {
			System.clearProperty("smartconfig.host");
		}
	}

	/** The wizard's action button (onNext) once the page it waits on is in front. */
	static void next(AddWifiDeviceActivity wizard, int page) {
		androidx.viewpager.widget.ViewPager pages = wizard.findViewById(R.id.pager);
		await("step " + page, () -> pages.getCurrentItem() == page, 3000);
		wizard.findViewById(R.id.action_button).performClick();
	}

	@Test
	public void wifiCameraWizardGivesTheCameraTheHomeWifi() throws Exception {
		Home home = server.getHome();
		home.unactivated.get("SNCAM0003").online = false;
		try (com.ralvovo.standin.LanDevice camera = new com.ralvovo.standin.LanDevice(server, "SNCAM0003", new byte[] {0, 0x1a, 0x2b, 0, 0, 3}).start()) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			AddIpcamActivity wizard = addDevice(R.id.ipcam, AddIpcamActivity.class);
			next(wizard, 0);
			next(wizard, 1);
			com.ralvovo.zxing.client.android.CaptureActivity scanner = follow(com.ralvovo.zxing.client.android.CaptureActivity.class, 5000);
			scan(scanner, "SNCAM0003");
			returnTo(wizard, scanner);
			androidx.viewpager.widget.ViewPager pages = wizard.findViewById(R.id.pager);
			await("the step joining the camera's own network", () -> pages.getCurrentItem() == 2, 5000);
			onWifi("miife_AM0003");
			next(wizard, 2);
			await("the home network step", () -> pages.getCurrentItem() == 3, 5000);
			accessPoints("HomeNet", "02:00:00:00:00:01", "miife_AM0003", "02:00:00:00:00:03");
			android.widget.ListView aps = wizard.findViewById(R.id.ap_list);
			View[] homeNet = new View[1];
			await("the home network listed", () -> (homeNet[0] = listRow(aps, "HomeNet")) != null, 3000);
			int position = -1;
			for (int i = 0; i < aps.getAdapter().getCount(); i++)
				if ("HomeNet".equals(String.valueOf(aps.getAdapter().getItem(i))))
					position = i;
			aps.performItemClick(homeNet[0], position, position);
			await("the password step", () -> pages.getCurrentItem() == 4, 3000);
			((android.widget.EditText) wizard.findViewById(R.id.ap_key)).setText("homenet-key");
			wizard.findViewById(R.id.action_button).performClick();
			await("the camera told the home network", () -> !camera.configs.isEmpty(), 10000);
			await("the camera joined the gateway", () -> home.gateway(20001).cameras.stream().anyMatch(c -> c.uid == 30003), 5000);
			await("the wizard's last page", () -> wizard.getString(R.string.close).contentEquals(((TextView) wizard.findViewById(R.id.action_button)).getText()), 10000);
		}
	}

	/** Signs in with the classic set-up on the home Wi-Fi and picks this kind on the device list's add page. */
	private <T extends android.app.Activity> T addDevice(int kind, Class<T> first) {
		classicSetup();
		onWifi("HomeNet");
		drawer(signIn(), R.string.set_device);
		OGDeviceListActivity list = follow(OGDeviceListActivity.class, 5000);
		((androidx.viewpager.widget.ViewPager) list.findViewById(R.id.device_mgmt_pager)).setCurrentItem(1);
		list.findViewById(kind).performClick();
		list.findViewById(R.id.action_button).performClick();
		return follow(first, 5000);
	}

	/**
	 * A Wi-Fi contact sensor off line under serial SNWCS0015, whose set-up the server answers with this code; signs in
	 * with the classic set-up on the home Wi-Fi and scans the sensor into the Wi-Fi sensor wizard.
	 */
	private AddWifiSensorActivity wifiSensorWizard(String setupCode) {
		Home.Pending sensor = new Home.Pending(Home.KIND_SENSOR, "WIFI_CONTACT", 40015, "Back Door", "5905", "Wifi Contact Sensor");
		sensor.online = false;
		sensor.setupCode = setupCode;
		server.getHome().unactivated.put("SNWCS0015", sensor);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		AddWifiSensorActivity wizard = addDevice(R.id.sensor, AddWifiSensorActivity.class);
		next(wizard, 0);
		com.ralvovo.zxing.client.android.CaptureActivity scanner = follow(com.ralvovo.zxing.client.android.CaptureActivity.class, 5000);
		scan(scanner, "SNWCS0015");
		returnTo(wizard, scanner);
		return wizard;
	}

	@Test
	public void wifiSensorWizardHandsTheHomeWifiOverByEspTouch() throws Exception {
		Home home = server.getHome();
		System.setProperty("esptouch.host", "127.0.0.1");
		try (com.ralvovo.standin.LanDevice device = new com.ralvovo.standin.LanDevice(server, "SNWCS0015", new byte[] {0, 0x1a, 0x2b, 0, 0, 0x15}).start()) {
			AddWifiSensorActivity wizard = wifiSensorWizard("6203");
			androidx.viewpager.widget.ViewPager pages = wizard.findViewById(R.id.pager);
			await("the password step, the network steps left out", () -> pages.getAdapter().getCount() == 2 && pages.getCurrentItem() == 1, 5000);
			assertEquals("HomeNet", ((TextView) wizard.findViewById(R.id.ap_ssid)).getText().toString());
			((android.widget.EditText) wizard.findViewById(R.id.ap_key)).setText("homenet-key");
			wizard.findViewById(R.id.action_button).performClick();
			// found once the app's "esptouch" thread, which sets the hand-over 6 s on, has ended: only then do the 6 s below reach it
			await("the sensor found by ESP-Touch", () -> !device.esptouch.isEmpty()
					&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "esptouch".equals(t.getName())), 10000);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
			await("the sensor told the home network", () -> !device.configs.isEmpty(), 10000);
			await("the sensor on the gateway", () -> home.gateway(20001).sensors.stream().anyMatch(x -> x.uid == 40015), 5000);
			follow(OGGuideActivity.class, 5000);
		} finally {
			System.clearProperty("esptouch.host");
		}
	}

	@Test
	public void wifiSensorWizardHandsTheHomeWifiOverByTiSmartConfig() throws Exception {
		Home home = server.getHome();
		System.setProperty("smartconfig.host", "127.0.0.1");
		try (com.ralvovo.standin.LanDevice device = new com.ralvovo.standin.LanDevice(server, "SNWCS0015", new byte[] {0, 0x1a, 0x2b, 0, 0, 0x15}).start()) {
			AddWifiSensorActivity wizard = wifiSensorWizard("6204");
			androidx.viewpager.widget.ViewPager pages = wizard.findViewById(R.id.pager);
			await("the password step, the device's network steps passed over", () -> pages.getCurrentItem() == 3, 5000);
			((android.widget.EditText) wizard.findViewById(R.id.ap_key)).setText("homenet-key");
			wizard.findViewById(R.id.action_button).performClick();
			// TI SmartConfig's frames go to the phone's DHCP gateway (this machine); then the device is looked for there
			await("the sensor on the gateway", () -> home.gateway(20001).sensors.stream().anyMatch(x -> x.uid == 40015), 15000);
			assertTrue(new String(device.configs.get(0), java.nio.charset.StandardCharsets.ISO_8859_1).contains("homenet-key"));
			// the TI set-up sends on for 60 s (it stops on an add result, which needs three answers): stopped so no later test's device hears it
			((TiDeviceActivator) org.robolectric.util.ReflectionHelpers.getField(wizard, "serverSettingTask")).stop();
		} finally {
			System.clearProperty("smartconfig.host");
		}
	}

	@Test
	public void gatewayIsReplacedByANewOneScannedIn() {
		Home home = server.getHome();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		drawer(signIn(), R.string.set_device);
		OGDeviceListActivity list = follow(OGDeviceListActivity.class, 5000);
		await("the gateway page", () -> shown(list.findViewById(R.id.device_page_layout)), 5000);
		list.findViewById(R.id.device_page_layout).performClick();
		com.ralvovo.dragon.device.OGDeviceModifyOpuActivity settings = follow(com.ralvovo.dragon.device.OGDeviceModifyOpuActivity.class, 5000);
		settings.findViewById(R.id.replaceNewOpuBtn).performClick();
		OGGuideActivity guide = follow(OGGuideActivity.class, 5000);
		nextThroughGuide(guide);
		OGActivateActivity activate = follow(OGActivateActivity.class, 5000);
		com.ralvovo.zxing.client.android.CaptureActivity scanner = follow(com.ralvovo.zxing.client.android.CaptureActivity.class, 5000);
		scan(scanner, "SNOPU0002");
		returnTo(activate, scanner);
		await("the cameras and sensors on the new gateway", () -> home.gateway(20002) != null && home.gateway(20002).cameras.size() == 2 && home.gateway(20001) == null, 5000);
		assertEquals("20001", server.getRequests("REPLACE_OPU").get(0).get("OLD_OPU_UID"));
		await("the success screen", () -> activate.getString(R.string.activate_success).contentEquals(((TextView) activate.findViewById(R.id.activateText)).getText()), 5000);
		// the result goes back to the gateway's settings, which open the arm page to acknowledge the activation
		await("the activation screen done", activate::isFinishing, 5000);
		shadowOf(settings).receiveResult(guide.getIntent(), shadowOf(activate).getResultCode(), shadowOf(activate).getResultIntent());
		com.ralvovo.dragon.arm.OGArmActivity arm = follow(com.ralvovo.dragon.arm.OGArmActivity.class, 5000);
		dialogSaying(arm.getString(R.string.system_activated_detail), 3000).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		await("the activation acknowledged", () -> !server.getRequests("CONFIRM_ACTIVATION_ACK").isEmpty(), 3000);
	}
}
