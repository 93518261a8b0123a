package com.ralvovo.dragon.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.arm.OGArmScheduleActivity;
import com.ralvovo.dragon.arm.OGArmScheduleRepeatPatternActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.ScreenTest;
import com.ralvovo.dragon.lock.zwave.OGDoorLockDetailLogActivity;
import com.ralvovo.dragon.lock.zwave.OGZWDoorLockAddUserActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Door locks from the device list, and arming from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LockAndArmTest extends ScreenTest {

	/** Signs in, opens the device list and taps the lock of that name. */
	private OGLockEditSensorActivity lock(String name) {
		drawer(home(), R.string.set_device);
		OGDeviceListActivity list = follow(OGDeviceListActivity.class, 5000);
		idle(300);
		ListView sensors = ((View) list.findViewById(R.id.devicePager).findViewWithTag("20001").getParent()).findViewById(R.id.sensorListView);
		for (int i = 0; i < sensors.getAdapter().getCount(); i++)
			if (name.equals(((com.ralvovo.model.SensorInfo) sensors.getAdapter().getItem(i)).getDisplayName()))
				row(sensors, i);
		return follow(OGLockEditSensorActivity.class, 3000);
	}

	@Test
	public void doorLockUserCodesGuestCodesAndLog() {
		Home home = server.getHome();
		OGLockEditSensorActivity lock = lock("Front Lock");
		await("the lock's guest codes and log offered", () -> shown(lock.findViewById(R.id.guest_code_layout)) && shown(lock.findViewById(R.id.detail_log_layout)), 3000);

		lock.findViewById(R.id.user_code_layout).performClick();
		ActivityController<OGLockUserListActivity> users = Robolectric.buildActivity(OGLockUserListActivity.class, started(OGLockUserListActivity.class, 3000)).setup();
		try {
			ListView codes = users.get().findViewById(R.id.ls_user_list);
			await("the lock's user codes (none yet)", () -> !server.getRequests("GET_LOCK_CODE_LIST").isEmpty() && shown(users.get().findViewById(R.id.add_access_code)), 3000);
			barItem(users.get(), 0);
			users.pause();
			OGZWDoorLockAddUserActivity add = follow(OGZWDoorLockAddUserActivity.class, 3000);
			((EditText) add.findViewById(R.id.add_user_name)).setText("Nanny");
			((EditText) add.findViewById(R.id.add_user_accesscode)).setText("2468");
			barItem(add, 0);
			await("the new code at the lock", () -> add.isFinishing() && home.lockCodes.stream().anyMatch(c -> c.sensorUid == 40005 && "Nanny".equals(c.name) && "2468".equals(c.code)), 3000);
			users.resume();
			await("the list with it", () -> codes.getAdapter().getCount() == 1 && !shown(users.get().findViewById(R.id.add_access_code)), 3000);
		} finally {
			users.pause().stop().destroy();
		}

		server.trigger(40005, "KEYPAD_ACCESS_CODE_UNLOCK", "0");
		lock.findViewById(R.id.detail_log_layout).performClick();
		OGDoorLockDetailLogActivity log = follow(OGDoorLockDetailLogActivity.class, 3000);
		await("the unlock in the lock's log", () -> listRow(log.findViewById(R.id.detail_log_listView), log.getString(R.string.keypad_access_code_unlock)) != null
				&& shown(log.findViewById(R.id.detail_log_listView)), 3000);
	}

	/** The door lock holds a code the server sends without its digits: the list still comes in and the screen stays. */
	@Test
	public void aDoorLockCodeWithoutItsDigitsLeavesTheListUp() {
		Home.LockCode keypad = new Home.LockCode();
		keypad.sensorUid = 40005;
		keypad.id = "2";
		keypad.type = "0";
		keypad.name = "Keypad";
		server.getHome().lockCodes.add(keypad);
		lock("Front Lock").findViewById(R.id.user_code_layout).performClick();
		OGLockUserListActivity users = follow(OGLockUserListActivity.class, 3000);
		await("the list in, the wait over", () -> !server.getRequests("GET_LOCK_CODE_LIST").isEmpty() && !users.progressDialog.isShowing(), 2000);
		assertEquals(0, ((ListView) users.findViewById(R.id.ls_user_list)).getAdapter().getCount());
	}

	/** A Wi-Fi lock, the Back Door, joins the gateway: its user codes, once its schedules are in. */
	private OGLockUserListActivity wifiLockUserCodes() {
		Home home = server.getHome();
		home.gateway(20001).sensors.add(home.sensor(40013, "Back Door", "10500", "LockState", "13"));
		lock("Back Door").findViewById(R.id.user_code_layout).performClick();
		OGLockUserListActivity users = follow(OGLockUserListActivity.class, 3000);
		await("the lock's schedules", () -> !users.scheduleIds.isEmpty(), 3000);
		return users;
	}

	@Test
	public void wifiLockTakesAUserCodeOnASchedule() {
		Home home = server.getHome();
		OGLockUserListActivity users = wifiLockUserCodes();
		barItem(users, 0);
		OGLockAddUserActivity add = follow(OGLockAddUserActivity.class, 3000);
		((EditText) add.findViewById(R.id.add_user_name)).setText("Nanny");
		((EditText) add.findViewById(R.id.add_user_accesscode)).setText("2468");
		((Spinner) add.findViewById(R.id.add_user_schedule)).setSelection(1);
		barItem(add, 0);
		await("the new code at the lock, on the second schedule", () -> home.lockCodes.stream().anyMatch(c -> c.sensorUid == 40013
				&& "0".equals(c.type) && "Nanny".equals(c.name) && "2468".equals(c.code) && users.scheduleIds.get(1).equals(c.scheduleId)), 3000);
	}

	@Test
	public void guestCodeForTheDaysItRuns() {
		OGLockEditSensorActivity lock = lock("Front Lock");
		await("the lock's guest codes offered", () -> shown(lock.findViewById(R.id.guest_code_layout)), 3000);
		lock.findViewById(R.id.guest_code_layout).performClick();
		OGLockUserListActivity guests = follow(OGLockUserListActivity.class, 3000);
		await("the guest list", () -> text(guests, "Family") != null, 3000);
		barItem(guests, 0);
		OGLockAddGuestActivity add = follow(OGLockAddGuestActivity.class, 3000);
		((EditText) add.findViewById(R.id.add_user_name)).setText("Plumber");
		((EditText) add.findViewById(R.id.add_user_email)).setText("plumber@example.com");
		((EditText) add.findViewById(R.id.add_user_accesscode)).setText("8642");
		antistatic.spinnerwheel.AbstractWheel until = add.findViewById(R.id.add_user_turnoff_days_wheel);
		until.setCurrentItem(until.getCurrentItem() + 2);
		barItem(add, 0);
		await("the guest code at the lock, from now to two days on", () -> server.getHome().lockCodes.stream().anyMatch(c -> "1".equals(c.type)
				&& "Plumber".equals(c.name) && "8642".equals(c.code) && "plumber@example.com".equals(c.guestEmail)
				&& days(c.startTime, c.endTime) == 2), 3000);
	}

	@Test
	public void armScheduleRepeatsOnTheDaysPicked() {
		home().findViewById(R.id.arm_flayout).performClick();
		OGArmActivity arm = follow(OGArmActivity.class, 3000);
		barItem(arm, 0);
		OGArmScheduleActivity schedule = follow(OGArmScheduleActivity.class, 3000);
		View times = schedule.findViewById(R.id.schedule_simple_list_parent);
		await("the gateway's stay at eleven", () -> hasText(times, schedule.getString(R.string.stay_mode)), 3000);
		// the rows read the presenter's list as the answer fills it; the repeat text and then the toggle come in posts of their own
		await("the schedule on", () -> ((ToggleButton) schedule.findViewById(R.id.enable_schedule_toggle)).isChecked(), 3000);
		String weekdays = ((TextView) schedule.findViewById(R.id.repeatText)).getText().toString();

		schedule.findViewById(R.id.repeatView).performClick();
		OGArmScheduleRepeatPatternActivity days = follow(OGArmScheduleRepeatPatternActivity.class, 3000);
		row(days.findViewById(R.id.single_select_list), 0);
		// the screen goes off and on again before back: the day picked stays
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(days);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(days);
		barItem(days, -1);
		returnTo(schedule, days);
		assertNotEquals(weekdays, ((TextView) schedule.findViewById(R.id.repeatText)).getText().toString());
		schedule.findViewById(R.id.enable_schedule_toggle).performClick();
		barItem(schedule, 0);
		await("the schedule at the gateway, off, Sunday to Friday", () -> server.getHome().armSchedules.stream().anyMatch(x -> x.opuUid == 20001
				&& "0".equals(x.status) && "1111110".equals(x.repeatPattern) && "2300".equals(x.time) && Home.STAY.equals(x.ctrlValue)), 3000);
	}

	/** The add-user screen goes off and on again before the save: the lock's schedules stay offered. */
	@Test
	public void aUserCodeKeepsItsScheduleAfterTheScreenComesBack() {
		OGLockUserListActivity users = wifiLockUserCodes();
		barItem(users, 0);
		OGLockAddUserActivity add = follow(OGLockAddUserActivity.class, 3000);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(add);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(add);
		assertEquals(users.scheduleIds.size(), ((Spinner) add.findViewById(R.id.add_user_schedule)).getAdapter().getCount());
	}

	/** The log screen comes back (another screen, the screen off): each record still shows once. */
	@Test
	public void theLockLogShowsEachRecordOnceAfterTheScreenComesBack() {
		OGLockEditSensorActivity lock = lock("Front Lock");
		await("the lock's log offered", () -> shown(lock.findViewById(R.id.detail_log_layout)), 3000);
		server.trigger(40005, "KEYPAD_ACCESS_CODE_UNLOCK", "0");
		lock.findViewById(R.id.detail_log_layout).performClick();
		OGDoorLockDetailLogActivity log = follow(OGDoorLockDetailLogActivity.class, 3000);
		ListView rows = log.findViewById(R.id.detail_log_listView);
		await("the log", () -> rows.getAdapter().getCount() > 0, 3000);
		int count = rows.getAdapter().getCount();
		int asked = server.getRequests("GET_LOCK_LOG").size();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(log);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(log);
		await("the log asked again", () -> server.getRequests("GET_LOCK_LOG").size() > asked, 3000);
		idle(1000);
		assertEquals(count, rows.getAdapter().getCount());
	}

	/** Editing a guest code that began three days ago and saving it keeps its start. */
	@Test
	public void aGuestCodeThatBeganDaysAgoKeepsItsStart() {
		Home.LockCode family = server.getHome().lockCodes.get(0);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy/MM/dd h:mm a", java.util.Locale.US);
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_YEAR, -3);
		c.set(java.util.Calendar.HOUR_OF_DAY, 9);
		c.set(java.util.Calendar.MINUTE, 30);
		String start = f.format(c.getTime());
		c.add(java.util.Calendar.DAY_OF_YEAR, 10);
		family.startTime = start;
		family.endTime = f.format(c.getTime());
		family.guestEmail = "family@example.com";
		OGLockEditSensorActivity lock = lock("Front Lock");
		await("the lock's guest codes offered", () -> shown(lock.findViewById(R.id.guest_code_layout)), 3000);
		lock.findViewById(R.id.guest_code_layout).performClick();
		OGLockUserListActivity guests = follow(OGLockUserListActivity.class, 3000);
		await("the guest list", () -> text(guests, "Family") != null, 3000);
		click(guests, "Family");
		OGLockAddGuestActivity edit = follow(OGLockAddGuestActivity.class, 3000);
		await("the code loaded", () -> "1234".equals(((EditText) edit.findViewById(R.id.add_user_accesscode)).getText().toString()), 3000);
		barItem(edit, 0);
		await("the code saved", () -> !server.getRequests("SAVE_LOCK_CODE").isEmpty(), 3000);
		assertEquals(start, family.startTime);
	}

	/** Whole days between two times as the guest screen sends them. */
	private static long days(String from, String to) {
		try {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy/MM/dd h:mm a", java.util.Locale.US);
			return Math.round((f.parse(to).getTime() - f.parse(from).getTime()) / 86_400_000.0);
		} catch (java.text.ParseException e) {
			return -1;
		}
	}
}
