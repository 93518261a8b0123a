package com.ralvovo.dragon.innovateCda;

import static com.ralvovo.dragon.health.comgo.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.innovateCda.fragment.CdaBaseFragment;
import com.ralvovo.dragon.innovateCda.state.CdaState.StateId;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ralvovo.standin.Home;
import com.ralvovo.standin.LanDevice;
import com.ralvovo.standin.QrCamera;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CdaWizardTest extends CloudTest {

	@Before
	public void grants() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
		com.ralvovo.dragon.innovateCda.model.CdaRecords.INSTANCE.clearRecords(app);
	}

	@Test
	public void wizardAddsASensorByTypedSerialToTheHomeThenOffersTheSubscriptionAndTutorial() {
		InnovateCdaActivity cda = openWizard(signIn());
		typeSerial(cda, "SNPIR0008");
		await("the location step", () -> at(cda) == StateId.STATE_SET_LOCATION, 5000);
		assertEquals("SNPIR0008", server.getRequests("ACTIVATE_DEVICE").get(0).get("SN"));

		firstPlaceThenPastTheGuide(cda);

		await("the activation", () -> at(cda) == StateId.STATE_CDA_RESULT, 20_000);
		assertTrue(server.getHome().gateway(20001).sensors.stream().anyMatch(s -> s.uid == 40008));
		assertTrue(showing(cda, R.id.success_done));
		view(cda, R.id.success_done).performClick();
		runFor("the subscription offer", () -> at(cda) == StateId.STATE_SUBSCRIBE, 5000);
		view(cda, R.id.subscribe_button).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(store);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		view(cda, R.id.layout_common_cda_next).performClick();
		runFor("the tutorial", () -> at(cda) == StateId.STATE_APP_TUTORIAL, 5000);
		view(cda, R.id.layout_common_cda_next).performClick();
		runFor("the wizard closing", cda::isFinishing, 5000);
	}

	@Test
	public void anUnknownSerialShowsTheFailureAndTryAgainReturnsToTyping() {
		InnovateCdaActivity cda = openWizard(signIn());
		typeSerial(cda, "SNNONE0000");
		await("the result", () -> at(cda) == StateId.STATE_CDA_RESULT, 5000);
		assertEquals("SNNONE0000", server.getRequests("ACTIVATE_DEVICE").get(0).get("SN"));
		assertTrue(view(cda, R.id.group_fail_buttons).isShown());
		assertTrue(!view(cda, R.id.success_done).isShown());

		view(cda, R.id.try_again).performClick();
		runFor("typing again", () -> at(cda) == StateId.STATE_MANUAL_ENTER_SN, 5000);
		((EditText) view(cda, R.id.edit_text_sn)).setText("SNPIR0008");
		view(cda, R.id.layout_common_cda_next).performClick();
		await("the location step", () -> at(cda) == StateId.STATE_SET_LOCATION, 5000);
	}

	@Test
	public void wizardScansAWifiSensorsLabelGivesItTheHomeWifiAndPlacesItAtANewLocation() throws Exception {
		Home.Pending sensor = new Home.Pending(Home.KIND_SENSOR, "WIFI_CONTACT", 40021, "Patio Door", "5903", "Magnetic Sensor");
		sensor.deviceType = "10";
		sensor.online = false;
		server.getHome().unactivated.put("SNWCT0021", sensor);
		homeWifi();
		try (LanDevice device = new LanDevice(server, "SNWCT0021", new byte[] {2, 0, 0, 0, 0, 0x21}).start()) {
			InnovateCdaActivity cda = openWizard(signIn());
			next(cda, StateId.STATE_FIND_QR_CODE);
			page(cda, StateId.STATE_START_SCAN_QR_CODE);
			assertTrue(QrCamera.show(((CompoundBarcodeView) view(cda, R.id.barcode_scanner)).getBarcodeView(), "SNWCT0021"));
			await("the location step", () -> at(cda) == StateId.STATE_SET_LOCATION, 5000);

			((EditText) view(cda, R.id.edit_text_location_name)).setText("Garden");
			view(cda, R.id.layout_common_cda_next).performClick();
			runFor("the guide", () -> at(cda) == StateId.STATE_BROWSE_SETUP, 5000);
			// Next sends the name (setVirtualOpuName) and brings up the guide on the main looper alone: the request reaches the server on its own
			await("the location's name at the server", () -> !server.getRequests("SET_VIRTUAL_OPU_NAME").isEmpty(), 5000);
			assertEquals("Garden", server.getRequests("SET_VIRTUAL_OPU_NAME").get(0).get("NAME"));
			view(cda, R.id.btn_skip).performClick();
			next(cda, StateId.STATE_BROWSE_SETUP);

			runFor("the Wi-Fi step", () -> at(cda) == StateId.STATE_SETUP_WIFI_AP, 5000);
			view(cda, R.id.choose_network_text_view).performClick();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			Dialog networks = ShadowDialog.getLatestDialog();
			RecyclerView aps = networks.findViewById(R.id.discovered_recycler_view);
			runFor("the networks", () -> aps.getChildCount() == 1, 2000);
			tap(aps.getChildAt(0));
			((EditText) view(cda, R.id.password_edit_text)).setText("homenet-key");
			view(cda, R.id.layout_common_cda_next).performClick();

			await("the activation", () -> at(cda) == StateId.STATE_CDA_RESULT, 20_000);
			assertTrue(device.isOnline());
			assertTrue(showing(cda, R.id.success_done));
			Home.Gateway garden = null;
			for (Home.Gateway g : server.getHome().gateways)
				if ("Garden".equals(g.name))
					garden = g;
			assertNotNull(garden);
			assertEquals("99", garden.typeId);
			assertEquals(40021, garden.sensors.get(0).uid);
		}
	}

	@Test
	public void anActivationStillRunningWhenTheUserLeavesResumesWhenTheAppComesBack() {
		Home.Pending camera = server.getHome().unactivated.get("SNCAM0003");
		camera.online = false;
		camera.setupCode = "6200";
		OGFamilyAppActivity main = signIn();
		InnovateCdaActivity cda = openWizard(main);
		typeSerial(cda, "SNCAM0003");
		await("the location step", () -> at(cda) == StateId.STATE_SET_LOCATION, 5000);
		firstPlaceThenPastTheGuide(cda);
		await("the camera waited for", () -> !server.getRequests("REQUEST_ACTIVATION").isEmpty(), 10_000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals("still waiting for the camera (6200)", StateId.STATE_CDA_PROGRESS, at(cda));

		// the user leaves the app (its link to the cloud closes) and the wizard is gone with its view model;
		// back on the main screen the app signs in again and reopens the wizard at the running activation
		RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		cda.getViewModelStore().clear();
		cda.finish();
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		InnovateCdaActivity resumed = follow(InnovateCdaActivity.class, 15_000);
		page(resumed, StateId.STATE_CDA_PROGRESS);
		assertEquals(0, ((ViewPager) resumed.findViewById(R.id.viewpager)).getCurrentItem());

		com.ralvovo.dragon.innovateCda.model.CdaViewModel wizard = new androidx.lifecycle.ViewModelProvider(resumed)
				.get(com.ralvovo.dragon.innovateCda.model.CdaViewModel.class);
		await("the camera waited for again", () -> wizard.getProgressLiveData().getValue() != null, 10_000);
		server.deviceOnline("SNCAM0003");
		await("the activation", () -> at(resumed) == StateId.STATE_CDA_RESULT, 10_000);
		assertTrue(showing(resumed, R.id.success_done));
		assertTrue(server.getHome().gateway(20001).cameras.stream().anyMatch(c -> c.uid == 30003));
	}

	@Test
	public void zwaveSwitchIsExcludedThenIncludedWithItsDskIntoTheChosenGateway() {
		server.getHome().zwaveInRange.get(0).dsk = "12345";
		InnovateCdaActivity cda = openWizard(signIn());
		page(cda, StateId.STATE_FIND_QR_CODE);
		view(cda, R.id.add_zwave_button).performClick();
		page(cda, StateId.STATE_SELECT_ZWAVE_BRAND);
		tap(row((RecyclerView) view(cda, R.id.zwave_brand_select_recycler_view), 0));
		page(cda, StateId.STATE_SELECT_ZWAVE_DEVICE);
		RecyclerView models = (RecyclerView) view(cda, R.id.zwave_device_select_recycler_view);
		await("the models", () -> models.getAdapter() != null && models.getAdapter().getItemCount() == 2, 5000);
		tap(row(models, 0));
		page(cda, StateId.STATE_SET_LOCATION);
		firstPlaceThenPastTheGuide(cda);

		next(cda, StateId.STATE_ZWAVE_EXCLUDE);
		await("the exclusion", () -> at(cda) == StateId.STATE_CDA_RESULT, 10_000);
		assertEquals("20001", server.getRequests("EXCLUDE_ZWAVE").get(0).get("OPU_UID"));
		view(cda, R.id.success_done).performClick();
		next(cda, StateId.STATE_ZWAVE_INCLUDE);
		await("the DSK asked", () -> at(cda) == StateId.STATE_ZWAVE_SET_DSK, 10_000);
		((EditText) view(cda, R.id.dsk_edit_text)).setText("12345");
		view(cda, R.id.ok_button).performClick();
		await("the inclusion", () -> at(cda) == StateId.STATE_CDA_RESULT, 10_000);
		assertTrue(showing(cda, R.id.success_done));
		assertTrue(server.getHome().gateway(20001).sensors.stream().anyMatch(s -> s.uid == 40009));
	}

	/** Opens the add-a-device wizard from the main screen's drawer and passes its first step. */
	static InnovateCdaActivity openWizard(OGFamilyAppActivity main) {
		drawer(main, R.string.add_a_device);
		InnovateCdaActivity cda = follow(InnovateCdaActivity.class, 5000);
		next(cda, StateId.STATE_PREPARE_SYSTEM);
		return cda;
	}

	/** Waits on the scanning step until typing the serial is offered (after 20 s without a code), types this one and goes on. */
	static void typeSerial(InnovateCdaActivity cda, String serial) {
		next(cda, StateId.STATE_FIND_QR_CODE);
		page(cda, StateId.STATE_START_SCAN_QR_CODE);
		runFor("typing offered after 20 s without a code", () -> at(cda) == StateId.STATE_MANUAL_ENTER_SN, 25_000);
		((EditText) view(cda, R.id.edit_text_sn)).setText(serial);
		view(cda, R.id.layout_common_cda_next).performClick();
	}

	/** Picks the first place offered, then skips the setup guide that follows and passes it. */
	static void firstPlaceThenPastTheGuide(InnovateCdaActivity cda) {
		RecyclerView places = (RecyclerView) view(cda, R.id.recyclerview);
		runFor("the places", () -> places.getChildCount() > 0, 2000);
		((RadioButton) row(places, 0).findViewById(R.id.radioButton)).performClick();
		view(cda, R.id.layout_common_cda_next).performClick();
		runFor("the guide", () -> at(cda) == StateId.STATE_BROWSE_SETUP, 5000);
		view(cda, R.id.btn_skip).performClick();
		next(cda, StateId.STATE_BROWSE_SETUP);
	}

	/** The phone on the 2.4 GHz home Wi-Fi (its router at this machine), another network in reach on 5 GHz. */
	static void homeWifi() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"HomeNet\"");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(info).setFrequency(2437);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F;
		shadowOf(wifi).setDhcpInfo(dhcp);
		shadowOf(wifi).setScanResults(java.util.Arrays.asList(ap("HomeNet", "02:00:00:00:00:01", 2437), ap("Office5G", "02:00:00:00:00:02", 5180)));
	}

	static ScanResult ap(String ssid, String bssid, int frequency) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.frequency = frequency;
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return r;
	}

	static void tap(View v) {
		clickable(v).performClick();
	}

	/** The step the wizard shows: the state of its current page. */
	static StateId at(InnovateCdaActivity cda) {
		CdaBaseFragment f = current(cda);
		return f == null ? null : f.getStateId();
	}

	/** The fragment of the pager's current page, once it is up. */
	static CdaBaseFragment current(InnovateCdaActivity cda) {
		ViewPager pager = cda.findViewById(R.id.viewpager);
		if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() <= pager.getCurrentItem())
			return null;
		Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		return f instanceof CdaBaseFragment && f.isResumed() ? (CdaBaseFragment) f : null;
	}

	static void page(InnovateCdaActivity cda, StateId state) {
		runFor("step " + state, () -> at(cda) == state, 5000);
	}

	/** A view of the current step's page. */
	static View view(InnovateCdaActivity cda, int id) {
		CdaBaseFragment f = current(cda);
		assertNotNull("no current step", f);
		View v = f.getView().findViewById(id);
		assertNotNull("no such view on " + f.getStateId(), v);
		return v;
	}

	/** Waits for the step, then presses its Next. */
	static void next(InnovateCdaActivity cda, StateId state) {
		page(cda, state);
		view(cda, R.id.layout_common_cda_next).performClick();
	}

	@Test
	public void twoLabelsScannedAtOnceActivateOnlyTheLastOne() throws Exception {
		InnovateCdaActivity cda = openWizard(signIn());
		next(cda, StateId.STATE_FIND_QR_CODE);
		page(cda, StateId.STATE_START_SCAN_QR_CODE);
		com.journeyapps.barcodescanner.BarcodeView scanner = ((CompoundBarcodeView) view(cda, R.id.barcode_scanner)).getBarcodeView();
		assertTrue(QrCamera.show(scanner, "SNCAM0003"));
		assertTrue(QrCamera.show(scanner, "SNPIR0008"));
		await("the location step", () -> at(cda) == StateId.STATE_SET_LOCATION, 5000);
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, server.getRequests("ACTIVATE_DEVICE").size());
		assertEquals("SNPIR0008", server.getRequests("ACTIVATE_DEVICE").get(0).get("SN"));
	}
}
