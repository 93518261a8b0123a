package com.ralvovo.dragon.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutomationJobsTest extends CloudTest {

	/** Signs in and opens the automation tile. */
	private OGAutomationActivity automationPage() {
		tile(signedIn(), R.string.automation);
		return follow(OGAutomationActivity.class, 5000);
	}

	/** Opens the automation page; returns the row of the named device on the first page. */
	private View automationRow(String name) {
		return automationRow(automationPage(), name);
	}

	private static View automationRow(OGAutomationActivity automation, String name) {
		View[] row = new View[1];
		await(name + " on the automation page", () -> (row[0] = listRow(automation.findViewById(R.id.controlsPager), name)) != null, 5000);
		return row[0];
	}

	@Test
	public void automationPageSwitchesThePlug() {
		// a switch the gateway reaches over Wi-Fi: the page lets the user press those (its Z-Wave rows stay greyed)
		Home.Sensor plug = server.getHome().sensor(40015, "Porch Switch", "10400", "Switch", "15");
		plug.functionCode = "256";
		server.getHome().gateway(20001).sensors.add(plug);
		android.widget.ToggleButton button = automationRow("Porch Switch").findViewById(R.id.switchBtn1);
		assertTrue(button.isEnabled());
		assertFalse(button.isChecked());
		button.performClick();
		await("the switch on", () -> plug.on, 5000);
	}

	@Test
	public void automationPageListsTheKindsItDraws() {
		Home home = server.getHome();
		home.gateway(20001).sensors.addAll(java.util.List.of(home.sensor(40016, "Blinds", "5700", "Roller", "16"), home.sensor(40017, "Bell", "10500", "DoorBell", "17"),
				home.sensor(40018, "Garage", "10801", "Wifi Garage Opener", "18"), home.sensor(40019, "Hall Thermostat", "5919", "Thermostat", "19")));
		OGAutomationActivity automation = automationPage();
		automationRow(automation, "Lamp Plug");
		ListView rows = automation.findViewById(R.id.controlsListView);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			names.add(((com.ralvovo.model.SensorInfo) rows.getAdapter().getItem(i)).getDisplayName());
		// the lock, roller, door bell and opener (none with function flag 256) have rows; a thermostat would be a blank one
		assertEquals(java.util.List.of("Lamp Plug", "Ceiling Light", "Front Lock", "Blinds", "Bell", "Garage"), names);
	}

	@Test
	public void smartPlugScheduleRuleStartAfterAndEnergyLogShare() throws Exception {
		automationRow("Lamp Plug").findViewById(R.id.switchLayout).performClick();
		SmartPlugActivity plug = follow(SmartPlugActivity.class, 5000);
		await("the plug's readings", () -> text(plug, R.id.smartplugvoltsTextView).startsWith("120.0"), 5000);
		assertEquals(plug.getString(R.string.enabled), text(plug, R.id.smartplugscheduleEnabledText));

		plug.findViewById(R.id.smartplugscheduleView).performClick();
		SmartPlugScheduleSettingActivity schedule = follow(SmartPlugScheduleSettingActivity.class, 5000);
		schedule.findViewById(R.id.repeat_layout).performClick();
		SmartPlugScheduleRepeatPatternActivity days = follow(SmartPlugScheduleRepeatPatternActivity.class, 5000);
		ListView week = days.findViewById(R.id.single_select_list);
		week.performItemClick(null, 0, 0); // Sunday too
		barItem(days, -1);
		returnTo(schedule, days);
		schedule.findViewById(R.id.enable_schedule_toggle).performClick();
		barItem(schedule, 0);
		Home home = server.getHome();
		// the server drops the plug's schedule entries before it adds the new ones: none at all is not yet the new schedule
		await("the schedule turned off on the server", () -> home.ctrlSchedules.stream().anyMatch(x -> x.sensorUid == 40003)
				&& home.ctrlSchedules.stream().allMatch(x -> x.sensorUid != 40003 || "0".equals(x.status)), 5000);
		assertEquals("1111110", home.ctrlSchedules.stream().filter(x -> x.sensorUid == 40003).findFirst().get().repeatPattern);
		await("the plug shows it", () -> plug.getString(R.string.disabled).equals(text(plug, R.id.smartplugscheduleEnabledText)), 5000);

		plug.findViewById(R.id.smartplugruleView).performClick();
		SmartPlugRuleSettingActivity rule = follow(SmartPlugRuleSettingActivity.class, 5000);
		rule.findViewById(R.id.enable_schedule_toggle).performClick();
		rule.findViewById(R.id.start_after_layout).performClick();
		SmartPlugStartAfterActivity startAfter = follow(SmartPlugStartAfterActivity.class, 5000);
		ListView choices = startAfter.findViewById(R.id.single_select_list);
		choices.performItemClick(null, 3, 3);
		barItem(startAfter, -1);
		returnTo(rule, startAfter);
		assertEquals(rule.getResources().getStringArray(R.array.start_after)[3], text(rule, R.id.start_after));
		barItem(rule, 0);
		await("the rule on the server", () -> "15".equals(home.sensor("40003").settings("CTRL_LINKAGE").get("START_AFTER")), 5000);
		assertEquals("1", home.sensor("40003").settings("CTRL_LINKAGE").get("ENABLE"));
		await("the plug shows it", () -> plug.getString(R.string.enabled).equals(text(plug, R.id.smartplugruleEnabledText)), 5000);

		plug.findViewById(R.id.smartplugenergyView).performClick();
		EnergyLogActivity energy = follow(EnergyLogActivity.class, 5000);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		barItem(energy, 0);
		android.content.Intent chooser = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		android.net.Uri csv = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
		String lines = new String(energy.getContentResolver().openInputStream(csv).readAllBytes());
		assertTrue(lines, lines.startsWith("Time and Date, kWh"));
		assertEquals(1 + 20, lines.split("\n").length);
	}

	@Test
	public void lightThroughTheBridgeSwitchesAndTakesAColour() {
		Home home = server.getHome();
		Home.HueBridge bridge = new Home.HueBridge();
		bridge.opuUid = 20001;
		bridge.mac = "00178801AABB";
		bridge.lights.put("2", "{\"state\":{\"on\":false,\"bri\":120,\"hue\":0,\"sat\":0,\"reachable\":true},\"name\":\"Desk Lamp\",\"modelid\":\"LCT001\"}");
		home.hueBridges.add(bridge);
		home.gateway(20001).sensors.add(home.light(40010, "Desk Lamp", "8", bridge, "2"));

		OGAutomationActivity automation = automationPage();
		// the page asks the bridge for its lights' state: the light's row is then enabled for a touch
		await("the light's row enabled", () -> automationRow(automation, "Desk Lamp").findViewById(R.id.hue_layout).isEnabled(), 5000);
		automationRow(automation, "Desk Lamp").findViewById(R.id.hue_layout).performClick();
		HueActivity hue = follow(HueActivity.class, 5000);
		android.widget.ToggleButton power = hue.findViewById(R.id.hue_switch_btn);
		await("the light's state", power::isEnabled, 5000);
		assertFalse(power.isChecked());
		power.performClick();
		await("the light on at the bridge", () -> bridge.lights.get("2").contains("\"on\":true"), 5000);
		ColorPickerView picker = hue.findViewById(R.id.color_picker);
		await("the colour wheel enabled", picker::isEnabled, 5000);
		assertEquals(120, ((android.widget.SeekBar) hue.findViewById(R.id.hue_seek_bar)).getProgress());
		float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
		picker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x + y / 2, y, 0));
		picker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x + y / 2, y, 0));
		await("the colour at the bridge", () -> bridge.lights.get("2").contains("\"xy\"") && bridge.lights.get("2").contains("\"sat\":127"), 5000);
	}

	@Test
	public void garageOpenerSirenModeAndForeignMatterSetting() {
		Home home = server.getHome();
		Home.Sensor opener = home.sensor(40011, "Garage Door", "10801", "Wifi Garage Opener", "9");
		Home.Sensor gate = home.sensor(40012, "Side Gate", "10802", "Wifi Garage Opener", "10");
		opener.functionCode = gate.functionCode = "256";
		home.gateway(20001).sensors.addAll(java.util.List.of(opener, gate));

		OGAutomationActivity automation = automationPage();
		automationRow(automation, "Garage Door").findViewById(R.id.openerLayout).performClick();
		GarageOpenerSirenSettingActivity siren = follow(GarageOpenerSirenSettingActivity.class, 5000);
		ListView modes = siren.findViewById(R.id.single_select_list);
		await("the siren mode read", () -> modes.getCheckedItemPosition() == 0, 5000);
		modes.performItemClick(null, 1, 1);
		await("the siren on at the server", () -> "1".equals(opener.setting("SENSOR_ALERT_SETTING", "SIREN_ON", "")), 5000);

		automationRow(automation, "Side Gate").findViewById(R.id.family_asyst_opener_layout).performClick();
		SkymeworkSensorSettingActivity setting = follow(SkymeworkSensorSettingActivity.class, 5000);
		ListView actions = setting.findViewById(R.id.single_select_list);
		await("the setting read", () -> actions.getCheckedItemPosition() == 0, 5000);
		actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 1);
		await("the setting at the server", () -> "1".equals(gate.setting("SKYMEWORK_SENSOR_SETTING", "SETTING", "")), 5000);
		assertEquals(1, actions.getCheckedItemPosition());
	}

	@Test
	public void voiceAssistantNamesTheGateway() {
		drawer(signedIn(), R.string.amazon_echo);
		com.ralvovo.dragon.integration.echo.EchoActivity echo = follow(com.ralvovo.dragon.integration.echo.EchoActivity.class, 5000);
		androidx.viewpager.widget.ViewPager pager = echo.findViewById(R.id.controlsPager);
		await("the gateway's page", () -> shown(pager) && listRow(pager, "Lamp Plug") != null, 5000);
		View page = pager.getChildAt(0);
		assertEquals("Home", ((TextView) page.findViewById(R.id.opu_name)).getText().toString());
		page.findViewById(R.id.opu_info_layout).performClick();
		com.ralvovo.dragon.integration.echo.EchoModifyAliasActivity names = follow(com.ralvovo.dragon.integration.echo.EchoModifyAliasActivity.class, 5000);
		ListView pool = names.findViewById(R.id.alias_list);
		View first = pool.getAdapter().getView(0, null, pool);
		String name = ((TextView) first.findViewById(R.id.alias_name)).getText().toString();
		first.findViewById(R.id.alias_layout).performClick();
		barItem(names, 0);
		await("the name at the server", () -> name.equals(server.getHome().gateway(20001).setting("DEVICE_ALIAS", "ECHO", "")), 5000);
		await("the picker closed on the answer", names::isFinishing, 5000);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
