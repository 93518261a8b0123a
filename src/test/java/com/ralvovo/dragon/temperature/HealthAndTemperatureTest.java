package com.ralvovo.dragon.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import antistatic.spinnerwheel.AbstractWheel;

import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.device.ScreenTest;
import com.ralvovo.dragon.dispenser.OGHealthActivity;
import com.ralvovo.dragon.dispenser.PillDispenserDetailedLogActivity;
import com.ralvovo.dragon.dispenser.PillDispenserSettingActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's energy and health tiles: temperature pager and dials, thermostat, pill dispenser, heart-rate data. */
@RunWith(RobolectricTestRunner.class)
public class HealthAndTemperatureTest extends ScreenTest {

	@Test
	public void thermostatDialSetsItsPointsModeAndFan() {
		Home home = server.getHome();
		Home.Sensor thermostat = home.sensor(40050, "Hall Thermostat", "5700", "Thermostat", "50");
		home.gateway(20001).sensors.add(thermostat);
		OGFamilyAppActivity main = home();
		tile(main, R.string.energy);
		OGTemperatureActivity pager = follow(OGTemperatureActivity.class, 3000);
		await("the thermostat's row", () -> text(pager, "Hall Thermostat") != null, 3000);
		click(pager, "Hall Thermostat");
		OGNetXThermostatSettingsActivity dial = follow(OGNetXThermostatSettingsActivity.class, 3000);
		await("the room's degrees", () -> "72".contentEquals(((TextView) dial.findViewById(R.id.temperature_degrees)).getText()), 3000);
		assertTrue(((RadioButton) dial.findViewById(R.id.mode_auto_button)).isChecked());

		SeekArc arc = dial.findViewById(R.id.seekArc);
		// (the dial's upper thumb is the cooling point, its lower one the heating point)
		arc.setHeatRestriction(80);
		arc.setCoolRestriction(64);
		dial.findViewById(R.id.mode_cool_button).performClick();
		dial.findViewById(R.id.update_button).performClick();
		await("the new points at the thermostat", () -> "80".equals(thermostat.setting("CTRL", "COOL_DEGREE", ""))
				&& "64".equals(thermostat.setting("CTRL", "HEAT_DEGREE", "")), 3000);
		// the stand-in stores the pairs one at a time, each followed by a DEVICE_STATUS push: MODE and FAN come after the degrees
		await("the mode and fan at the thermostat", () -> "COOL".equals(thermostat.setting("CTRL", "MODE", ""))
				&& "FAN AUTO".equals(thermostat.setting("CTRL", "FAN", "")), 3000);
		idle(1200); // the dial's one-second wait (a timer thread) runs out before the screen goes
	}

	@Test
	public void trioSensorDialSetsItsAlertBoundsAndWhichOfItsSensorsReport() {
		Home home = server.getHome();
		Home.Sensor trio = home.sensor(40070, "Den Trio", "10900", "Wifi Trio Sensor", "70");
		java.util.Map<String, String> ctrl = trio.settings("CTRL");
		ctrl.put("DEGREE", "70");
		ctrl.put("LOW_TEMP", "50");
		ctrl.put("HIGH_TEMP", "90");
		home.gateway(20001).sensors.add(trio);
		tile(home(), R.string.energy);
		OGTemperatureActivity pager = follow(OGTemperatureActivity.class, 3000);
		await("the sensor's row", () -> text(pager, "Den Trio") != null, 3000);
		click(pager, "Den Trio");
		OGTrioSensorSettingsActivity dial = follow(OGTrioSensorSettingsActivity.class, 3000);
		await("the room's degrees", () -> "70".contentEquals(((TextView) dial.findViewById(R.id.temperature_degrees)).getText()), 3000);
		assertEquals("50", ((TextView) dial.findViewById(R.id.temperature_below_degree)).getText().toString());
		assertEquals("90", ((TextView) dial.findViewById(R.id.temperature_above_degree)).getText().toString());
		SeekArc arc = dial.findViewById(R.id.seekArc);
		// (a sensor's lower thumb is its cool restriction, its upper one the heat restriction)
		arc.setCoolRestriction(45);
		arc.setHeatRestriction(95);
		ToggleButton contact = dial.findViewById(R.id.enable_contact_sensor_toggle), motion = dial.findViewById(R.id.enable_motion_sensor_toggle);
		contact.setChecked(false);
		motion.setChecked(true);
		dial.findViewById(R.id.update_button).performClick();
		await("the new bounds at the sensor", () -> "45".equals(ctrl.get("LOW_TEMP")) && "95".equals(ctrl.get("HIGH_TEMP")), 3000);
		awaitSetting(40070, "SENSOR_CONFIG", "ENABLE_CODE", "2");
		idle(1200); // the dial's one-second wait (a timer thread) runs out before the screen goes
	}

