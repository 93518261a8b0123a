package com.ralvovo.dragon.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import antistatic.spinnerwheel.AbstractWheel;

import com.github.mikephil.charting.charts.LineChart;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.activitytracker.OGActivityTrackerActivity;
import com.ralvovo.dragon.activitytracker.OGMurataAlertSettingActivity;
import com.ralvovo.dragon.activitytracker.OGMurataChartsActivity;
import com.ralvovo.dragon.activitytracker.OGMurataLogsActivity;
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
		assertEquals("COOL", thermostat.setting("CTRL", "MODE", ""));
		assertEquals("FAN AUTO", thermostat.setting("CTRL", "FAN", ""));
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

	@Test
	public void bedSensorHeartRateChartLogAndAlertBounds() {
		Home home = server.getHome();
		home.gateway(20001).sensors.add(home.sensor(40040, "Bed", "5960", "BedSensor", "40"));
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 30; i++) {
			Home.ActivityRecord sample = new Home.ActivityRecord();
			sample.sensorUid = 40040;
			sample.time = now - i * 300_000L;
			sample.value = i % 10;
			home.activity.add(sample);
		}
		tile(home(), R.string.activity);
		OGActivityTrackerActivity tracker = follow(OGActivityTrackerActivity.class, 3000);
		await("the bed sensor", () -> text(tracker, "Bed") != null, 3000);
		click(tracker, "Bed");
		OGMurataChartsActivity charts = follow(OGMurataChartsActivity.class, 3000);
		LineChart heartRate = charts.findViewById(R.id.murata_chart_heart_rate);
		// the chart shows the last three hours: all 30 samples, heart rate and its variability
		await("the heart-rate chart", () -> heartRate.getData() != null && heartRate.getData().getEntryCount() == 60, 3000);

		charts.findViewById(R.id.murata_see_heart_rate_log_textview).performClick();
		OGMurataLogsActivity log = follow(OGMurataLogsActivity.class, 3000);
		ListView rows = log.findViewById(R.id.log_listView);
		await("the log", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 30, 3000);

		charts.findViewById(R.id.murata_send_alert_textview).performClick();
		OGMurataAlertSettingActivity alerts = follow(OGMurataAlertSettingActivity.class, 3000);
		TextView below = alerts.findViewById(R.id.murata_heart_rate_alert_below_value);
		TextView above = alerts.findViewById(R.id.murata_heart_rate_alert_above_value);
		await("the sensor's bounds", () -> "120".contentEquals(above.getText()), 3000);
		assertEquals("40", below.getText().toString());
		NumberPicker lower = alerts.findViewById(R.id.number_picker_below);
		lower.setValue(50);
		shadowOf(lower).getOnValueChangeListener().onValueChange(lower, 40, 50);
		barItem(alerts, 0);
		await("the new bound at the sensor", () -> "50".equals(setting(40040, "BED_SENSOR_SETTING", "HEART_RATE_LOWER_BOUND")), 3000);
		assertEquals("120", setting(40040, "BED_SENSOR_SETTING", "HEART_RATE_UPPER_BOUND"));
	}
}
