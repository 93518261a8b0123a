package com.ralvovo.dragon.health.comgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.dispenser.OGHealthActivity;
import com.ralvovo.dragon.health.comgo.history.ComgoHistoryActivity;
import com.ralvovo.dragon.health.comgo.main.view.ComgoMainActivity;
import com.ralvovo.dragon.health.comgo.measure.view.ComgoMeasureActivity;
import com.ralvovo.dragon.health.comgo.schedule.view.ComgoScheduleActivity;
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

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HealthTest extends CloudTest {
	static final String CLIP = "CGWA-5D10";

	@Before
	public void clipOnTheGateway() {
		Home home = server.getHome();
		Home.Sensor clip = home.sensor(40010, "Cardio Clip", "70000", "Comgo", "8");
		clip.sn = CLIP;
		home.gateway(20001).sensors.add(clip);
	}

	/** Signs in, opens the Health tile and taps the clip's row of the health list. */
	ComgoMainActivity openHub() {
		OGFamilyAppActivity main = signIn();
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

		runFor("the clip connected", () -> shown(measure, R.id.comgo_start_measure_button), 10_000);
		assertTrue(clip.isConnected());
		clip.finger = true;
		measure.findViewById(R.id.comgo_start_measure_button).performClick();
		runFor("the finger found", () -> shown(measure, R.id.comgo_measure_hrs_counter_text_view), 10_000);
		runFor("the 30 s reading", () -> shown(measure, R.id.comgo_measure_hrs_note_to_next_layout), 40_000);
		Frame saved = server.getRequests("SAVE_COMGO_STEP1_DATA").get(0);
		assertEquals("40010", saved.get("SENSOR_UID"));
		assertEquals(String.valueOf(clip.heartRate), saved.get("HR"));
		assertEquals(saved.get("HR"), text(measure, R.id.comgo_measure_hr_score_text_view));

		runFor("the 90 s trace", () -> shown(measure, R.id.comgo_measure_raw_counter_text_view), 20_000);
		runFor("the analysis", () -> shown(measure, R.id.comgo_measure_result_recycler_view), 120_000);
		Home.HealthRecord record = server.getHome().health.get(server.getHome().health.size() - 1);
		assertEquals(Integer.parseInt(saved.get("SYS")), record.sys);
		assertTrue("raw samples uploaded: " + record.raw.size(), record.raw.size() * 2 >= 90 * ClipSensor.SAMPLE_RATE / 3 / 6);
		RecyclerView rows = measure.findViewById(R.id.comgo_measure_result_recycler_view);
		rows.scrollToPosition(6);
		await("the blood age row", () -> rows.findViewHolderForAdapterPosition(6) != null, 2000);
		View bloodAge = rows.findViewHolderForAdapterPosition(6).itemView;
		assertEquals(measure.getString(R.string.comgo_blood_age), ((TextView) bloodAge.findViewById(R.id.comgo_result_title_text_view)).getText().toString());
		assertEquals(String.valueOf(20 + (record.sys - 90) / 2), ((TextView) bloodAge.findViewById(R.id.comgo_result_value_text_view)).getText().toString());
		measure.findViewById(R.id.button_done).performClick();
		runFor("the screen closing", measure::isFinishing, 2000);
	}

	/** The clip in reach of the phone, Bluetooth on, location granted, the link service bindable as Android would. */
	static ClipSensor clip() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent bind = new Intent(app, BleConnectService.class);
		BleConnectService service = Robolectric.setupService(BleConnectService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BleConnectService.class), service.onBind(bind));
		return new ClipSensor(CLIP, "C0:FF:EE:00:5D:10").install(app);
	}

	/** Runs the main looper on its own clock (50 ms steps, a little real time for the network) until the condition holds. */
	static void runFor(String what, BooleanSupplier condition, long virtualMillis) {
		for (long t = 0; !condition.getAsBoolean(); t += 50) {
			if (t > virtualMillis)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static boolean shown(Activity a, int id) {
		return shown(a.findViewById(id));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void assertStarted(Class<? extends Activity> expected) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertEquals("40010", next.getStringExtra("SENSOR_UID"));
	}

	/** Clicks the shown view with this text, or the nearest clickable view around it. */
	static void tap(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, v);
		for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			View target = clickable(at);
			if (target != null) {
				target.performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("nothing clickable around " + text);
	}

	static View clickable(View v) {
		if (v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((ViewGroup) v).getChildAt(i));
				if (c != null)
					return c;
			}
		return null;
	}

	static void dump(View v, String in) {
		System.out.println(in + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + (v instanceof TextView ? ((TextView) v).getText() : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), in + "  ");
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
