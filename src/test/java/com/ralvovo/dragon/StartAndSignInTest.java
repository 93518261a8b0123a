package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.control.AppSession;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest extends CloudTest {

	@Test
	public void appStartsAtTheLoginScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof OGApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(OGLoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(OGLoginActivity.class, launch).setup().get();
		assertTrue(shown(login.findViewById(com.ralvovo.wwalarmdragon.R.id.unameEdit)));
		assertTrue(shown(login.findViewById(com.ralvovo.wwalarmdragon.R.id.loginBtn)));
	}

	@Test
	public void signInReachesTheMainScreenWithTheGateway() {
		OGFamilyAppActivity main = signIn();
		assertEquals(String.valueOf(10001), OGApplication.getInstance().getSessionManager().currentUsername);
		// the app asks for the device list after its sign-in listeners ran, which post the main screen's start
		await("the sign-in's requests", () -> server.getRequestNames().containsAll(java.util.Arrays.asList("AUTH_INFO", "IPDLIST")), 5000);
		await("the gateway on the main screen", () -> findText(main.getWindow().getDecorView(), "Home"), 15000);
	}

	@Test
	public void wrongPasswordIsRefusedAndStaysOnLogin() {
		OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class).setup().get();
		typeAndSignIn(login, USER, "wrong-password");
		follow(OGLoginActivity.class, 15000);
		assertTrue(server.getRequestNames().contains("AUTH_INFO"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void emptyFieldIsRefusedByTheForm() {
		OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class).setup().get();
		typeAndSignIn(login, USER, "");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(server.getRequestNames().isEmpty());
	}

	static boolean findText(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()))
			return v.isShown();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (findText(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
