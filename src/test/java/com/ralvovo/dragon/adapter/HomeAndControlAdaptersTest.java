package com.ralvovo.dragon.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.arm.OGSleepModeActivity;
import com.ralvovo.dragon.OGEmergencyActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.OGDeviceModifyIpcamActivity;
import com.ralvovo.dragon.device.OGDeviceModifyOpuActivity;
import com.ralvovo.dragon.device.OGDeviceModifySensorActivity;
import com.ralvovo.dragon.device.OGLocalStorageActivity;
import com.ralvovo.standin.Frame;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import app.control.DeviceManager;

/** The main screen's header, the arm, emergency, device and control lists, driven from their screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndControlAdaptersTest extends ScreenTest {

	@Test
	public void headerPageShowsTheGatewaysStateAndOpensItsScreens() {
		home();
		assertTrue(text(main, main.getString(R.string.disarmed)) != null);
		server.setArm(20001, Home.AWAY, "Bob");
		await("armed on the header", () -> text(main, main.getString(R.string.armed)) != null, 5000);
		server.setArm(20001, Home.STAY, "Bob");
		await("stay on the header", () -> text(main, main.getString(R.string.stay_mode)) != null, 5000);
		server.setOnline(20001, false);
		await("offline on the header", () -> text(main, main.getString(R.string.offline)) != null, 5000);

		main.findViewById(R.id.arrow_flayout).performClick();
		follow(OGDeviceListActivity.class, 3000);
		assertEquals("20001", DeviceManager.logTag);
		main.findViewById(R.id.emerg_flayout).performClick();
		follow(OGEmergencyActivity.class, 3000);
		main.findViewById(R.id.arm_flayout).performClick();
		follow(OGArmActivity.class, 3000);
	}

	@Test
	public void armPageSendsTheChosenModeWithAFourDigitPasscode() {
		server.getHome().gateway(20001).settings("ARM").put("PASSCODE", "1234");
		home().findViewById(R.id.arm_flayout).performClick();
		OGArmActivity arm = follow(OGArmActivity.class, 3000);
		assertTrue(shown(arm.findViewById(R.id.disarmStatus)));

		arm.findViewById(R.id.stayModeBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		find(ask.getWindow().getDecorView(), EditText.class, v -> true).setText("123456");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		Frame sent = sent("SET_ARM_ON");
		assertEquals("2", sent.get("MODE"));
		assertEquals("1234", sent.get("PASSWORD"));
		await("stay on the arm page", () -> shown(arm.findViewById(R.id.stayModeStatus)), 5000);
		// the stand-in sends SET_ARM_ON_ACK (which the page shows) before it sets the gateway's state
		await("the gateway in stay mode", () -> Home.STAY.equals(server.getHome().gateway(20001).arm), 5000);

		server.clearRequests();
		arm.findViewById(R.id.disArmBtn).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		arm.findViewById(R.id.armBtn).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		find(ask.getWindow().getDecorView(), EditText.class, v -> true).setText("42");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", sent("SET_ARM_ON").get("MODE"));
		assertTrue(server.getRequests("SET_ARM_OFF").isEmpty());
		// the gateway refuses the wrong passcode, and the phone says so
		dialogSaying(arm.getString(R.string.incorrect_password), 3000);
		assertEquals(Home.STAY, server.getHome().gateway(20001).arm);
	}

	@Test
	public void sleepModeFlagsChooseTheSensorsThatStayArmed() {
		server.getHome().gateway(20001).mode = "0";
		home().findViewById(R.id.arm_flayout).performClick();
		follow(OGArmActivity.class, 3000).findViewById(R.id.stay_mode_detail_btn).performClick();
		OGSleepModeActivity sleep = follow(OGSleepModeActivity.class, 3000);
		ListView rows = sleep.findViewById(R.id.sensorListView);
		await("the gateway's profiles", () -> text(sleep, "Front Door") != null && text(sleep, "Hallway") != null, 5000);
		View door = row(text(sleep, "Front Door")), hall = row(text(sleep, "Hallway"));
		assertTrue(((CheckBox) door.findViewById(R.id.sleepToggleBtn)).isChecked());
		rows.performItemClick(door, rows.indexOfChild(door), 0);
		rows.performItemClick(hall, rows.indexOfChild(hall), 0);
		assertFalse(((CheckBox) door.findViewById(R.id.sleepToggleBtn)).isChecked());
		server.clearRequests();
		sleep.findViewById(R.id.arm_in_stay_mode_btn).performClick();
		assertEquals(sleep.getString(R.string.select_at_least_one_for_stay_mode),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		rows.performItemClick(hall, rows.indexOfChild(hall), 0);
		sleep.findViewById(R.id.arm_in_stay_mode_btn).performClick();
		assertEquals("2", sent("SET_ARM_ON").get("MODE"));
		await("the flags kept", () -> "0".equals(server.getHome().sensor("40001").settings("SLEEP_PROFILE").get("STATUS")), 5000);
		assertEquals("1", server.getHome().sensor("40002").settings("SLEEP_PROFILE").get("STATUS"));
		assertTrue(server.getRequests("SAVE_SLEEP_PROFILE").size() == 1);
	}

	@Test
	public void automationLockAndDoorbellRowsDriveTheirDevices() {
		// a Wi-Fi lock and a door bell the gateway can drive (function flag 256: automation lists only those; Z-Wave rows stay greyed)
		Home.Sensor lockState = server.getHome().sensor(40013, "Back Door", "10500", "LockState", "13");
		Home.Sensor bell = server.getHome().sensor(40014, "Front Bell", "10600", "DoorBell", "14");
		lockState.functionCode = bell.functionCode = "256";
		server.getHome().gateway(20001).sensors.add(lockState);
		server.getHome().gateway(20001).sensors.add(bell);
		com.ralvovo.dragon.automation.OGAutomationActivity automation = tile(R.string.automation, com.ralvovo.dragon.automation.OGAutomationActivity.class);
		View[] row = new View[1];
		await("the lock's row", () -> (row[0] = listRow(automation.findViewById(R.id.controlsPager), "Back Door")) != null, 5000);
		android.widget.ToggleButton lock = row[0].findViewById(R.id.doorLockerBtn);
		assertTrue(lock.isEnabled());
		assertFalse(lock.isChecked());
		lock.performClick();
		Frame sent = sent("SENSORDATACTRL");
		assertEquals("20001", sent.get("OPU_UID"));
		assertEquals("40013", sent.get("SENSOR_UID"));
		assertEquals("LOCK", sent.get("CTRLTYPE"));
		await("the door locked", () -> lockState.on, 5000);

		android.widget.ToggleButton ring = listRow(automation.findViewById(R.id.controlsPager), "Front Bell").findViewById(R.id.doorbell_btn);
		server.clearRequests();
		ring.performClick();
		Frame press = sent("SENSORDATACTRL");
		assertEquals("40014", press.get("SENSOR_UID"));
		assertEquals("TOGGLE", press.get("CTRLTYPE"));
		await("the bell pressed", () -> bell.on, 5000);
		assertTrue(ring.isChecked());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
		assertFalse(ring.isChecked()); // released again after 15 s
	}

	@Test
	public void automationGarageDoorStaysPendingWhileTheListRedraws() {
		Home.Sensor opener = server.getHome().sensor(40011, "Garage Door", "10801", "Wifi Garage Opener", "9");
		opener.functionCode = "256";
		server.getHome().gateway(20001).sensors.add(opener);
		com.ralvovo.dragon.automation.OGAutomationActivity automation = tile(R.string.automation, com.ralvovo.dragon.automation.OGAutomationActivity.class);
		View[] row = new View[1];
		await("the door's row", () -> (row[0] = listRow(automation.findViewById(R.id.controlsPager), "Garage Door")) != null, 5000);
		row[0].findViewById(R.id.openerBtn).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("TOGGLE", sent("SENSORDATACTRL").get("CTRLTYPE"));
		// the row drawn again while the command is pending keeps its button disabled
		assertFalse(listRow(automation.findViewById(R.id.controlsPager), "Garage Door").findViewById(R.id.openerBtn).isEnabled());
	}

	@Test
	public void emergencyPageSoundsTheGatewaysSiren() {
		home().findViewById(R.id.emerg_flayout).performClick();
		OGEmergencyActivity emergency = follow(OGEmergencyActivity.class, 3000);
		emergency.findViewById(R.id.emergencybtn).performClick();
		PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_turn_on).performClick();
		assertEquals("20001", sent("SIREN_CONTROL").get("DEVICE_UID"));
		await("the siren sounding", () -> server.getHome().sensor("40006").on, 5000);
		assertFalse(popup.isShowing());
	}

	@Test
	public void settingsRoutersRestartAndRemoveTheirDevice() {
		OGDeviceListActivity list = drawer(R.string.set_device, OGDeviceListActivity.class);
		await("the gateway's page", () -> list.findViewById(R.id.devicePager).findViewWithTag("20001") != null, 3000);
		android.view.View page = (android.view.View) list.findViewById(R.id.devicePager).findViewWithTag("20001").getParent();
		page.findViewById(R.id.device_page_layout).performClick();
		OGDeviceModifyOpuActivity gateway = follow(OGDeviceModifyOpuActivity.class, 3000);
		gateway.findViewById(R.id.restartBtn).performClick();
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gateway.getString(R.string.restart_device_message, gateway.getString(R.string.opu), gateway.getString(R.string.opu)),
				org.robolectric.Shadows.shadowOf(restart).getMessage().toString());
		press(restart, AlertDialog.BUTTON_POSITIVE);
		Frame reboot = sent("IPD_SYSTEM_ACT");
		assertEquals("20001", reboot.get("AGENT_UID"));
		gateway.findViewById(R.id.local_storage_layout).performClick();
		assertEquals("20001", follow(OGLocalStorageActivity.class, 3000).getIntent().getStringExtra("agentid"));

		ListView cameras = page.findViewById(R.id.ipcamListView);
		cameras.performItemClick(cameras.getAdapter().getView(1, null, cameras), 1, 1);
		OGDeviceModifyIpcamActivity porch = follow(OGDeviceModifyIpcamActivity.class, 3000);
		server.clearRequests();
		porch.findViewById(R.id.restartBtn).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("30002", sent("IPD_SYSTEM_ACT").get("AGENT_UID"));

		ListView sensors = page.findViewById(R.id.sensorListView);
		int siren = 5;
		assertEquals("Siren", ((com.ralvovo.model.SensorInfo) sensors.getAdapter().getItem(siren)).getDisplayName());
		sensors.performItemClick(sensors.getAdapter().getView(siren, null, sensors), siren, siren);
		OGDeviceModifySensorActivity sensor = follow(OGDeviceModifySensorActivity.class, 3000);
		sensor.findViewById(R.id.removeBtn).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("40006", sent("REMOVE_DEVICE").get("DUID"));
		await("the siren gone", () -> DeviceManager.getInstance().findSensor("40006") == null, 5000);
		assertEquals(null, server.getHome().sensor("40006"));
		await("the siren gone from the list", () -> ((ListView) ((android.view.View) list.findViewById(R.id.devicePager).findViewWithTag("20001").getParent())
				.findViewById(R.id.sensorListView)).getAdapter().getCount() == 6, 5000);
	}
}
