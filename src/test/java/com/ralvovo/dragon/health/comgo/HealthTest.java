package com.ralvovo.dragon.health.comgo;

import static com.ralvovo.dragon.health.comgo.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.dispenser.OGHealthActivity;
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoRtcInfo;
import com.ralvovo.dragon.health.comgo.history.ComgoHistoryActivity;
import com.ralvovo.dragon.health.comgo.main.view.ComgoMainActivity;
import com.ralvovo.dragon.health.comgo.measure.view.ComgoMeasureActivity;
import com.ralvovo.dragon.health.comgo.schedule.view.ComgoScheduleActivity;
import com.ralvovo.dragon.health.comgo.schedule.view.ComgoScheduleRepeatPatternActivity;
import com.ralvovo.dragon.ui.ScheduleDetailActivity;
import com.ralvovo.platform.ble_io.BleConnectService;
import com.ralvovo.standin.ClipSensor;
import com.ralvovo.standin.Frame;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthTest extends CloudTest {
	static final String CLIP = "CGWA-5D10";
	BleConnectService.ServiceBinder link;

	@Before
	public void clipOnTheGateway() {
		Home home = server.getHome();
		Home.Sensor clip = home.sensor(40010, "Cardio Clip", "70000", "Comgo", "8");
		clip.sn = CLIP;
		home.gateway(20001).sensors.add(clip);
	}

	/** Signs in, opens the Health tile and taps the clip's row of the health list. */
	ComgoMainActivity openHub() {
		// the health list reads DeviceManager's gateways (null before the device list) and ComgoDataManager's devices as it opens
		OGFamilyAppActivity main = signedIn();
		tap(main, main.getString(R.string.health));
		OGHealthActivity health = follow(OGHealthActivity.class, 5000);
		View[] row = new View[1];
		await("the clip's row", () -> (row[0] = find(health.getWindow().getDecorView(), "Cardio Clip")) != null, 10000);
		tap(health, "Cardio Clip");
		return follow(ComgoMainActivity.class, 5000);
	}

	@Test
	public void hubShowsItsIntroOnceAndOpensMeasureHistoryAndReminders() {
		ComgoMainActivity hub = openHub();
		await("the intro", () -> hub.getSupportFragmentManager().findFragmentByTag("dialog") != null, 2000);
		DialogFragment intro = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("dialog");
		await("the intro shown", () -> intro.getDialog() != null && intro.getDialog().isShowing(), 2000);
		View next = intro.getDialog().findViewById(R.id.layout_next);
		((ViewPager) intro.getDialog().findViewById(R.id.viewpager)).setCurrentItem(2);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		await("the intro closing", () -> intro.getDialog() == null || !intro.getDialog().isShowing(), 2000);

		ComgoMainActivity again = Robolectric.buildActivity(ComgoMainActivity.class, hub.getIntent()).setup().get();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
		again.findViewById(R.id.comgo_start_history_button).performClick();
		assertStarted(ComgoHistoryActivity.class);
		again.findViewById(R.id.comgo_start_schedule_button).performClick();
		assertStarted(ComgoScheduleActivity.class);
		again.findViewById(R.id.comgo_start_measure_button).performClick();
		assertStarted(ComgoMeasureActivity.class);
	}

	@Test
	public void measureConnectsToTheClipReadsTracesUploadsAndShowsTheAnalysis() {
		ClipSensor clip = clip();
		ComgoMainActivity hub = openHub();
		hub.findViewById(R.id.comgo_start_measure_button).performClick();
		ComgoMeasureActivity measure = follow(ComgoMeasureActivity.class, 5000);

		runFor("the clip connected", () -> showing(measure, R.id.comgo_start_measure_button), 10_000);
		assertTrue(clip.isConnected());
		clip.finger = true;
		measure.findViewById(R.id.comgo_start_measure_button).performClick();
		runFor("the finger found", () -> showing(measure, R.id.comgo_measure_hrs_counter_text_view), 10_000);
		runFor("the 30 s reading", () -> showing(measure, R.id.comgo_measure_hrs_note_to_next_layout), 40_000);
		// the reading is sent as the note shows, but the connection writes it (and the server reads it) on threads of their own
		await("the reading at the server", () -> !server.getRequests("SAVE_COMGO_STEP1_DATA").isEmpty(), 5000);
		Frame saved = server.getRequests("SAVE_COMGO_STEP1_DATA").get(0);
		assertEquals("40010", saved.get("SENSOR_UID"));
		assertEquals(String.valueOf(clip.heartRate), saved.get("HR"));
		assertEquals(saved.get("HR"), text(measure, R.id.comgo_measure_hr_score_text_view));

		runFor("the 90 s trace", () -> showing(measure, R.id.comgo_measure_raw_counter_text_view), 20_000);
		runFor("the analysis", () -> showing(measure, R.id.comgo_measure_result_recycler_view), 120_000);
		Home.HealthRecord record = server.getHome().health.get(server.getHome().health.size() - 1);
		assertEquals(Integer.parseInt(saved.get("SYS")), record.sys);
		assertTrue("raw samples uploaded: " + record.raw.size(), record.raw.size() * 2 >= 90 * ClipSensor.SAMPLE_RATE / 3 / 6);
		RecyclerView rows = measure.findViewById(R.id.comgo_measure_result_recycler_view);
		View bloodAge = row(rows, 6);
		assertEquals(measure.getString(R.string.comgo_blood_age), ((TextView) bloodAge.findViewById(R.id.comgo_result_title_text_view)).getText().toString());
		assertEquals(String.valueOf(20 + (record.sys - 90) / 2), ((TextView) bloodAge.findViewById(R.id.comgo_result_value_text_view)).getText().toString());
		measure.findViewById(R.id.button_done).performClick();
		runFor("the screen closing", measure::isFinishing, 2000);
	}

	@Test
	public void measureWithBluetoothOffAsksToTurnItOnThenConnects() {
		ClipSensor clip = clip();
		android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(false);
		ComgoMainActivity hub = openHub();
		hub.findViewById(R.id.comgo_start_measure_button).performClick();
		ComgoMeasureActivity measure = follow(ComgoMeasureActivity.class, 5000);

		android.app.AlertDialog ask = dialogSaying(measure.getString(R.string.turn_on_your_phones_bluetooth_to_allow_connection), 5000);
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isEnabled());
		// the system tells the apps the adapter is on
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
		runFor("the clip connected", () -> showing(measure, R.id.comgo_start_measure_button), 10_000);
		assertTrue(clip.isConnected());
		assertTrue(!measure.isFinishing());
	}

	@Test
	public void measureRetriesAClipOutOfReachAndAFingerNotFound() {
		ClipSensor clip = clip();
		clip.inRange = false;
		ComgoMainActivity hub = openHub();
		hub.findViewById(R.id.comgo_start_measure_button).performClick();
		ComgoMeasureActivity measure = follow(ComgoMeasureActivity.class, 5000);
		String noClip = measure.getString(R.string.cant_detect_the_device_please_try_again);
		runFor("the scan given up", () -> saying(noClip), 30_000);
		clip.inRange = true;
		tryAgain(noClip);
		runFor("the clip connected", () -> showing(measure, R.id.comgo_start_measure_button), 10_000);

		measure.findViewById(R.id.comgo_start_measure_button).performClick();
		String noFinger = measure.getString(R.string.cant_detect_your_fingers_please_make_sure_);
		runFor("the finger not found", () -> saying(noFinger), 30_000);
		clip.finger = true;
		tryAgain(noFinger);
		runFor("the finger found", () -> showing(measure, R.id.comgo_measure_hrs_counter_text_view), 10_000);
	}

	static boolean saying(String message) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof android.app.AlertDialog && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	static void tryAgain(String message) {
		dialogSaying(message, 1000).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void historyListsTheMonthOpensADetailAndShowsTheWeekAndMonthTrends() {
		Home.HealthRecord measured = measurement(81, 131, 86, 96);
		ComgoMainActivity hub = openHub();
		hub.findViewById(R.id.comgo_start_history_button).performClick();
		ComgoHistoryActivity history = follow(ComgoHistoryActivity.class, 5000);
		RecyclerView list = history.findViewById(R.id.recyclerview);
		await("the month's measurements", () -> find(list, "131") != null, 10_000);
		Frame asked = server.getRequests("GET_COMGO_HISTORY").get(0);
		assertEquals(31L * 86_400_000L, Math.abs(Long.parseLong(asked.get("START_TIMESTAMP")) - Long.parseLong(asked.get("END_TIMESTAMP"))), 3L * 86_400_000L);

		tap(history, "131");
		await("the detail", () -> find(history.findViewById(R.id.recyclerview), "131/86") != null, 10_000);
		View bloodAge = row(history.findViewById(R.id.recyclerview), 7);
		assertNotNull(find(bloodAge, history.getString(R.string.comgo_blood_age)));
		assertNotNull(find(bloodAge, String.valueOf(20 + (measured.sys - 90) / 2)));
		assertEquals(measured.measureId, server.getRequests("GET_COMGO_HISTORY_DETAIL").get(0).get("MEASURE_ID"));

		history.onBackPressed();
		await("the list again", () -> find(history.findViewById(R.id.recyclerview), "131") != null, 10_000);
		history.findViewById(R.id.button_trend).performClick();
		await("the trend", () -> showing(history, R.id.text_week), 5000);
		server.clearRequests();
		java.util.Locale.setDefault(java.util.Locale.UK); // a phone whose weeks start on Monday
		history.findViewById(R.id.text_week).performClick();
		await("the week's measurements", () -> !server.getRequests("GET_COMGO_HISTORY").isEmpty(), 5000);
		Frame week = server.getRequests("GET_COMGO_HISTORY").get(0);
		assertEquals(7L * 86_400_000L - 1, Math.abs(Long.parseLong(week.get("START_TIMESTAMP")) - Long.parseLong(week.get("END_TIMESTAMP"))), 3_600_000L);
		// each answer replaces the chart view, so it is looked up again on each check
		await("the trend chart", () -> {
			CombinedChart shown = history.findViewById(R.id.chart);
			return shown.getData() != null && shown.getData().getEntryCount() > 0;
		}, 10_000);
		CombinedChart chart = history.findViewById(R.id.chart);

		server.clearRequests();
		history.findViewById(R.id.text_month).performClick();
		await("the month's trend", () -> !server.getRequests("GET_COMGO_HISTORY").isEmpty(), 5000);
		Frame month = server.getRequests("GET_COMGO_HISTORY").get(0);
		assertEquals(30L * 86_400_000L, Math.abs(Long.parseLong(month.get("START_TIMESTAMP")) - Long.parseLong(month.get("END_TIMESTAMP"))), 2L * 86_400_000L);
		await("the month chart", () -> history.findViewById(R.id.chart) != chart
				&& ((CombinedChart) history.findViewById(R.id.chart)).getData() != null, 10_000);
	}

	@Test
	public void remindersShowTheClipsTimesAndSaveAnAddedTimeRepeatDaysAndTheSwitch() {
		Home.Schedule morning = new Home.Schedule();
		morning.opuUid = 20001;
		morning.sensorUid = 40010;
		morning.time = "0730";
		morning.repeatPattern = "0111110";
		morning.status = "1";
		server.getHome().ctrlSchedules.add(morning);
		ComgoMainActivity hub = openHub();
		hub.findViewById(R.id.comgo_start_schedule_button).performClick();
		ComgoScheduleActivity reminders = follow(ComgoScheduleActivity.class, 5000);
		await("the clip's reminders", () -> find(reminders.getWindow().getDecorView(), "07:30 AM") != null, 10_000);
		ToggleButton on = reminders.findViewById(R.id.enable_schedule_toggle);
		assertTrue(on.isChecked());

		reminders.findViewById(R.id.schedule_function_title).performClick();
		ScheduleDetailActivity times = follow(ScheduleDetailActivity.class, 2000);
		times.findViewById(R.id.gd_action_bar_item).performClick();
		times.onBackPressed();
		shadowOf(reminders).receiveResult(times.getIntent(), shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
		await("the added time", () -> find(reminders.getWindow().getDecorView(), "07:00 AM") != null, 2000);

		reminders.findViewById(R.id.repeatView).performClick();
		ComgoScheduleRepeatPatternActivity days = follow(ComgoScheduleRepeatPatternActivity.class, 2000);
		ListView week = days.getListView();
		assertTrue(week.isItemChecked(1));
		week.performItemClick(week.getChildAt(0), 0, 0);
		days.onBackPressed();
		shadowOf(reminders).receiveResult(days.getIntent(), shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());

		on.performClick();
		reminders.findViewById(R.id.action_bar).findViewById(R.id.gd_action_bar_item).performClick();
		await("the reminders saved", () -> !server.getRequests("CTRL_SCHEDULE").isEmpty(), 5000);
		assertTrue(reminders.isFinishing());
		await("the server's schedules", () -> server.getHome().ctrlSchedules.stream().filter(x -> x.sensorUid == 40010).count() == 2, 2000);
		for (Home.Schedule x : server.getHome().ctrlSchedules)
			if (x.sensorUid == 40010) {
				assertTrue(x.time, x.time.equals("0700") || x.time.equals("0730"));
				assertEquals("1111110", x.repeatPattern);
				assertEquals("0", x.status);
			}
	}

	/** A measurement of the clip a minute ago, with a pulse wave uploaded. */
	Home.HealthRecord measurement(int hr, int sys, int dia, int spo2) {
		Home.HealthRecord r = new Home.HealthRecord();
		r.measureId = String.valueOf(server.getHome().nextId());
		r.sensorUid = 40010;
		r.time = System.currentTimeMillis() - 60_000;
		r.hr = hr;
		r.sys = sys;
		r.dia = dia;
		r.spo2 = spo2;
		for (int i = 0; i < 20; i++) {
			StringBuilder six = new StringBuilder();
			for (int j = 0; j < 6; j++)
				six.append(String.format("%08x%04x%08x%04x%08x%04x", i, 2048 + 300 * j, i, 2100, i, 2000));
			r.raw.add(six.toString());
		}
		server.getHome().health.add(r);
		return r;
	}

	@Test
	public void linkServiceFindsTheClipAndBroadcastsItsClockBatteryAndAveragedReading() {
		ClipSensor clip = clip();
		clip.battery = 15;
		List<Intent> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, BleConnectService.Companion.createIntentFilter());
		link.connect(CLIP);
		runFor("the clip's clock", () -> !received(heard, "ACTION_MEASURED_RTC_DATA").isEmpty(), 5000);
		assertTrue(clip.isConnected());
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), ((ComgoRtcInfo) received(heard, "ACTION_MEASURED_RTC_DATA").get(0)).getYear());
		assertEquals(15, ((ComgoBatteryInfo) received(heard, "ACTION_MEASURED_BATTERY_LEVEL").get(0)).getBatteryLevel());

		clip.finger = true;
		link.startHrsMeasure();
		runFor("two readings", () -> received(heard, "ACTION_MEASURED_HRS_DATA").size() == 2, 20_000);
		clip.finger = false;
		runFor("a reading without the finger", () -> received(heard, "ACTION_MEASURED_HRS_DATA").size() == 3, 10_000);
		clip.finger = true;
		runFor("the averaged reading", () -> received(heard, "ACTION_MEASURED_HRS_DATA").size() == 6, 20_000);
		List<Object> readings = received(heard, "ACTION_MEASURED_HRS_DATA");
		ComgoHrsInfo average = (ComgoHrsInfo) readings.get(5);
		assertTrue(average.isFinal());
		int hr = 0, sys = 0, dia = 0, n = 0;
		for (Object o : readings.subList(0, 5)) {
			ComgoHrsInfo r = (ComgoHrsInfo) o;
			if (r.getHrBpm() > 0) {
				hr += r.getHrBpm();
				sys += r.getSysMmHg();
				dia += r.getDiaMmHg();
				n++;
			}
		}
		assertEquals(4, n);
		assertEquals(hr / n, average.getHrBpm());
		assertEquals(sys / n, average.getSysMmHg());
		assertEquals(dia / n, average.getDiaMmHg());

		link.reset();
		link.startRawMeasure();
		runFor("the pulse wave", () -> received(heard, "ACTION_MEASURED_RAW_DATA").size() >= 40, 10_000);
		assertTrue(link.getRawData().size() >= 40);
		int[] samples = ((ComgoRawInfo) received(heard, "ACTION_MEASURED_RAW_DATA").get(0)).getReadings();
		assertEquals(3, samples.length);
		link.disconnect();
		runFor("the link closed", () -> !clip.isConnected(), 2000);
	}

	static List<Object> received(List<Intent> heard, String action) {
		List<Object> data = new ArrayList<>();
		for (Intent i : heard)
			if (action.equals(i.getAction()))
				data.add(i.getParcelableExtra(BleConnectService.EXTRA_KEY_DATA));
		return data;
	}

	/** The clip in reach of the phone, Bluetooth on, location granted, the link service bindable as Android would. */
	ClipSensor clip() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent bind = new Intent(app, BleConnectService.class);
		BleConnectService service = Robolectric.setupService(BleConnectService.class);
		link = (BleConnectService.ServiceBinder) service.onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BleConnectService.class), link);
		return new ClipSensor(CLIP, "C0:FF:EE:00:5D:10").install(app);
	}

	static void assertStarted(Class<? extends Activity> expected) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertEquals("40010", next.getStringExtra("SENSOR_UID"));
	}

	/** A connect given up by a disconnect stops looking for the clip, which then comes into reach. */
	@Test
	public void linkServiceStopsLookingForAClipOutOfReachOnDisconnect() {
		ClipSensor clip = clip();
		clip.inRange = false;
		link.connect(CLIP);
		link.disconnect();
		clip.inRange = true;
		long[] waited = {0};
		runFor("three seconds", () -> (waited[0] += 50) > 3000 || clip.isConnected(), 4000);
		assertFalse("the clip connected after the connect was given up", clip.isConnected());
	}
}
