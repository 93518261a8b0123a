package com.ralvovo.dragon.activitytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerJobsTest extends CloudTest {

	/** Signs in, opens the activity tile and taps the sensor's row. */
	private void openTrackerRow(String name) {
		tile(signedIn(), R.string.activity);
		OGActivityTrackerActivity tracker = follow(OGActivityTrackerActivity.class, 5000);
		View pager = tracker.findViewById(R.id.activity_tracker_pager);
		View[] row = new View[1];
		await(name + " on the tracker page", () -> (row[0] = find(pager, name)) != null && row[0].isShown(), 5000);
		row[0].performClick();
	}

	private static void record(Home home, long sensor, long time, int value, boolean motion) {
		Home.ActivityRecord a = new Home.ActivityRecord();
		a.sensorUid = sensor;
		a.time = time;
		a.value = value;
		a.motion = motion;
		home.activity.add(a);
	}

	@Test
	public void sensorDetailChartsTheDoorAndListsItsLogs() {
		Home home = server.getHome();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 5; i++)
			record(home, 40001, now - i * 3_600_000L, i % 2 == 0 ? 9 : 1, false);
		openTrackerRow("Front Door");
		OGActivitySensorDetailActivity detail = follow(OGActivitySensorDetailActivity.class, 5000);
		await("the day's records asked for", () -> !server.getRequests("GET_ACTIVITY_DATA").isEmpty(), 5000);
		detail.findViewById(R.id.activity_logs).performClick();
		OGActivityLogsActivity logs = follow(OGActivityLogsActivity.class, 5000);
		android.widget.ListView list = logs.findViewById(R.id.activity_logs_list);
		await("the door's five logs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 5000);
	}

	@Test
	public void motionSensorChartsCountsAndListsItsLogs() {
		Home home = server.getHome();
		home.sensor("40002").functionCode = "2";
		openTrackerRow("Hallway");
		OGMotionSensorActivity motion = follow(OGMotionSensorActivity.class, 5000);
		com.github.mikephil.charting.charts.ScatterChart chart = motion.findViewById(R.id.motion_sensor_chart);
		long points = home.activity.stream().filter(a -> a.sensorUid == 40002).count();
		await("the hourly counts on the chart", () -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() == points, 5000);
		motion.findViewById(R.id.logs).performClick();
		OGMotionSensorLogsActivity logs = follow(OGMotionSensorLogsActivity.class, 5000);
		android.widget.ListView list = logs.findViewById(R.id.logs);
		await("the motion logs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
	}

	@Test
	public void bedSensorChartsHeartRateListsItAndSetsItsAlerts() {
		Home home = server.getHome();
		Home.Sensor bed = home.sensor(40014, "Bed", "5920", "BedSensor", "12");
		home.gateway(20001).sensors.add(bed);
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 6; i++)
			record(home, 40014, now - i * 600_000L, i, false);
		openTrackerRow("Bed");
		OGMurataChartsActivity charts = follow(OGMurataChartsActivity.class, 5000);
		com.github.mikephil.charting.charts.LineChart heartRate = charts.findViewById(R.id.murata_chart_heart_rate);
		await("the heart rates on the chart", () -> heartRate.getData() != null && heartRate.getData().getDataSetByIndex(0).getEntryCount() == 6, 5000);

		charts.findViewById(R.id.murata_see_heart_rate_log_textview).performClick();
		OGMurataLogsActivity log = follow(OGMurataLogsActivity.class, 5000);
		android.widget.ListView rows = log.findViewById(R.id.log_listView);
		await("the heart rate log", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6, 5000);

		charts.findViewById(R.id.murata_send_alert_textview).performClick();
		OGMurataAlertSettingActivity alerts = follow(OGMurataAlertSettingActivity.class, 5000);
		TextView above = alerts.findViewById(R.id.murata_heart_rate_alert_above_value);
		await("the alert bounds from the sensor", () -> "120".contentEquals(above.getText()), 5000);
		alerts.findViewById(R.id.murata_heart_rate_alert_below_layout).performClick();
		android.widget.NumberPicker below = alerts.findViewById(R.id.number_picker_below);
		// a turn of the wheel by one (what a user scroll ends in)
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(below, "setValueInternal",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 41), org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		assertEquals("41", ((TextView) alerts.findViewById(R.id.murata_heart_rate_alert_below_value)).getText().toString());
		barItem(alerts, 0);
		await("the new bound at the sensor", () -> "41".equals(bed.setting("BED_SENSOR_SETTING", "HEART_RATE_LOWER_BOUND", "")), 5000);
		assertEquals("120", bed.setting("BED_SENSOR_SETTING", "HEART_RATE_UPPER_BOUND", ""));
	}

	@Test
	public void activityChartShowsTheTrioSensorsContacts() {
		Home home = server.getHome();
		Home.Sensor trio = home.sensor(40013, "Living Sensor", "5901", "Wifi Trio Sensor", "11");
		home.gateway(20001).sensors.add(trio);
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++)
			record(home, 40013, now - i * 3_600_000L, 9, true);
		openTrackerRow("Living Sensor");
		OGActivityChartActivity chart = follow(OGActivityChartActivity.class, 5000);
		await("the day's records asked for", () -> !server.getRequests("GET_ACTIVITY_DATA").isEmpty(), 5000);
		chart.findViewById(R.id.logs).performClick();
		OGActivityLogsActivity logs = follow(OGActivityLogsActivity.class, 5000);
		android.widget.ListView list = logs.findViewById(R.id.activity_logs_list);
		await("its four logs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000);
	}

	@Test
	public void ecgHelperDrawsAHistoryTraceAndGradesBloodPressure() {
		android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		com.github.mikephil.charting.charts.LineChart ecg = new com.github.mikephil.charting.charts.LineChart(screen);
		screen.setContentView(ecg);
		com.ralvovo.dragon.ecg.chart.EcgChartHelper.INSTANCE.setupEcgChart(screen, ecg);
		// four samples of 4 hex digits: 28000 (out of the axis range), 32000, 32400, 31000
		com.ralvovo.dragon.ecg.chart.EcgChartHelper.INSTANCE.feedHistoryData(ecg, "6D607D007E907918");
		await("the trace", () -> ecg.getData().getDataSetByIndex(0).getEntryCount() == 4, 3000);
		assertEquals(32400f, ((com.github.mikephil.charting.data.LineDataSet) ecg.getData().getDataSetByIndex(0)).getValues().get(2).getY(), 0f);
		assertEquals(32450f, ecg.getAxisLeft().getAxisMaximum(), 0f);
		assertEquals(30950f, ecg.getAxisLeft().getAxisMinimum(), 0f);

		com.github.mikephil.charting.charts.CombinedChart trend = new com.github.mikephil.charting.charts.CombinedChart(screen);
		com.ralvovo.dragon.ecg.chart.EcgChartHelper.INSTANCE.setupTrendChart(screen, trend);
		assertEquals(2, trend.getAxisLeft().getLimitLines().size());

		com.ralvovo.dragon.ecg.chart.EcgChartHelper helper = com.ralvovo.dragon.ecg.chart.EcgChartHelper.INSTANCE;
		assertEquals(com.ralvovo.dragon.health.comgo.common.model.ComgoStatusLevel.GREEN, helper.classifyBloodPressure("118.6", "79"));
		assertEquals(com.ralvovo.dragon.health.comgo.common.model.ComgoStatusLevel.YELLOW, helper.classifyBloodPressure("135", "80"));
		assertEquals(com.ralvovo.dragon.health.comgo.common.model.ComgoStatusLevel.RED, helper.classifyBloodPressure("120", "101"));
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find(((ViewGroup) v).getChildAt(i), text); if (r != null) return r; }
		return null;
	}
}
