/*
 * Drives a phone-number sign-up in three screens: phone entry, passcode entry and a registration
 * form. Only one of them is shown at a time. A button press or a saved resume state connects the
 * session. The first successful ping ack in onConnectionResult sends the new-user request. Server
 * callbacks then switch screens: onAuthorization shows the passcode step with a 40-second timer
 * that offers a phone call, and onSetPassword shows the form. Verification, through error code 300
 * or onVerified, saves "uname" and "pwd" and opens OGFamilyAppActivity. Progress is kept in
 * default SharedPreferences keys ("state", "date", "phone", "uid"), so a restart within five
 * minutes resumes at the passcode step.
 */
package com.ralvovo.dragon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvovo.dragon.account.EmailDnsCheckTask;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.CountryPhoneAdapter;
import com.ralvovo.dragon.ui.MessageDialog;
import com.ralvovo.dragon.ui.TermsConditionsDialogFragment;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.CountryCodeHelper;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.MessageSender;
import app.control.PhoneVerificationManager;
import app.control.ServerConnector;
import app.control.StatusCallback;
import app.control.UserManager;
import app.proto.packet.Packet;
import app.push.PushManager;
import util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

/**
 * Each StatusCallback method that changes views does so through runOnUiThread. onErrorCode does
 * not, but only calls methods that post to the UI thread themselves.
 */
