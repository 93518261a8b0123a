package com.ralvovo.dragon.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.OGEmergencyActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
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
		home().findViewById(R.id.arm_flayout).performClick();
		OGArmActivity arm = follow(OGArmActivity.class, 3000);
		assertTrue(shown(arm.findViewById(R.id.disarmStatus)));

		arm.findViewById(R.id.stayModeBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		find(ask.getWindow().getDecorView(), EditText.class, v -> true).setText("123456");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Frame sent = sent("SET_ARM_ON");
		assertEquals("2", sent.get("MODE"));
		assertEquals("1234", sent.get("PASSWORD"));
		await("stay on the arm page", () -> shown(arm.findViewById(R.id.stayModeStatus)), 5000);
		assertEquals(Home.STAY, server.getHome().gateway(20001).arm);

		server.clearRequests();
		arm.findViewById(R.id.disArmBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		arm.findViewById(R.id.armBtn).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		find(ask.getWindow().getDecorView(), EditText.class, v -> true).setText("42");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("1", sent("SET_ARM_ON").get("MODE"));
		assertTrue(server.getRequests("SET_ARM_OFF").isEmpty());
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
}
