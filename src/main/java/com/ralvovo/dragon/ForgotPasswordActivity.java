/*
 * Walks a user through a password reset for a phone-number account in three screens: phone entry,
 * access-code entry, then new password. Button handlers send requests through
 * PhoneVerificationManager, and results come back through the StatusCallback methods, which post
 * message codes to ActivityHandler so each screen change runs from the handler's queue. The order
 * is connect the session, then request the code, verify it, and change the password. countryCode
 * and phone are set once when the code is sent and reused by every later request. Two countdown
 * timers run on the code screen: one offers a call after 40 seconds and one abandons the code
 * after three minutes.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.adapter.CountryPhoneAdapter;
import com.ralvovo.utils.WeakHandler;
import com.ralvovo.utils.CountryCodeHelper;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.PhoneVerificationManager;
import app.control.StatusCallback;

import java.util.List;

public class ForgotPasswordActivity extends Activity implements StatusCallback
{
	/**
	 * Message codes posted by the callbacks and handled in ActivityHandler.onMessage; each maps to
	 * exactly one UI action.
	 */
	private final static int MSG_START_STEP1 = 1;
	private final static int MSG_REQUEST_FORGOT_PASSWORD_FAILED = 2;
	private final static int MSG_REQUEST_ACCESSCODE_SUCCESS = 3;
	private final static int MSG_REQUEST_ACCESSCODE_FAILED = 4;
	private final static int MSG_CHANGE_PASSWORD_SUCCESS = 5;
	private final static int MSG_CHANGE_PASSWORD_FAILED = 6;
	private final static int MSG_MAX_ACCESSCODE_ATTEMPTS_REACHED = 7;
	private final static int MSG_REQUEST_CALL = 8;

	/**
	 * Seconds before an access code is treated as expired: 180 * 1000 = 180000 ms.
	 */
	private final static int TIMEOUT = 180;
	/**
	 * Multiplied by 4 in startCallPromptTimer, so the call prompt appears after 10 * 4 * 1000 =
	 * 40000 ms.
	 */
	private final static int CALL_ME_TIMEOUT = 10;
	private final static int MILLIS_TO_SECOND = 1000;
	/**
	 * Seconds the resend button stays disabled after a tap: 60 * 1000 = 60000 ms.
	 */
	private final static int RESEND_CODE_TIME = 60;

	Spinner countrySpinner;
	EditText phoneInput;

	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private EditText accessCodeInput;

	private ViewGroup step1Layout;
	private ViewGroup step2Layout;
	private ViewGroup step3Layout;

	TextView hintMessage;
	private ActionBar actionBar;
	/**
	 * Holds the raw input until onClickSendCode replaces it with the parsed national number, which
	 * every later request sends.
	 */
	String phone = "";
	/**
	 * Dialling prefix digits taken from the spinner position; it has no leading plus and is paired
	 * with phone in every request.
	 */
	private String countryCode;
	private AlertDialog dialog;
	private ActivityHandler handler = new ActivityHandler(this);
	/**
	 * Set once a reconnect result arrives, so that later onStart calls open the session connection
	 * again.
	 */
	private boolean notifyOnStart = false;
	private CountDownTimer codeExpiryTimer;
	private CountDownTimer callPromptTimer;
	private String newPassword;
	private Button resendButton;
	/**
	 * True between tapping send and the session connecting; onConnectionResult sends the
	 * forgot-password request only while it is set, then clears it so the request goes out once.
	 */
	private boolean awaitingSubmit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		countrySpinner = findViewById(R.id.phoneCountryCodeSpinner);
		phoneInput = findViewById(R.id.phoneEdit);
		hintMessage = findViewById(R.id.hint_message);
		step1Layout = findViewById(R.id.forgot_pwd_step1);
		step2Layout = findViewById(R.id.forgot_pwd_step2);
		step3Layout = findViewById(R.id.forgot_pwd_step3);
		accessCodeInput = findViewById(R.id.access_code);
		newPasswordInput = findViewById(R.id.enter_new_pwd);
		confirmPasswordInput = findViewById(R.id.enter_new_pwd2);
		resendButton = findViewById(R.id.resend_accesscode);
		List<String> names = CountryCodeHelper.getInstance().getDisplayNames(this);
		CountryPhoneAdapter mCountryPhoneAdapter = new CountryPhoneAdapter(this, names);
		countrySpinner.setAdapter(mCountryPhoneAdapter);

		actionBar = findViewById(R.id.action_bar);
		// The action bar reports -1 for its back control; other positions are ignored.
		actionBar.setOnActionBarListener(position -> {
			if (position == -1)
			{
				// back
				returnToLogin();
			}
		});

		DragonUiHelper.setStatusBarColor(this, ContextCompat.getColor(this, R.color.login_status_bar_color));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Prefills the phone field from a username extra, or else from the device's own number. A
		// plus is added so libphonenumber can parse it with no default region; for example
		// "+4915112345678" gives country code 49, region "DE" and national number 15112345678.
		String username = getIntent().getStringExtra("username");
		String deviceId = TextUtils.isEmpty(username) ? CountryCodeHelper.getInstance().getDeviceId(this) : "+" + username;

		try
		{
			PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber pn = pnu.parse(deviceId, null);
			// A number without a country code falls back to the build's default region for the
			// spinner.
			String regionCode = pn.hasCountryCode() ? pnu.getRegionCodeForCountryCode(pn.getCountryCode()) : AppBuildType.SignUpConfig.getDefaultRegion();
			// -1 means the region is not in the spinner list, so the current selection is kept.
			int index = CountryCodeHelper.getInstance().indexOfDisplayName(this, regionCode);
			String phoneNumber = String.valueOf(pn.getNationalNumber());
			if (index != -1)
			{
				countrySpinner.setSelection(index);
			}
			if (!TextUtils.isEmpty(phoneNumber))
			{
				phoneInput.setText(phoneNumber);
			}
		}
		catch (NumberParseException e)
		{
			e.printStackTrace();
		}

		if(notifyOnStart)
		{
			OGApplication.getInstance().getSessionManager().connect(this, true, null, null);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stopping cancels both timers so neither fires a dialog while the screen is hidden; only
		// showVerifyStep starts them again.
		cancelCallPromptTimer();
		cancelCodeExpiryTimer();
	}

	public void onClickSendCode(View v)
	{
		phone = phoneInput.getText().toString();
		// An empty phone field does nothing; no request and no message.
		if (TextUtils.isEmpty(phone))
		{
			return;
		}
		int pos = countrySpinner.getSelectedItemPosition();
		countryCode = CountryCodeHelper.getInstance().getPrefixes(this).get(pos);

		try {
			// Normalises prefix plus input into a national number. Both a null result and a thrown
			// NullPointerException are routed through the same path as a server "500", which shows
			// the failure dialog.
			phone = CountryCodeHelper.getInstance().getNationalNumber("+" + countryCode + phone, null);
		} catch (NullPointerException e) {
			onForgotPasswordAck("500");
			return;
		}

		if(phone == null){
			onForgotPasswordAck("500");
			return;
		}

		// The request is not sent here: connecting the session leads to onConnectionResult, which
		// sends it when awaitingSubmit is set. The reconnect flag makes onConnectionResult act at
		// all.
		AppSession.reconnectFlag = true;
		PhoneVerificationManager.getInstance().setCallback(this);
		OGApplication.getInstance().getSessionManager().connect(this, false, null, null);
		awaitingSubmit = true;

		hintMessage.setText(getString(R.string.forgot_password_submit_in_progress));
	}

	public void onClickVerifyCode(View v)
	{
		String code = accessCodeInput.getText().toString();
		if (TextUtils.isEmpty(code))
		{
			return;
		}
		// The field is cleared before sending so a wrong code has to be typed again; the result
		// arrives in onAccessCodeAck.
		accessCodeInput.setText("");
		PhoneVerificationManager.getInstance().sendAccessCode(code, countryCode, phone);

		// The user has acted, so the call prompt is dropped; the expiry timer keeps running until
		// the code is accepted.
		cancelCallPromptTimer();
	}

	public void onClickCreateNewPassword(View v)
	{
		String pwd = newPasswordInput.getText().toString();
		String cpwd = confirmPasswordInput.getText().toString();

		// Both fields are validated separately so the toast names the problem in the field that
		// failed, and only then compared.
		if (!Validator.isValidPassword(pwd))
		{
			DragonUiHelper.showCustomToast(this, getString(showPasswordError(pwd)), true);
			return;
		}

		if (!Validator.isValidPassword(cpwd))
		{
			DragonUiHelper.showCustomToast(this, getString(showPasswordError(cpwd)), true);
			return;
		}

		if (!pwd.equals(cpwd))
		{
			DragonUiHelper.showCustomToast(this, getString(R.string.pwd_not_match), true);
			return;
		}
		// Kept so saveCredentialsAndLogin can store it once the server acknowledges the change.
		this.newPassword = pwd;
		PhoneVerificationManager.getInstance().sendChangePassword(newPassword, countryCode, phone);
	}

	public void onClickResendCode(View v)
	{
		resendButton.setEnabled(false);
		// Re-enables the button after 60 seconds to limit how often codes are requested.
		new Handler().postDelayed(() -> resendButton.setEnabled(true), RESEND_CODE_TIME * MILLIS_TO_SECOND);
		PhoneVerificationManager.getInstance().requestPasswordReset(countryCode, phone);
		cancelCallPromptTimer();
	}

	/**
	 * Picks the message for a password the Validator rejected, by length first: 5 characters gives
	 * the under-8 text, 25 gives the over-20 text, and anything from 8 to 20 is blamed on
	 * unsupported symbols.
	 */
	private int showPasswordError(String pwd)
	{
		if (pwd.length() < 8)
		{
			return R.string.less_than_8_charters;
		}
		else
		{
			if (pwd.length() > 20)
			{
				return R.string.pwd_exc_20;
			}
			else
			{
				return R.string.pwd_unsupport_symbols;
			}
		}
	}

	private void returnToLogin()
	{
		// Clearing the flag makes any later onConnectionResult ignore this screen.
		AppSession.reconnectFlag = false;
		Intent intent = new Intent(this, OGLoginActivity.class);
		// CLEAR_TOP drops screens stacked above an existing login activity instead of adding
		// another on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void dismissDialog()
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	private void saveCredentialsAndLogin()
	{
		// Stores the username as prefix and national number joined without a plus, for example
		// "49" + "15112345678", with the new password and signout cleared, so the login screen can
		// sign in straight away.
		AppSession.reconnectFlag = false;
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefs.putString("uname", countryCode + phone);
		prefs.putString("pwd", newPassword);
		prefs.putBoolean("signout", false);
		prefs.apply();
		DragonUiHelper.redirectToLoginWithFlags(this, true, false, false);
	}

	private void showChangePasswordFailed()
	{
		showErrorDialog(R.string.change_password_ack_fail);
	}

	private void showForgotPasswordFailed()
	{
		hintMessage.setText("");
		showErrorDialog(R.string.forgot_password_ack_fail);
	}

	private void showWrongAccessCodeError()
	{
		showErrorDialog(R.string.wrong_access_code);
	}

	private void showPasswordStep()
	{
		// Both timers stop here because the code has been accepted and neither prompt applies any
		// more.
		cancelCodeExpiryTimer();
		cancelCallPromptTimer();
		actionBar.setTitle(getString(R.string.enter_password));
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.VISIBLE);
	}

	private void showForgotStep()
	{
		cancelCallPromptTimer();
		actionBar.setTitle(getString(R.string.forgot_password));
		step1Layout.setVisibility(View.VISIBLE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.GONE);
	}

	private void showVerifyStep()
	{
		// Clears the "in progress" hint from step one, then starts both timers for this screen.
		hintMessage.setText("");
		actionBar.setTitle(getString(R.string.enter_access_code));
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.VISIBLE);
		step3Layout.setVisibility(View.GONE);
		startCallPromptTimer();
		startCodeExpiryTimer();
	}

	private void showCallRequestDialog()
	{
		dismissDialog();
		// Choosing to call re-sends the reset request for the same prefix and number.
		dialog = DragonUiHelper.createConfirmDialog(this, R.string.enter_access_code, R.string.request_call_message, R.string.call, R.string.no,
				(dialog, which) -> PhoneVerificationManager.getInstance().requestPasswordReset(countryCode, phone));
		dialog.show();
	}

	private void startCodeExpiryTimer()
	{
		cancelCodeExpiryTimer();
		// The tick interval equals the whole duration and onTick is empty, so only onFinish
		// matters. Any running timer is cancelled first so restarts never stack.
		codeExpiryTimer = new CountDownTimer(TIMEOUT * MILLIS_TO_SECOND, TIMEOUT * MILLIS_TO_SECOND)
		{
			@Override public void onTick(long l)
			{
			}

			@Override public void onFinish()
			{
				// Skipped when the activity is closing, so no dialog is built for a finishing
				// window.
				if (isFinishing()) return;

				dismissDialog();
				// Confirming the expiry dialog posts MSG_REQUEST_CALL, which returns to the
				// phone-entry step.
				DragonUiHelper.createAlertDialog(ForgotPasswordActivity.this, R.string.forgot_password, R.string.password_connect_failed, R.string.ok, (dialog, which) -> handler.sendEmptyMessageDelayed(MSG_REQUEST_CALL, 0)).show();
			}
		}.start();
	}

	public void cancelCodeExpiryTimer()
	{
		if(null != codeExpiryTimer)
		{
			codeExpiryTimer.cancel();
			codeExpiryTimer = null;
		}
	}

	private void startCallPromptTimer()
	{
		cancelCallPromptTimer();
		callPromptTimer = new CountDownTimer(CALL_ME_TIMEOUT * 4 * MILLIS_TO_SECOND, CALL_ME_TIMEOUT * 4 * MILLIS_TO_SECOND)
		{
			@Override public void onTick(long l)
			{
			}

			@Override public void onFinish()
			{
				showCallRequestDialog();
			}
		}.start();
	}

	/**
	 * Safe to call repeatedly; the field is nulled even when no timer exists.
	 */
	public void cancelCallPromptTimer()
	{
		if(null != callPromptTimer)
		{
			callPromptTimer.cancel();
		}
		callPromptTimer = null;
	}

	@Override public void onBackPressed()
	{
		// After the default back handling, the app also goes to the login screen explicitly.
		super.onBackPressed();
		returnToLogin();
	}

	private void showErrorDialog(int stringId) {
		dismissDialog();
		// Any dialog held in the field is dismissed first; this alert is not stored, and its OK
		// button only closes it.
		DragonUiHelper.createAlertDialog(this, R.string.forgot_password, stringId, R.string.ok, (dialog, which) -> dialog.dismiss()).show();
	}

	/**
	 * Only reacts while this screen set the reconnect flag; the connection count is not used.
	 */
	@Override public void onConnectionResult(int count)
	{
		if(AppSession.reconnectFlag)
		{
			OGApplication.getInstance().getSessionManager().dismissProgress();

			if(awaitingSubmit)
			{
				PhoneVerificationManager.getInstance().requestForgotPassword(countryCode, phone);
				awaitingSubmit = false;
			}

			notifyOnStart = true;
		}
	}

	@Override public void onVerified()
	{

	}

	@Override public void onAccessCodeAck(String message)
	{
		// Only "200" counts as a valid code; any other text is shown as a wrong code.
		if(message.equals("200"))
		{
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ACCESSCODE_SUCCESS, 0);
		}
		else
		{
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ACCESSCODE_FAILED, 0);
		}
	}

	@Override public void onErrorCode(int index)
	{

	}

	@Override public void onAuthorization(boolean isBright)
	{

	}

	@Override public void onForgotPasswordAck(String result)
	{
		// Codes other than these three are ignored with no UI change. "500" also arrives from
		// onClickSendCode when the number cannot be parsed.
		switch (result)
		{
			case "200" : // Forgot password
				handler.sendEmptyMessageDelayed(MSG_START_STEP1, 0);
				break;

			case "7307": // Too many attempts
				handler.sendEmptyMessageDelayed(MSG_MAX_ACCESSCODE_ATTEMPTS_REACHED, 0);
				break;

			case "500": // Invalid phone number
				handler.sendEmptyMessageDelayed(MSG_REQUEST_FORGOT_PASSWORD_FAILED, 0);
				break;
		}
	}

	@Override public void onChangePasswordAck(String result)
	{
		if (result.equals("200")) // Change password
		{
			handler.sendEmptyMessageDelayed(MSG_CHANGE_PASSWORD_SUCCESS, 0);
		}
		else
		{
			handler.sendEmptyMessageDelayed(MSG_CHANGE_PASSWORD_FAILED, 0);
		}
	}

	@Override public void onSetPassword(boolean isOn)
	{

	}

	/**
	 * Holds the activity through WeakHandler and receives it as a parameter in onMessage, which
	 * maps each message code to one screen action.
	 */
	private static class ActivityHandler extends WeakHandler<ForgotPasswordActivity>
	{
		ActivityHandler(ForgotPasswordActivity activity)
		{
			super(activity);
		}

		@Override protected void onMessage(Message msg, ForgotPasswordActivity activity)
		{
			switch (msg.what)
			{
				case MSG_REQUEST_FORGOT_PASSWORD_FAILED:
					activity.showForgotPasswordFailed();
					break;

				case MSG_REQUEST_ACCESSCODE_SUCCESS:
					activity.showPasswordStep();
					break;

				case MSG_REQUEST_ACCESSCODE_FAILED:
					activity.showWrongAccessCodeError();
					break;

				case MSG_CHANGE_PASSWORD_SUCCESS:
					activity.saveCredentialsAndLogin();
					break;

				case MSG_CHANGE_PASSWORD_FAILED:
					activity.showChangePasswordFailed();
					break;

				case MSG_START_STEP1:
					activity.showVerifyStep();
					break;

				case MSG_MAX_ACCESSCODE_ATTEMPTS_REACHED:
					activity.showErrorDialog(R.string.too_many_attemps);
					break;

				case MSG_REQUEST_CALL:
					activity.showForgotStep();
					break;
			}
		}
	}
}