public class OGPhoneVerifyActivity extends Activity implements StatusCallback
{
	/**
	 * The three step layouts; the step methods make exactly one of them visible, and onStart uses
	 * that visibility to tell whether the phone step is current.
	 */
	private ViewGroup phoneEnterLayout;
	private ViewGroup passcodeEnterLayout;
	private ViewGroup passwordEnterLayout;
	private EditText passcodeEditText;
	private EditText passwordEditText;
	private EditText repasswordEditText;
	private EditText emailEditText;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private TextView passwordAccountNameView;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * Null whenever no countdown is pending, because cancelPasscodeTimer always clears it.
	 */
	private CountDownTimer passcodeTimer;
	/**
	 * Light device-default theme used for every ProgressDialog shown here.
	 */
	private Context themedContext;
	/**
	 * Set from the phone field or from the saved "phone" key, and may be replaced by its E.164
	 * form in lookupCountryPhone. Its final value is shown on the form and stored as "uname".
	 */
	private String phoneNumber;
	/**
	 * Assigned only after the email DNS check passes; saveCredentials stores it as "pwd".
	 */
	private String password;
	/**
	 * -2 means no spinner choice recorded. The field is static so the choice survives the activity
	 * being re-created within the same process, and onStart applies it over the detected country.
	 */
	private static int selectedCountryIndex = -2;
	/**
	 * Static copy of the phone field, refreshed on focus change and in onStop, and restored in
	 * onStart in preference to any example number.
	 */
	private static String savedPhoneText = "";
	/**
	 * False until the first ping ack after a (re)connect. That first ack sends the new-user
	 * request, and later ones only restart the passcode timer. resetConnection clears it.
	 */
	private boolean pingHandled = false;


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterphone);
		DragonUiHelper.setStatusBarColor(this, ContextCompat.getColor(this,R.color.login_status_bar_color));

		// Push unregistering is done only when no FCM token is stored and the build config does
		// not disable FCM.
		if (ServerConnector.getInstance().getFcmToken(getApplicationContext()).isEmpty() && !AppBuildType.SignUpConfig.isFcmDisabled()) {
			PushManager.getInstance().unregister(this);
			Logger.log("requesting fcm from Google");
		}
		phoneEnterLayout = findViewById(R.id.phoneEnterLayout);
		passcodeEnterLayout = findViewById(R.id.passcodeEnterLayout);
		passwordEnterLayout = findViewById(R.id.passwordEnterLayout);
		passcodeEditText = findViewById(R.id.passcodeEdit);
		themedContext = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light);

		updatePoweredByVisibility();

		Spanned text;
		String msg = getString(R.string.enter_smartphone);
		// API 24+ takes the mode flag; older releases only have the single-argument fromHtml.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			text = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);
		}else {
			text = Html.fromHtml(msg);
		}

		((TextView)findViewById(R.id.enterPhoneText)).setText(text);

		ActionBar bar = findViewById(R.id.action_bar);
		bar.setOnActionBarListener(new ActionBar.OnActionBarListener()
		{
			@Override
			public void onActionBarItemClick(int position)
			{
				// Position -1 abandons the flow: back to the phone screen, connection and
				// verification state reset, and the timer stopped.
				hideKeyboard(passcodeEnterLayout);
				if (position == -1) {
					resetToPhoneStep();
					resetConnection();
					cancelPasscodeTimer();
				}
			}
		});
		passwordEditText = findViewById(R.id.passwordEdit);
		repasswordEditText = findViewById(R.id.repasswordEdit);
		emailEditText = findViewById(R.id.emailEdit);
		firstNameEditText = findViewById(R.id.displayfnameEdit);
		lastNameEditText = findViewById(R.id.displaylnameEdit);
		passwordAccountNameView = findViewById(R.id.passwordAccountName);
		Locale currentLocale = null;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			currentLocale = getResources().getConfiguration().getLocales().get(0);
		} else{
			currentLocale = getResources().getConfiguration().locale;
		}
		// Each constant comes from Locale.getLanguage, so it matches the normalized code of the
		// current locale. The last-name field is hidden for these six languages, and
		// submitRegistration accepts an empty last name.
		String locale = currentLocale.getLanguage();
		String chinese = new Locale("zh").getLanguage();
		String japanese = new Locale("ja").getLanguage();
		String korean = new Locale("ko").getLanguage();
		String hungarian = new Locale("hu").getLanguage();
		String romanian = new Locale("ro").getLanguage();
		String vietnamese = new Locale("vi").getLanguage();
		if (chinese.equals(locale) || japanese.equals(locale) || korean.equals(locale) || hungarian.equals(locale) || romanian.equals(locale) || vietnamese.equals(locale)) {
			findViewById(R.id.register_step3_last_name_layout).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.register_step3_last_name_layout).setVisibility(View.VISIBLE);
		}
		final ActionBar passwordActionBar = findViewById(R.id.password_enter_action_bar);
		passwordActionBar.setOnActionBarListener(new ActionBar.OnActionBarListener()
		{
			@Override
			public void onActionBarItemClick(int position)
			{
				// Back from the form also clears every form field before returning to the phone
				// step.
				if (position == -1) {
					clearFields();
					resetToPhoneStep();
					resetConnection();
				}
				else {
					// Other positions are mapped to their ActionItem; only the item whose id is
					// action_bar_check submits the form.
					ActionItem item = passwordActionBar.getItem(position);
					int itemId = item.getPosition();
					if (itemId == R.id.action_bar_check) {
						submitRegistration();
					}
				}
			}
		});

		Button phoneContinueBtn = findViewById(R.id.phoneContinueBtn);
		phoneContinueBtn.setOnClickListener(this::onPhoneContinueButtonClicked);

		findViewById(R.id.public_access_btn).setOnClickListener(view -> {
            // Public access needs a network. It enables the product tour and skips sign-up
            // entirely.
            if (!MathUtils.isNetworkAvailable(this)) {
                showErrorDialog(getString(R.string.network_not_available),false,false,false);
            }else {
                ProductTourManager.setTourEnabled(true);
                navigateToFamilyApp();
            }
        });


		Button sendPasscodeBtn = findViewById(R.id.sendPasscodeBtn);
		sendPasscodeBtn.setOnClickListener(this::onSendPasscodeButtonClicked);

		Button requestCodeBtn = findViewById(R.id.requestCodeBtn);
		requestCodeBtn.setOnClickListener(this::onRequestCodeButtonClicked);

		Button createAccountBtn = findViewById(R.id.createAccountBtn);
		createAccountBtn.setOnClickListener(this::onCreateAccountButtonClicked);

		TextView terms = findViewById(R.id.termsAndCondition);
		terms.setOnClickListener(v -> {
			TermsConditionsDialogFragment fragment = TermsConditionsDialogFragment.Companion.newInstance();
		    fragment.show(getFragmentManager(), "dialog");
		});


		// Spinner positions come from getDisplayNames, but onStart and the continue button index
		// getIsoCodes with the same position, so both lists must stay in the same order.
		List<String> phoneList = CountryCodeHelper.getInstance().getDisplayNames(this);
		CountryPhoneAdapter countryAdapter = new CountryPhoneAdapter(this, phoneList);

		Spinner phoneCountryCodeSpinner = findViewById(R.id.phoneCountryCodeSpinner);
		phoneCountryCodeSpinner.setAdapter(countryAdapter);
		phoneCountryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Logger.log("onItemSelected: %s", position);
				// Remembered so a later onStart restores this country instead of the detected one.
				selectedCountryIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				selectedCountryIndex = -2;
			}
		});

		// This enables the user to dismiss the keyboard from anywhere
		findViewById(R.id.phoneverify_parent_layout).setOnTouchListener(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Hide the keyboard
					hideKeyboard(v);
					// Returning false leaves the touch unconsumed, so child views still receive
					// it.
					return false;
				}
			});

		// The configuration entry exists only in non-production builds (see
		// setConfigurationVisible).
		setConfigurationVisible(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated only outside production, but true is returned either way.
		if (!RelengProperties.getInstance().isProduction()) {
			getMenuInflater().inflate(R.menu.main_menu, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a pending countdown so its onFinish cannot show a dialog for a destroyed activity.
		cancelPasscodeTimer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.main_menu_config) {
			openConfiguration();
			return true;
		}
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Outside production the "c4missl" preference, default "0", is parsed into
		// AppSession.statusCode. A non-numeric stored value makes Integer.parseInt throw
		// NumberFormatException.
		String getState = pref.getString("c4missl", "0");
		if (RelengProperties.getInstance().isProduction()) {
			AppSession.statusCode = 0;
		}else if (getState == null) {
			AppSession.statusCode = 0;
		} else {
			AppSession.statusCode = Integer.parseInt(getState);
		}

		// Callbacks and the packet observer are registered here and removed in onStop, so server
		// events reach this screen only while it is started.
		PhoneVerificationManager.getInstance().setCallback(this);
		UserManager.getInstance().addObserver(appStateObserver);
		AppSession.signInFromPhoneVerify = false;
		final EditText editText = findViewById(R.id.phoneEdit);
		editText.setOnFocusChangeListener(
				(view, hasFocus) -> {
					if (!hasFocus) {
						hideKeyboard(view);
					}
					savedPhoneText =  editText.getText().toString();
				});

		final Spinner phoneCCodeSpinner = findViewById(R.id.phoneCountryCodeSpinner);
		try {
			// When a later step is showing on restart, the session is rebuilt: a fresh session if
			// there is no channel, otherwise a reconnect with reconnectFlag set.
			if (phoneEnterLayout.getVisibility() !=  View.VISIBLE) {
				if (MessageSender.getInstance().getChannel() == null) {
					OGApplication.getInstance().getSessionManager().startSession(this);
				}else {
					AppSession.reconnectFlag = true;
					OGApplication.getInstance().getSessionManager().connect(this, false, null, null);
				}
				setConfigurationVisible(false);
			}else {
				setConfigurationVisible(true);
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// Without telephony the build's default country is used. Then the remembered
				// spinner choice and any saved phone text override it, in that order.
				if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
					Logger.log("this is not a PHONE");
					String countryCode = AppBuildType.SignUpConfig.getDefaultCountry();
					int index = CountryCodeHelper.getInstance().getIsoCodes(this).indexOf(countryCode);
					if (index != -1) {
						phoneCCodeSpinner.setSelection(index);
					}
					if (selectedCountryIndex != -2) {
						phoneCCodeSpinner.setSelection(selectedCountryIndex);
					}
					if (!savedPhoneText.isEmpty()) {
						editText.setText(savedPhoneText);
					}
				}else {
					// Phone
					String countryCode = tm.getNetworkCountryIso();
					if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
						countryCode = tm.getSimCountryIso();
					}
					if (FileUtils.hasText(countryCode)) {
						countryCode = countryCode.toUpperCase();
					}else {
						countryCode = AppBuildType.SignUpConfig.getDefaultCountry();
					}
					List<String> phoneList = CountryCodeHelper.getInstance().getIsoCodes(this);
					int index = phoneList.indexOf(countryCode);
					String phoneNumber = "";

					// Only a country found in the list yields an example number to prefill. If
					// index is -1 the example stays "".
					if (index != -1) {
						phoneCCodeSpinner.setSelection(index);
						try {
							phoneNumber = CountryCodeHelper.getInstance().getExampleNumber("", countryCode);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					if (selectedCountryIndex != -2) {
						phoneCCodeSpinner.setSelection(selectedCountryIndex);
					}
					// index can be -1
					String finalPhoneNumber = phoneNumber;
					lookupCountryPhone(phoneList, index, finalPhoneNumber, result -> {
						// The lookup callback runs on a worker thread, so the field is updated on
						// the UI thread. Saved user text wins over the example.
						runOnUiThread(() -> {
							if (!savedPhoneText.isEmpty()) {
								editText.setText(savedPhoneText);
							}else if (result) {
								editText.setText(finalPhoneNumber);
							}
						});
					});
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// State "2" is written when the passcode step is reached. The session resumes only if that
		// happened less than 300000 ms (5 minutes) ago. For example, a date of 10:00:00 and a
		// current time of 10:04:59 gives a diff of 299000, so it resumes. If the date fails to
		// parse, oldDate stays the current time, the diff is about 0, and it also resumes.
		if ("2".equals(pref.getString("state", "1"))) {
			String access = pref.getString("uid", null);
			String oldTimeStr = pref.getString("date", "1970-01-01 00:00:00");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date curDate = new Date();
			Date oldDate = new Date();
			try {
				oldDate = dateFormat.parse(oldTimeStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log(" onStart() curTime:"
					+ dateFormat.format(curDate)
					+ " oldTime:" + oldTimeStr);
			long diff = curDate.getTime() - oldDate.getTime();
			if (diff < 300000) {
				// The saved access code is restored before reconnecting. onAuthorization(true)
				// then shows the passcode screen and starts the timer. Its savePhoneState("2")
				// leaves "date" unchanged because the old state is already "2", so the five-minute
				// window counts from the first entry.
				PhoneVerificationManager.getInstance().setAccessCode(access);
				autoSignInWithSavedPhone();
				onAuthorization(true);
			}else {
				// An expired window drops back to state "1", so later starts no longer try to
				// resume.
				savePhoneState("1",(String) null);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Detaching here means callbacks arriving while stopped touch no views.
		PhoneVerificationManager.getInstance().setCallback((StatusCallback)null);
		PhoneVerificationManager.getInstance().reset();
		UserManager.getInstance().deleteObserver(appStateObserver);
		EditText editText = findViewById(R.id.phoneEdit);
		savedPhoneText = editText.getText().toString();
		// Open dialogs are dismissed so none stays attached to a stopped activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		cancelPasscodeTimer();
	}

	private void hideKeyboard(View fromField)
	{
		InputMethodManager imm =
			(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fromField.getWindowToken(), 0);
	}

	@Override
	public void onSetPassword(boolean needAccessCode)
	{
		// Moves to the registration form. State "1" is saved so a restart does not try to resume
		// the passcode step.
		runOnUiThread(() -> {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			phoneEnterLayout.setVisibility(View.INVISIBLE);
			passcodeEnterLayout.setVisibility(View.INVISIBLE);
			passwordEnterLayout.setVisibility(View.VISIBLE);
			setConfigurationVisible(false);
			clearFields();
			TextView phoneAccount = passwordEnterLayout.findViewById(R.id.passwordAccountName);
			phoneAccount.setText(phoneNumber);


			savePhoneState("1",(String) null);

			updatePoweredByVisibilityForPassword();
		});
	}

	@Override
	public void onAuthorization(boolean needPcode)
	{
		// Moves to the passcode screen and re-enables the call-request button. The "date" key is
		// written only on the transition into state "2".
		runOnUiThread(() -> {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			phoneEnterLayout.setVisibility(View.INVISIBLE);
			passwordEnterLayout.setVisibility(View.INVISIBLE);
			passcodeEnterLayout.setVisibility(View.VISIBLE);
			setConfigurationVisible(false);
			setRequestCodeEnabled(true);

			savePhoneState("2",(String) null);

			// The wrong-code path (error 301) passes false, so a retry does not restart the
			// call-offer timer.
			if (needPcode) {
				startPasscodeTimer();
			}

			updatePoweredByVisibilityForPassword();
		});
	}

	private void onPhoneContinueButtonClicked(View v)
	{
		hideKeyboard(v);

		EditText phoneEditText = findViewById(R.id.phoneEdit);
		phoneNumber = phoneEditText.getText().toString();

		Spinner phoneCountryCodeSpinner = findViewById(R.id.phoneCountryCodeSpinner);

		// Checks run in order (empty, invalid symbols, no network), and only the first failure is
		// reported.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			DragonUiHelper.showShortToast(this, String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)), true);
		} else if (!Validator.isValidPhone(phoneNumber)) {
			DragonUiHelper.showShortToast(this, getString(R.string.phonenumber_invalid_symbol), true);
		}else if (!MathUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.network_not_available),false,false,false);
		}else {
			// check the result via event notification
			int countryIndex = phoneCountryCodeSpinner.getSelectedItemPosition();


			List<String> phoneList = CountryCodeHelper.getInstance().getIsoCodes(this);
			// This check runs on its own thread and does not block the connect below. A failure
			// only produces a warning toast, while a valid number may replace phoneNumber with its
			// formatted form.
			lookupCountryPhone(phoneList, countryIndex, phoneNumber, result -> {
				if (!result) {
					runOnUiThread(() ->  {
						DragonUiHelper.showShortToast(this, getString(R.string.phonenum_may_be_incorrect), false);
					});
				}
			});

			Logger.log("Phone Number is:%s", phoneNumber);
			// A null state stores only "phone" and leaves "state" untouched.
			savePhoneState(null, phoneNumber);
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				progressDialog = ProgressDialog.show(themedContext, "", getString(R.string.connect_and_send_ping), false, true);
				AppSession.reconnectFlag = true;
				PhoneVerificationManager.getInstance().clearAccessCode();
				// The outcome of connecting arrives in onConnectionResult, which sends the
				// new-user request on the first ping ack.
				OGApplication.getInstance().getSessionManager().connect(this, false, null, null);

			} catch (Exception e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}
	}

	private void onSendPasscodeButtonClicked(View v)
	{
		hideKeyboard(v);
		// The timer is cancelled before validation, so even an empty or badly formatted code stops
		// the call offer.
		cancelPasscodeTimer();
		final EditText passcodeEditText = findViewById(R.id.passcodeEdit);
		passcodeEditText.setOnFocusChangeListener(
				(view, hasFocus) -> {
					if (!hasFocus) {
						hideKeyboard(view);
					}
				});

		String passcode = passcodeEditText.getText().toString();
		// An empty code is ignored silently; otherwise Validator.isFourDigits must accept it.
		if (passcode.length() == 0) {
			return;
		} else if (!Validator.isFourDigits(passcode)) {
			DragonUiHelper.showShortToast(this, getString(R.string.pin_format_wrong), false);
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			progressDialog = ProgressDialog.show(themedContext, "", getString(R.string.send_access_code), false, true);
			// A false return means the request could not be sent: the error dialog closes the
			// progress dialog and returns to the phone step.
			if (!PhoneVerificationManager.getInstance().authenticateAccessCode(passcode)) {
				showErrorDialog(getString(R.string.timeout_try_again), false, true, true);
			}
		}
	}

	private void onRequestCodeButtonClicked(View v)
	{
		hideKeyboard(v);
		cancelPasscodeTimer();
		// Cancelling first keeps the timer's call dialog from appearing on top of this request.
		requestPhoneCall();
	}

	/**
	 * Each check that fails shows a toast, focuses the offending field and stops, so only the
	 * first problem is reported.
	 */
	private void submitRegistration() {
		String pwd = passwordEditText.getText().toString();
		String repwd = repasswordEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String firstName = firstNameEditText.getText().toString();
		String lastName = lastNameEditText.getText().toString();

		passwordAccountNameView.setText(phoneNumber);

		try {
			pwd= pwd.trim();
			repwd= repwd.trim();
			email= email.trim();
			firstName= firstName.trim();
			lastName= lastName.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (FileUtils.isNullOrEmpty(pwd)) {
			showFieldError(R.string.empty_field_hint, passwordEditText);
			return;
		}
		if (FileUtils.isNullOrEmpty(repwd)) {
			showFieldError(R.string.empty_field_hint, repasswordEditText);
			return;
		}
		if (FileUtils.hasText(pwd)) {
			// Lengths are measured after trimming; 8 to 20 characters pass. For example, 7 is
			// rejected, and 21 also fails.
			if (pwd.length() < 8) {
				showFieldError(R.string.less_than_8_charters, passwordEditText);
				return;
			}
			if (pwd.length() > 20) {
				showFieldError(R.string.pwd_exc_20, passwordEditText);
				return;
			}

			if (!Validator.isValidPassword(pwd)) {
				showFieldError(R.string.pwd_unsupport_symbols, passwordEditText);
				return;
			}
		}

		if (FileUtils.hasText(repwd)) {
			if (repwd.length() < 8) {
				showFieldError(R.string.less_than_8_charters, repasswordEditText);
				return;
			}
			if (repwd.length() > 20) {
				showFieldError(R.string.pwd_exc_20, repasswordEditText);
				return;
			}

			if (!Validator.isValidPassword(repwd)) {
				showFieldError(R.string.pwd_unsupport_symbols, repasswordEditText);
				return;
			}
		}

		// A mismatch focuses the first password field, not the repeat.
		if (!pwd.equals(repwd)) {
			showFieldError(R.string.pwd_not_match, passwordEditText);
			return;
		}

		if (FileUtils.isNullOrEmpty(email)) {
			showFieldError(R.string.empty_field_hint, emailEditText);
			return;
		} else if (!Validator.isValidEmail(email)) {
			showFieldError(R.string.email_format_wrong, emailEditText);
			return;
		}
		if (FileUtils.isNullOrEmpty(firstName)) {
			showFieldError(R.string.empty_field_hint, firstNameEditText);
			return;
		}
		// The first name is required and limited to 40 characters; the last name is optional with
		// the same limit.
		if (firstName.length() > 40) {
			String message = String.format(getString(R.string.exceed_max_characters), getString(R.string.first_name));
			showFieldErrorMessage(message, firstNameEditText);
			return;
		}

		if (lastName.length() > 40) {
			String message = String.format(getString(R.string.exceed_max_characters), getString(R.string.last_name));
			showFieldErrorMessage(message, lastNameEditText);
			return;
		}
		if(firstName.length() > 0) {
			if (!Validator.isValidName(firstName)) {
				showFieldError(R.string.display_valid, firstNameEditText);
				return;
			}
		}
		if(lastName.length() > 0) {
			if (!Validator.isValidName(lastName)) {
				showFieldError(R.string.displaylastname_valid, lastNameEditText);
				return;
			}
		}

		if ("".equals(firstName.trim())) {
			String message = String.format(getString(R.string.please_enter_name), getString(R.string.first_name));
			showFieldErrorMessage(message, firstNameEditText);
			return;
		}

		final String finalPwd = pwd;
		final String finalEmail = email;
		final String finalFirstName = firstName;
		final String finalLastName = lastName;
		// Nothing is sent until the email's domain passes the DNS check. On success the password
		// is kept for saveCredentials and the form is sent.
		EmailDnsCheckTask emailDnsCheckTask = new EmailDnsCheckTask(this, result -> {
            if (!result) {
                showFieldError(R.string.email_dns_lookup_fail, emailEditText);
                return;
            }
			password = finalPwd;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			progressDialog = ProgressDialog.show(themedContext, "", getString(R.string.send_authorization), false, true);
			// A false return shows the timeout dialog, which closes the progress dialog and
			// returns to the phone step.
			if (!PhoneVerificationManager.getInstance().sendPassword(finalPwd, finalEmail, finalFirstName, finalLastName)) {
				showErrorDialog(getString(R.string.timeout_try_again), false, true, true);
			}
        });
		emailDnsCheckTask.execute(email);

	}

	private void onCreateAccountButtonClicked(View v)
	{
		hideKeyboard(v);
		submitRegistration();
	}

	/**
	 * Packets from UserManager are ignored except group "APP_EXPIRED", which shows the
	 * trial-expired dialog when one is created.
	 */
	private Observer appStateObserver = (observable, data) -> {

		if (!(data instanceof Packet)) {
			return;
		}
		Packet pkt = (Packet)data;
		final String packetName = pkt.getGroupName();


		if ("APP_EXPIRED".equals(packetName)) {
			runOnUiThread(() -> {
                AlertDialog dialog = DragonUiHelper.createTrialExpiredDialog(OGPhoneVerifyActivity.this);
                if (dialog != null) {
                    dialog.show();
                }
            });
		}
	};

	/**
	 * Also used for progressDialog, since ProgressDialog extends AlertDialog.
	 */
	private void dismissDialog(AlertDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * A null argument leaves its key unchanged. "date" is stamped only when "state" moves into "2"
	 * from another value. "uid" is rewritten whenever the manager holds an access code, whatever
	 * the arguments.
	 */
	private void savePhoneState(String state, String phoneNumber)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String oldState = pref.getString("state", "1");
		if (state != null) {
			editor.putString("state", state);
			if (!"2".equals(oldState) && "2".equals(state)) {
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				editor.putString("date", dateFormat.format(date));
			}
		}
		if (phoneNumber != null) {
			editor.putString("phone", phoneNumber);
		}
		String access = PhoneVerificationManager.getInstance().getAccessCode();
		if (access != null) {
			editor.putString("uid", access);
		}

		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	private void setRequestCodeEnabled(boolean enabled)
	{
		// Any failure to find or update the button is only printed.
		try {
			Button btn = findViewById(R.id.requestCodeBtn);
			btn.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setConfigurationVisible(boolean visible)
	{
		// In production builds the item is never touched.
		if (! RelengProperties.getInstance().isProduction()) {
			TextView configMenuItem = findViewById(R.id.configuration_menu_item);
			configMenuItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void openConfiguration()
	{
		Intent intent = new Intent(this, OGConfigurationActivity.class);
		intent.putExtra("FromLogin", false);
		startActivity(intent);
		// The activity finishes, so returning from configuration does not come back to this
		// screen.
		finish();
	}

	public void onConfigurationMenuItemClick(View v)
	{
		int id = v.getId();
		if (id == R.id.configuration_menu_item) {
			openConfiguration();
		}
	}

	private void navigateToFamilyApp() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OGPhoneVerifyActivity.this);
		String uname = pref.getString("uname", null);
		String pwd = pref.getString("pwd", null);
		// True when the tour is active or both saved credentials have text. Otherwise the target
		// is told not to sign in automatically.
		AppSession.signInFromPhoneVerify = ProductTourManager.isTourActive() || (FileUtils.hasText(uname) && FileUtils.hasText(pwd));
		AppSession.reconnectFlag = false;
		Intent intent = new Intent(OGPhoneVerifyActivity.this, OGFamilyAppActivity.class);
		// CLEAR_TOP drops activities above an existing OGFamilyAppActivity instance; this one is
		// finished anyway.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (!AppSession.signInFromPhoneVerify) {
			intent.putExtra("AutoSignIn",false);
		}
		startActivity(intent);
		finish();
	}

	private interface ResultCallback {
		void onResult(boolean result);
	}

	/**
	 * Each call starts a new thread, and the callback is invoked on that thread. Any exception,
	 * including an index of -1 or one past the list, reports false.
	 */
	private void lookupCountryPhone(List<String> phoneList, int index, String phoneNumber, ResultCallback callback)
	{
		if (callback == null)
		{
			return;
		}
		Thread thread = new Thread(() -> {
            try {
                String code = phoneList.get(index);
                String validPhone = CountryCodeHelper.getInstance().formatE164(phoneNumber, code);
                boolean result = CountryCodeHelper.getInstance().isValidNumber(validPhone, code);
                // phoneNumber is only replaced if the user has not changed it since the lookup
                // began.
                if (result && phoneNumber.equals(this.phoneNumber)) {
                    // A valid number that is the current phoneNumber replaces it with its formatted form, which later
                    // becomes the shown account name and the saved "uname".
                    this.phoneNumber = validPhone;
                }
                callback.onResult(result);
            }catch (Exception e) {
                e.printStackTrace();
                callback.onResult(false);
            }
        });
		thread.start();
	}

	private void showFieldError(int resId, EditText editText)
	{
		// A null field means no toast is shown.
		if (editText == null) {
			return;
		}

		DragonUiHelper.showShortToast(this, getString(resId), true);

		editText.requestFocus();
	}

	private void showFieldErrorMessage(String message, EditText editText) {
		if ((message == null) || (editText == null)) {
			return;
		}
		DragonUiHelper.showShortToast(this, message, true);
		editText.requestFocus();
	}

	private void showErrorDialog(String message, boolean login, boolean checkProgressDialog, boolean toPhone)
	{
		// The dialogs present at call time are captured before posting, so exactly those are
		// dismissed on the UI thread.
		final AlertDialog oldAlertDialog = alertDialog;
		final ProgressDialog oldProgressDialog = progressDialog;
		runOnUiThread(() -> {
			if (oldAlertDialog != null) {
				oldAlertDialog.dismiss();
				alertDialog = null;
			}
			// Callers that pass false leave a progress dialog showing behind the error.
			if (checkProgressDialog && oldProgressDialog != null) {
				oldProgressDialog.dismiss();
				progressDialog = null;
			}
			alertDialog = DragonUiHelper.createAlertDialog(this, R.string.phone_verification, message, R.string.ok, (dialog,id) -> {
                dialog.dismiss();
                // toPhone takes precedence over login. For example, (false, true, true) resets to
                // the phone step and never navigates.
                if (toPhone) {
                    resetToPhoneStep();
                    resetConnection();
                    cancelPasscodeTimer();
                }else if(login) {
                    ProductTourManager.setTourEnabled(false);
                    navigateToFamilyApp();
                }
            });

			// Not cancelable, so only OK closes it and runs the reset or navigation.
			alertDialog.setCancelable(false);
			alertDialog.show();
		});
	}

	private void showCallRequestDialog()
	{
		// Both open dialogs are closed first so the call offer appears alone.
		dismissDialog(alertDialog);
		dismissDialog(progressDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
			AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.phone_verification)
			.setMessage(R.string.request_call_message);
		DialogInterface.OnClickListener linsenter;
		// No simply closes the dialog; Call repeats requestPhoneCall.
		builder.setNegativeButton(R.string.no, null);
		linsenter = (dialog, which) -> requestPhoneCall();
		builder.setPositiveButton(R.string.call,linsenter);
		alertDialog = builder.create();
		try {
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startPasscodeTimer()
	{
		cancelPasscodeTimer();
		// The tick interval equals the duration and onTick is empty, so only onFinish matters, 40
		// seconds after start.
		passcodeTimer = new CountDownTimer(40000L, 40000L) {
			@Override
			public void onTick(long ms) {}

			@Override
			public void onFinish()
			{
				// No action once the activity is finishing.
				if (isFinishing()) {
					return;
				}

				// Sends a keep-alive, then offers a phone call for the code.
				PhoneVerificationManager.getInstance().sendKeepAlive();
				hideKeyboard(passcodeEnterLayout);
				showCallRequestDialog();
			}
		};
		passcodeTimer.start();
	}

	/**
	 * Safe to call repeatedly; it leaves the field null either way.
	 */
	public void cancelPasscodeTimer()
	{
		if (passcodeTimer != null) {
			passcodeTimer.cancel();
		}
		passcodeTimer = null;
	}

	private void requestPhoneCall()
	{
		DragonUiHelper.showShortToast(this, getString(R.string.requesting_pin_code), true);
		// On success the request button stays disabled until onAuthorization enables it again. On
		// failure the flow returns to the phone step.
		if (!PhoneVerificationManager.getInstance().askAccessCode()) {
			showErrorDialog(getString(R.string.timeout_try_again), false, true, true);
		}else {
			setRequestCodeEnabled(false);
		}
	}

	/**
	 * Without a saved "phone" it returns without connecting, though onStart still shows the
	 * passcode screen.
	 */
	private void autoSignInWithSavedPhone()
	{
		final SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(OGPhoneVerifyActivity.this);
		String phone = pref.getString("phone", null);
		if (phone == null) {
			return;
		}
		phoneNumber = phone;
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			progressDialog = ProgressDialog.show(themedContext, "", getString(R.string.connect_and_send_ping), false, true);
			AppSession.reconnectFlag = true;
			// The ping ack then sees state "2" in onConnectionResult and does not send a new-user
			// request again.
			OGApplication.getInstance().getSessionManager().connect(this, false, null, null);
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	private String getSavedState() {
		final SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(OGPhoneVerifyActivity.this);
		// Returns "" when no state has ever been saved, which onConnectionResult treats like "1".
		return pref.getString("state", "");
	}

	private void resetToPhoneStep()
	{
		DragonUiHelper.hideKeyboard(this);
		phoneEnterLayout.setVisibility(View.VISIBLE);
		// GONE here, unlike the INVISIBLE used by the step callbacks; either way onStart sees the
		// phone layout as the visible one.
		passcodeEnterLayout.setVisibility(View.GONE);
		passwordEnterLayout.setVisibility(View.GONE);
		setConfigurationVisible(true);
		passcodeEditText.setText("");
		// State "1" ends any pending resume.
		savePhoneState("1",(String) null);
		updatePoweredByVisibility();
	}

	private void resetConnection()
	{
		MessageSender.getInstance().disconnect();
		PhoneVerificationManager.getInstance().reset();
		// The next ping ack after this reset is treated as a first one and sends a new-user
		// request.
		pingHandled = false;
	}

	private void clearFields()
	{
		passwordEditText.setText("");
		repasswordEditText.setText("");
		emailEditText.setText("");
		firstNameEditText.setText("");
		lastNameEditText.setText("");
	}

	private void saveCredentials() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OGPhoneVerifyActivity.this).edit();
		// phoneNumber may be the E.164 form set by lookupCountryPhone. If password was never set,
		// putString with null removes "pwd", and navigateToFamilyApp then passes AutoSignIn false.
		editor.putString("uname", phoneNumber);
		editor.putString("pwd", password);
		// Apply the edits!
		editor.apply();
	}

	private void updatePoweredByVisibility() {
		// On the phone step the layout follows the build's phone-step flag.
		if (AppBuildType.SignUpConfig.showPoweredByOnPhoneStep()) {
			findViewById(R.id.sign_up_powered_by_layout).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.sign_up_powered_by_layout).setVisibility(View.GONE);
		}
	}

	private void updatePoweredByVisibilityForPassword() {
		// On the passcode and form steps the layout follows the verify-step flag.
		if (AppBuildType.SignUpConfig.showPoweredByOnVerifyStep()) {
			findViewById(R.id.sign_up_powered_by_layout).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.sign_up_powered_by_layout).setVisibility(View.GONE);
		}
	}

	// StatusCallback interface methods
	// ---------------------------

	@Override
	public void onChangePasswordAck(String message)
	{
	}

	/**
	 * No action for this acknowledgement.
	 */
	@Override
	public void onAccessCodeAck(String err)
	{
	}

	@Override
	public void onForgotPasswordAck(String msg)
	{
	}

	@Override
	public void onConnectionResult(int ping)
	{
		// A ping of 0 is success; any other value returns to the phone step and shows the
		// connection error.
		if (ping == 0) {
			runOnUiThread(() -> {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (!pingHandled) {
					pingHandled = true;
					String savedState = getSavedState();
					// A saved state of "2" means a passcode session is being resumed, so no
					// new-user request is sent.
					if (!savedState.equals("2")) {
						progressDialog = ProgressDialog.show(themedContext, "",
								getString(R.string.please_wait), false, true);
						if (!PhoneVerificationManager.getInstance().sendNewUser(phoneNumber,
								UrlUtils.getLocalesCode())) {
							showErrorDialog(getString(R.string.timeout_try_again), false,
									true, true);
						}
					}
				} else {
					Logger.log("Re-connect and got ping ack in step2 or step3 with existing user");
					// A reconnect while the passcode screen is up restarts the 40-second
					// call-offer timer.
					if (passcodeEnterLayout.getVisibility() == View.VISIBLE) {
						startPasscodeTimer();
					} else if (passwordEnterLayout.getVisibility() == View.VISIBLE) {
					}
				}
				// The session manager is told of every successful ping, first or repeated.
				OGApplication.getInstance().getSessionManager().onPingAck();
			});
		}else {
			runOnUiThread(() -> {
				resetToPhoneStep();
				resetConnection();
				cancelPasscodeTimer();
				// toPhone is false because the reset already happened above.
				showErrorDialog(getString(R.string.connect_failed), false, true, false);
			});
		}
	}

	@Override
	public void onErrorCode(int err)
	{
		// 300 completes verification. 301 keeps the passcode screen without a timer. 302 opens the
		// form. 303, 7306 and 7307 return to the phone step after OK. Other codes are ignored.
		if (err == 300) {
			onPhoneVerified();
		} else if (err == 301) {
			showErrorDialog(getString(R.string.wrong_access_code), false, false, false);
			// Both calls post to the UI thread, so the error dialog is built before the screen
			// switch runs.
			onAuthorization(false);
		} else if (err == 302) {
			showErrorDialog(getString(R.string.redo_phoneverification), false, false, false);
			onSetPassword(false);
		} else if (err == 303) {
			showErrorDialog(getString(R.string.timtout_redo_phoneverify), false, true, true);
		} else if (err == 7306) {//SMS_INVALID
			showErrorDialog(getString(R.string.sms_invalid), false, true, true);
		} else if (err == 7307) {//SMS_TOO_MANY_TIMES
			showErrorDialog(getString(R.string.sms_too_many_times), false, true, true);
		}
	}

	@Override
	public void onVerified()
	{
		// Credentials are saved before the connection is reset. Navigation waits until the
		// verification message is acknowledged, and the tour is disabled first.
		runOnUiThread(() -> {
			saveCredentials();
			resetConnection();
			dismissDialog(alertDialog);
			dismissDialog(progressDialog);
			MessageDialog.Companion.show(this, getString(R.string.email_verification_title),
				getString(R.string.email_verification_message),
				getResources().getDrawable(R.drawable.email_verify),
				v -> {
                	DragonUiHelper.hideKeyboard(OGPhoneVerifyActivity.this);
                    ProductTourManager.setTourEnabled(false);
                    navigateToFamilyApp();
                });
		});
	}


	public void onPhoneVerified()
	{
		// Same save and reset as onVerified, then a phone-verified message whose button opens the
		// family app.
		runOnUiThread(() -> {
			saveCredentials();
			resetConnection();

			MessageDialog.Companion.show(this, getString(R.string.phone_verified),
				getString(R.string.phonenum_been_verified),
				null, v -> {
					ProductTourManager.setTourEnabled(false);
					navigateToFamilyApp();
				});
		});
	}
}