	@Test
	public void aSwitchWaitsOutItsCoolDownBeforeTheNextCommand() {
		tile(home(), R.string.energy);
		OGTemperatureActivity energy = follow(OGTemperatureActivity.class, 3000);
		await("the plug's row", () -> text(energy, "Lamp Plug") != null, 3000);
		android.view.View row = text(energy, "Lamp Plug");
		while (row.findViewById(R.id.switchBtn1) == null)
			row = (android.view.View) row.getParent();
		ToggleButton plug = row.findViewById(R.id.switchBtn1);
		plug.performClick();
		await("the plug off", () -> !server.getHome().sensor("40003").on, 3000);
		server.clearRequests();
		plug.performClick();
		idle(300);
		assertFalse(plug.isChecked());
		assertTrue(server.getRequests("SENSORDATACTRL").isEmpty());
		assertFalse(server.getHome().sensor("40003").on);
	}

	@Test
	public void pillDispenserScheduleAndLogFromTheHealthTile() {
		Home home = server.getHome();
		Home.Sensor pills = home.sensor(40060, "Pills", "5430", "Pill Dispenser", "60");
		long taken = System.currentTimeMillis() - 3_600_000L;
		pills.settings("PILLTAKEN").put("TIME", String.valueOf(taken));
		pills.settings("PILLTAKEN").put("STATUS", "1");
		home.gateway(20001).sensors.add(pills);
		tile(home(), R.string.health);
		OGHealthActivity health = follow(OGHealthActivity.class, 3000);
		await("the dispenser's row", () -> text(health, "Pills") != null, 3000);

		health.findViewById(R.id.pill_dispenser_layout).performClick();
		PillDispenserSettingActivity schedule = follow(PillDispenserSettingActivity.class, 3000);
		schedule.findViewById(R.id.addView).performClick();
		schedule.findViewById(R.id.addView).performClick();
		// slot 1 deleted, slots 2 and 3 ten minutes apart: refused
		schedule.findViewById(R.id.addView).performClick();
		((AbstractWheel) schedule.findViewById(R.id.pill_dispenser_time3_minute_wheel)).setCurrentItem(1);
		schedule.findViewById(R.id.time1_delete_image).performClick();
		barItem(schedule, 0);
		dialogSaying(schedule.getString(R.string.the_time_interval_needs_20_minutes), 1000);
		confirm();
		schedule.findViewById(R.id.pill_dispenser_time2_View).performClick();
		assertTrue(shown(schedule.findViewById(R.id.pill_dispenser_time2_WheelView)));
		((AbstractWheel) schedule.findViewById(R.id.pill_dispenser_time2_hour_wheel)).setCurrentItem(6);
		((AbstractWheel) schedule.findViewById(R.id.pill_dispenser_time2_ampm_wheel)).setCurrentItem(1);
		assertEquals("07:00 PM", ((TextView) schedule.findViewById(R.id.pill_dispenser_time2_Text)).getText().toString());
		((ToggleButton) schedule.findViewById(R.id.enable_schedule_toggle)).setChecked(true);
		barItem(schedule, 0);
		await("the schedule at the dispenser", () -> home.ctrlSchedules.stream().filter(x -> x.sensorUid == 40060).count() == 2, 3000);
		assertTrue(home.ctrlSchedules.stream().anyMatch(x -> x.sensorUid == 40060 && x.time.equals("1900") && "1".equals(x.status)));
		confirm();
		assertTrue(schedule.isFinishing());

		health.findViewById(R.id.pill_dispenser_log_layout).performClick();
		PillDispenserDetailedLogActivity log = follow(PillDispenserDetailedLogActivity.class, 3000);
		await("the time the pills were taken", () -> text(log, DateUtils.formatMillisDateTime(String.valueOf(taken))) != null, 3000);
	}
}
