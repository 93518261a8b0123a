package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the login screen: sign-up with phone verification, forgot password, server settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends CloudTest {

	private static void type(android.app.Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private Home.Verification verificationOf(String phone) {
		await("the code sent to " + phone, () -> server.getHome().verifications.stream().anyMatch(v -> phone.equals(v.phone)), 10000);
		return server.getHome().verifications.stream().filter(v -> phone.equals(v.phone)).findFirst().get();
	}

	@Test
	public void signUpVerifiesThePhoneAndMakesTheAccount() {
		OGLoginActivity login = bringUp(OGLoginActivity.class, null);
		login.findViewById(R.id.sign_up_text_view).performClick();
		OGPhoneVerifyActivity verify = follow(OGPhoneVerifyActivity.class, 3000);
		pointAtServer();
		type(verify, R.id.phoneEdit, "5550177");
		verify.findViewById(R.id.phoneContinueBtn).performClick();
		Home.Verification code = verificationOf("5550177");
		await("the passcode step", () -> shown(verify.findViewById(R.id.passcodeEdit)), 5000);
		// a wrong code keeps the passcode step
		type(verify, R.id.passcodeEdit, code.code.equals("1111") ? "2222" : "1111");
		verify.findViewById(R.id.sendPasscodeBtn).performClick();
		await("the wrong-code message", () -> MainScreenTest.dialogSaying(verify.getString(R.string.wrong_access_code)) != null, 5000);
		assertTrue(shown(verify.findViewById(R.id.passcodeEdit)));
		type(verify, R.id.passcodeEdit, code.code);
		verify.findViewById(R.id.sendPasscodeBtn).performClick();
		await("the password step", () -> shown(verify.findViewById(R.id.passwordEdit)), 5000);
		type(verify, R.id.passwordEdit, "new-pass1");
		type(verify, R.id.repasswordEdit, "new-pass1");
		type(verify, R.id.emailEdit, "nina@127.0.0.1");
		type(verify, R.id.displayfnameEdit, "Nina");
		type(verify, R.id.displaylnameEdit, "New");
		verify.findViewById(R.id.createAccountBtn).performClick();
		await("the account", () -> server.getHome().findPhone("5550177") != null && "new-pass1".equals(server.getHome().findPhone("5550177").password), 10000);
		Home.Account account = server.getHome().findPhone("5550177");
		// the server's thread sets the e-mail and names after the password
		await("the account's e-mail and name", () -> "nina@127.0.0.1".equals(account.email) && "Nina".equals(account.firstName), 5000);
		// the e-mail is to be verified: the notice's button goes on to the main screen, signed in as the new account
		await("the e-mail notice", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.ralvovo.dragon.ui.MessageDialog, 5000);
		android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(verify.getString(R.string.email_verification_title), ((android.widget.TextView) notice.findViewById(R.id.dialog_title)).getText().toString());
		notice.findViewById(R.id.dialog_positive_button).performClick();
		OGFamilyAppActivity main = follow(OGFamilyAppActivity.class, 5000);
		await("signed in as the new account", () -> String.valueOf(account.uid).equals(OGApplication.getInstance().getSessionManager().currentUsername), 15000);
		assertFalse(main.isFinishing());
	}

	/** Presses the shown button with this text. */
	private static void press(android.app.Activity screen, int text) {
		View button = find(screen.getWindow().getDecorView(), screen.getString(text));
		if (button == null)
			throw new AssertionError("no button " + screen.getString(text));
		button.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof android.widget.Button && v.isShown() && text.contentEquals(((android.widget.Button) v).getText()))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void forgotPasswordResetsItWithTheCodeAndSignsIn() {
		OGLoginActivity login = bringUp(OGLoginActivity.class, null);
		// the number typed on the login screen, with its country code, is taken over
		type(login, R.id.unameEdit, "1" + USER);
		login.findViewById(R.id.forgotPwdText).performClick();
		ForgotPasswordActivity forgot = follow(ForgotPasswordActivity.class, 3000);
		assertEquals(USER, ((EditText) forgot.findViewById(R.id.phoneEdit)).getText().toString());
		press(forgot, R.string.forgot_send_code);
		Home.Verification code = verificationOf(USER);
		await("the code step", () -> shown(forgot.findViewById(R.id.access_code)), 5000);
		type(forgot, R.id.access_code, code.code.equals("1111") ? "2222" : "1111");
		press(forgot, R.string.forgot_verify_code);
		await("the wrong-code message", () -> MainScreenTest.dialogSaying(forgot.getString(R.string.wrong_access_code)) != null, 5000);
		type(forgot, R.id.access_code, code.code);
		press(forgot, R.string.forgot_verify_code);
		await("the password step", () -> shown(forgot.findViewById(R.id.enter_new_pwd)), 5000);
		type(forgot, R.id.enter_new_pwd, "fresh-pass9");
		type(forgot, R.id.enter_new_pwd2, "fresh-pass9");
		press(forgot, R.string.forgot_create_password);
		await("the new password", () -> "fresh-pass9".equals(server.getHome().account(10001).password), 5000);
		// back at the login screen, which signs in with the new password by itself
		follow(OGLoginActivity.class, 5000);
		follow(OGFamilyAppActivity.class, 15000);
		await("signed in", () -> String.valueOf(10001).equals(OGApplication.getInstance().getSessionManager().currentUsername), 15000);
	}

	@Test
	public void serverSettingsListTheBuildsServersAndKeepTheChoices() {
		OGLoginActivity login = bringUp(OGLoginActivity.class, null);
		login.findViewById(R.id.configuration_menu_item).performClick();
		OGConfigurationActivity settings = follow(OGConfigurationActivity.class, 3000);
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(settings);
		android.preference.ListPreference control = (android.preference.ListPreference) settings.findPreference("c4miserver");
		// the servers releng.properties names; a stored server not among them gives way to the build's own
		assertEquals("local", control.getEntries()[0].toString());
		assertEquals("127.0.0.1:17443", control.getEntryValues()[0].toString());
		assertEquals("127.0.0.1:17443", prefs.getString("c4miserver", null));
		assertEquals("127.0.0.1:17443", control.getSummary().toString());

		android.preference.ListPreference bitrate = (android.preference.ListPreference) settings.findPreference("video_encode_bitrate");
		bitrate.setValue("256000");
		assertEquals("256000 bps", bitrate.getSummary().toString());
		// STUN and UPnP exclude each other
		android.preference.SwitchPreference stun = (android.preference.SwitchPreference) settings.findPreference("enable_stun");
		android.preference.SwitchPreference upnp = (android.preference.SwitchPreference) settings.findPreference("enable_upnp");
		stun.setChecked(true);
		upnp.setChecked(true);
		assertFalse(stun.isChecked());
		assertFalse(prefs.getBoolean("enable_stun", true));
		stun.setChecked(true);
		assertFalse(upnp.isChecked());
		// the switches set process-wide flags: back to a new process's for the next tests
		com.ralvovo.utils.DeviceAccessPolicy.INSTANCE.setPushEnabled(true);

		settings.onBackPressed();
		android.content.Intent back = started(OGLoginActivity.class, 3000);
		assertFalse(back.getBooleanExtra("AutoSignIn", true));
	}
}
