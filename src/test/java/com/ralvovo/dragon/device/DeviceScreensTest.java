package com.ralvovo.dragon.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.cda.OGGuideActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

		OGDeviceListActivity list = drawer(home(), 1, OGDeviceListActivity.class);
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
		await("the plug off", () -> shadowOf(((ImageView) sensors.getChildAt(2).findViewById(R.id.device_status1_image_view))
				.getDrawable()).getCreatedFromResId() == R.drawable.device_smart_plug_off, 3000);

		ActionBar bar = list.findViewById(R.id.action_bar);
		bar.getItem(0).getView().findViewById(R.id.gd_action_bar_item).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.btn_device_type).performClick();
		Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OGGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(0, guide.getIntExtra("GUIDE_TYPE", -1));
	}

	/** Signs in, opens the device list and taps the gateway "Home". */
	private OGDeviceModifyOpuActivity gatewaySettings() {
		OGDeviceListActivity list = drawer(home(), 1, OGDeviceListActivity.class);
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
		address.findViewById(R.id.gd_action_bar_item).performClick();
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
}
