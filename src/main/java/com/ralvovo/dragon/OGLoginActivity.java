/*
 * Runs the sign-in screen. It fills the username and password fields from default preferences,
 * checks them, and passes them to the session manager's connect call. Results come back to a
 * static LoginConnectionListener, which is registered with MessageSender in onStart and removed in
 * onStop. A login goes through setConnecting(true), which disables the buttons and opens
 * OGFamilyAppActivity. An error resets the buttons or, when slave reconnect is enabled, retries
 * signIn once, guarded by AppSession.pendingLogin. The signInPending flag decides whether the
 * buttons start or tear down a connection, and intent extras choose between auto sign-in and an
 * error dialog.
 */
package com.ralvovo.dragon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.nestlabs.sdk.Callback;
import com.nestlabs.sdk.NestException;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.MessageSender;
import app.control.ServerConnector;
import app.control.UserManager;
import app.push.PushManager;

public class OGLoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "OGLoginActivity";

    /**
     * Static so one listener outlives recreation of the activity. onCreate and onStart rebind it
     * to the current instance with setActivity, and its callbacks fetch that instance through
     * activityRef.
     */
    private static LoginConnectionListener loginListener;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private ToggleButton loginButton;
    private ToggleButton publicAccessButton;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    /**
     * Set once signIn has issued a connect request. It is cleared by login, by a reported error or
     * by disconnect. toggleConnection reads it to choose between signIn and disconnect, and
     * onStart skips auto sign-in while it is set.
     */
    public boolean signInPending = false;
    /**
     * Starts true, may be turned off by the AutoSignIn extra, is set true again by onNewIntent and
     * is cleared at the end of every onStart. Auto sign-in is therefore tried only on the first
     * start after creation or after a new intent.
     */
    private boolean autoSignIn = true;
    /**
     * Trial-expired dialog from the latest onStart. Any earlier one is dismissed before a new one
     * is created, so they don't stack.
     */
    private AlertDialog pendingDialog = null;

    /**
     * Opens OGFamilyAppActivity with CLEAR_TOP and finishes this screen, wiping the "date"
     * preferences file on the way. With toUpdateConfig true (the auto sign-in path in onStart) it
     * first tears down the MessageSender connection and marks the session not visible. The login
     * and phone-verify paths pass false and keep the live connection.
     */
    private void launchFamilyAndSignIn(boolean toUpdateConfig)
    {
        Log.i(TAG, "LoginActivity::launchFamilyAndSignIn() doSignIn:" + toUpdateConfig);
        Intent intent = new Intent(this, OGFamilyAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (toUpdateConfig)
        {
            MessageSender.getInstance().tearDownConnection();
            AppSession.setVisible(false);
        }

        SharedPreferences preferences = this.getSharedPreferences("date", MODE_PRIVATE);
        preferences.edit().clear().apply();
        startActivity(intent);
        finish();
    }

    /**
     * Cancels a sign-in in progress. setConnecting(false) hides the progress bar and unchecks the
     * toggles, the connection is dropped, and clearing signInPending makes the next toggle sign in
     * again. Exceptions are printed and swallowed.
     */
    private void disconnect() {

        try {
            setConnecting(false);
            MessageSender.getInstance().tearDownConnection();
            signInPending = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        publicAccessButton.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    private void openForgotPassword() {

        // The trimmed username, if not empty, is handed to ForgotPasswordActivity so the user need
        // not type it again; the login screen then closes.
        String userName = ((EditText) findViewById(R.id.unameEdit)).getText().toString().trim();

        Intent intent = new Intent(OGLoginActivity.this, ForgotPasswordActivity.class);
        if (! TextUtils.isEmpty(userName)) {
            intent.putExtra("username", userName);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Reads the launch flags from the current intent. The popup and kickout extras are removed
     * after reading so later reads of this intent object no longer see them, while AutoSignIn
     * stays. Exceptions are printed and ignored.
     */
    private void handleIntentExtras() {

        try {

            Intent intent = getIntent();
            if (intent != null) {

                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    // AutoSignIn defaults to true when absent, so a plain launch allows auto
                    // sign-in.
                    boolean isAutoSignIn = bundle.getBoolean("AutoSignIn", true);
                    boolean cannotSignIn = bundle.getBoolean("PopupCannotSignIn", false);
                    boolean popupVerNotSupport = bundle.getBoolean("PopupVerNotSupport", false);
                    boolean gotKickout = bundle.getBoolean("GotKickOut", false);
                    String popupErrorMsg = bundle.getString("PopupErrorMsg");

                    Log.e(TAG, "------ getIntentBundle()  AutoSignIn=" + isAutoSignIn + " cannotSignIn=" + cannotSignIn + " popupVerNotSupport=" +
                    popupVerNotSupport + " gotKickout=" + gotKickout);

                    autoSignIn = isAutoSignIn;

                    intent.removeExtra("PopupCannotSignIn");
                    intent.removeExtra("PopupVerNotSupport");
                    intent.removeExtra("PopupErrorMsg");
                    intent.removeExtra("GotKickOut");

                    // A kickout revokes the Nest token asynchronously and stores signout=true.
                    // onStart reads that flag and then skips auto sign-in until onLoggedIn stores
                    // false again.
                    if(gotKickout){

                        com.ralvovo.dragon.device.item.NestModel.getInstance().revokeNestToken(this, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "Nest auth token revoked");
                                com.ralvovo.dragon.device.item.NestModel.getInstance().clearCookies();
                            }

                            @Override
                            public void onFailure(NestException error) {
                                Log.e(TAG, error.toString());
                            }
                        });

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("signout", true);
                        editor.apply();
                    }

                    // Dialogs appear only when auto sign-in is off, and at most one of them,
                    // chosen in this order: cannot sign in, version not supported, error message,
                    // kickout.
                    if (!isAutoSignIn) {

                        if (cannotSignIn) {
                            DragonUiHelper.showCannotSignInDialog(this);
                        } else if (popupVerNotSupport) {
                            DragonUiHelper.showVersionNotSupportedDialog(this);
                        } else if (popupErrorMsg != null) {
                            DragonUiHelper.showErrorDialog(this, popupErrorMsg);
                        }
                        else if (gotKickout)
                        {
                            DragonUiHelper.showErrorDialog(this,OGLoginActivity.this.getString(R.string.loginerr_kickout));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Connection callbacks for this screen. The activity may be unbound, so each path here checks
     * it for null before touching the UI or its fields.
     */
    private static class LoginConnectionListener extends ConnStateAdapter {
        LoginConnectionListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onLoggedIn() {
            super.onLoggedIn();
            OGLoginActivity activity = (OGLoginActivity) activityRef.get();

            if (activity != null) {
                activity.clearDialog();
                activity.signInPending = false;
                activity.setConnecting(true);
            }

            Log.i(TAG, "ConnLi::onConnected()");

            OGApplication.getInstance().setAppState(0);
            DeviceManager.logTag = null;
            DeviceManager.getInstance().clearTimers();

            if (activity != null && !ProductTourManager.isTourActive()) {

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("signout", false);
                editor.apply();
            }
        }

        @Override
        public void onConnectionError(final int cause) {
            OGLoginActivity activity = (OGLoginActivity) activityRef.get();

            Log.i(TAG, "ConnLi::onDisonnected() type=" + cause);

            int disconnCause = cause;

           // When sessionType is 2, causes 102, 104, 107, 108 and 109 are rewritten to 3. For
           // example, cause 104 in such a session becomes 3, which skips the retry below and is
           // reported as 3.
           if((disconnCause==102 ||
                    disconnCause==104 ||
                    disconnCause==107 ||
                    disconnCause==108 ||
                   disconnCause==109 ) &&
                   OGApplication.getInstance().getSessionManager().sessionType== 2 )
                disconnCause=3;

            // Cause 2 shows an update notice whose button opens the promote website and dismisses
            // the dialog.
            if (disconnCause==2 && activity != null) {
                final Activity finalActivity = activity;
                activity.runOnUiThread(() -> DragonUiHelper.createAlertDialog(finalActivity,R.string.notice,R.string.update_the_latest_software,R.string.update,(dialogInterface, i) -> {
                    DragonUiHelper.showPromoteWebsite((Context) finalActivity);
                    dialogInterface.dismiss();
                }).show());
            }

            // A retry needs slave reconnect enabled, a sign-in from this screen pending, and no
            // retry already running. A cause other than 1, 2, 3, 4, 6 or 114 sets pendingLogin and
            // calls signIn again on the UI thread; the listed causes are reported and the screen
            // is reset.
            if (AppBuildType.SignUpConfig.isSlaveReconnectEnabled() && activity != null && activity.signInPending && !AppSession.pendingLogin) {
                if (disconnCause != 1 &&
                        disconnCause != 2 &&
                        disconnCause != 3 &&
                        disconnCause != 4 &&
                        disconnCause != 6 &&
                        disconnCause != 114) {
                    AppSession.pendingLogin = true;
                    activity.runOnUiThread(() -> {
                        Log.e(TAG, "connect fail ,start to reconnect to SLAVE.....");
                        activity.signIn();
                    });
                } else {
                    super.onConnectionError(disconnCause);
                    activity.signInPending = false;
                    activity.setConnecting(false);
                }
            } else {
                // Covers every other case, including an error after a retry, because pendingLogin
                // is then true. It clears pendingLogin, reports the error through the adapter and
                // resets the screen if one is bound.
                AppSession.pendingLogin = false;
                super.onConnectionError(disconnCause);
                if (activity != null) {
                    activity.signInPending = false;
                    activity.setConnecting(false);
                }
            }
        }
    }

    /**
     * True only when the intent reordered an existing instance to the front without CLEAR_TOP. In
     * that case onCreate keeps the current session instead of clearing it.
     */
    private boolean wasBroughtToFront() {
        Intent intent = getIntent();
        return intent != null &&
                (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 &&
                (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0;
    }

    /**
     * Opened from the menu item, which onCreateOptionsMenu inflates only outside production, and
     * from onConfigurationMenuItemClick. The login screen finishes once it is started.
     */
    private void openConfiguration() {
        Intent intent = new Intent(this, OGConfigurationActivity.class);
        intent.putExtra("FromLogin", true);
        startActivity(intent);
        finish();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        if (loginListener == null) {
            loginListener = new LoginConnectionListener(this);
        } else {
            loginListener.setActivity(this);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        handleIntentExtras();

        // Application initialization, skipped when the activity was brought to front
        if (!wasBroughtToFront()) {
            OGApplication.getInstance().getSessionManager().clearSession();
        }

        // Register UI buttons
        loginButton = (ToggleButton) findViewById(R.id.loginBtn);
        publicAccessButton = (ToggleButton) findViewById(R.id.public_access_btn);
        publicAccessButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.loginConnectingPBar);
        progressBar.setVisibility(View.INVISIBLE);

        View parentLayout = findViewById(R.id.login_parent_layout);
        // Touching the background hides the keyboard; returning false lets the touch reach other
        // handlers.
        parentLayout.setOnTouchListener((v, event) -> {
             hideKeyboard(v);
             return false;
        });

        String regId = ServerConnector.getInstance().getFcmToken(getApplicationContext());

        if (!regId.isEmpty()) {
            Log.i(TAG, "Got saved registration id =" + regId);
        }
        else if(AppBuildType.SignUpConfig.isFcmEnabled()) {
            PushManager.getInstance().unregister(this);
            Log.i(TAG, "requesting fcm from Google");
        }

        if (!RelengProperties.getInstance().isProduction()) {

            TextView textView = (TextView) findViewById(R.id.configuration_menu_item);
            textView.setVisibility(View.VISIBLE);
        }

        TextView textView = (TextView) findViewById(R.id.version_view);
        if(AppBuildType.SignUpConfig.isVersionHidden())
        {
            textView.setVisibility(View.INVISIBLE);
        }
        else {
            textView.setText(RelengProperties.getInstance().getFullVersion());
        }

        usernameEdit = (EditText) findViewById(R.id.unameEdit);
        passwordEdit = (EditText) findViewById(R.id.pwdEdit);

        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Editor action 4 on the password field signs in through trySignIn, which returns
            // silently when either field is empty.
            if (actionId == 4) {
                hideKeyboard(v);
                trySignIn();
                return true;
            } else {
                return false;
            }
        });

        usernameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus == false) {
                hideKeyboard(v);
            }
        });

        TextView forgotPwdText = (TextView) findViewById(R.id.forgotPwdText);
        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });

        TextView signUpText = (TextView) findViewById(R.id.sign_up_text_view);
        // Sign-up clears all default preferences, including the saved uname and pwd, before phone
        // verification. If enable_new_cda was set, it is written back along with a second flag.
        signUpText.setOnClickListener(v -> {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OGLoginActivity.this);
            if (sharedPreferences.getBoolean("enable_new_cda", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear().putBoolean("new_cda_201905", true).putBoolean("enable_new_cda", true).apply();
            } else {
                sharedPreferences.edit().clear().apply();
            }

            Intent phoneActIntent = new Intent(OGLoginActivity.this, OGPhoneVerifyActivity.class);
            phoneActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(phoneActIntent);
            finish();
        });

        if(!AppBuildType.SignUpConfig.isPoweredByShown()) {
            findViewById(R.id.powered_by).setVisibility(View.GONE);
        }

        DragonUiHelper.setStatusBarColor(this, ContextCompat.getColor(this, R.color.login_status_bar_color));
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Log.e(TAG, "------ onNewIntent() this=" + this);

        autoSignIn = true;
        setIntent(intent);
        handleIntentExtras();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (!RelengProperties.getInstance().isProduction()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns false for unknown items so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.main_menu_config:

                openConfiguration();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public void onConfigurationMenuItemClick(View v) {

        if (v.getId() == R.id.configuration_menu_item) {
            openConfiguration();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (loginListener != null) {
            loginListener.setActivity(this);
        }

        Log.e(TAG, "onStart()" + " m_isAutoSignIn = " + autoSignIn);

        AppSession.reconnectFlag = false;
        ProductTourManager.setTourEnabled(false);
        AppSession.setVisible(true);

        PushNoticeHandler.setActivity(this);

        // Refills the fields from the saved credentials. A stored signout=true, set on kickout,
        // blocks auto sign-in below.
        String username = preferences.getString("uname", null);
        String password = preferences.getString("pwd", null);
        boolean signOutValue = preferences.getBoolean("signout", false);

        usernameEdit.setText(username);
        passwordEdit.setText(password);

        setButtonsEnabled(true);
        PushNoticeHandler.release();

        MessageSender messageSender = MessageSender.getInstance();
        boolean isLoggedIn = AppSession.isLoggedIn();
        // A nonzero app state (byGcm) keeps an existing login and skips the session reset.
        // Otherwise a live login is torn down and MessageSender is reset, so the listener is added
        // to the new instance below.
        boolean byGcm = OGApplication.getInstance().getAppState() != 0;
        Log.i(TAG, "onStart()" + " isLoggedIn=" + isLoggedIn + " byGcm=" + byGcm);

        if (isLoggedIn && !byGcm) {
            Log.i(TAG, "onStart() - logout previous session");
            messageSender.tearDownConnection();
            MessageSender.resetInstance();
        }

        if (!byGcm) {
            OGApplication.getInstance().getSessionManager().resetState();
        }

        // The instance may have been reset above, so fetch it again
        MessageSender.getInstance().addListener(OGLoginActivity.class.getName(), loginListener);

        // After phone verification the family screen opens on the current connection, unless
        // sessionType is 2.
        if (AppSession.signInFromPhoneVerify) {
            if (OGApplication.getInstance().getSessionManager().sessionType != 2) {
                launchFamilyAndSignIn(false);
            }
        } else {
            // Auto sign-in needs both saved values, no pending sign-in, a sessionType other than 2
            // and no stored signout. It does not call signIn: launchFamilyAndSignIn(true) drops
            // the connection and opens the family screen. Without saved credentials, or with auto
            // sign-in off, the Nettouch instance is cleaned.
            if (autoSignIn && FileUtils.hasText(username) && FileUtils.hasText(password)) {

                Log.e(TAG, "------- DO Auto Sign In Now ....");
                if (OGApplication.getInstance().getSessionManager().sessionType != 2 && !signInPending) {
                    ProductTourManager.setTourEnabled(false);
                    if (!signOutValue) {
                        launchFamilyAndSignIn(true);
                    }
                }
            } else {
                NettouchManager.cleanInstance();
            }
        }

        // Cleared so later starts of this instance don't auto sign in until onNewIntent sets it
        // again.
        autoSignIn = false;

        // When the app is expired, the previous trial dialog is dismissed and a fresh one is shown
        // on each start.
        if (UserManager.getInstance().isAppExpired()) {

            if (pendingDialog != null) {
                pendingDialog.dismiss();
                pendingDialog = null;
            }

            pendingDialog = DragonUiHelper.createTrialExpiredDialog(this);
            if (pendingDialog != null) {
                pendingDialog.show();
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        Log.i(TAG, "onStop()");

        MessageSender.getInstance().removeListener(OGLoginActivity.class.getName());
    }

    /**
     * Keyboard path: unlike the buttons it shows no alert for empty fields, and it always turns
     * the product tour off before signIn.
     */
    private void trySignIn()
    {
        try {
        String username = usernameEdit.getText().toString().trim();;
        String password = passwordEdit.getText().toString().trim();;
        if(FileUtils.isNullOrEmpty(username)||FileUtils.isNullOrEmpty(password))
        {
            return;
        }
        ProductTourManager.setTourEnabled(false);

        signIn();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.loginBtn:
                hideKeyboard(v);
                ProductTourManager.setTourEnabled(false);
                toggleConnection();
                break;
            case R.id.public_access_btn:
                hideKeyboard(v);
                ProductTourManager.setTourEnabled(true);
                toggleConnection();
                break;
        }
    }

    private void setToggleChecked(boolean checked)
    {
        publicAccessButton.setChecked(checked);
        loginButton.setChecked(checked);
    }

    /**
     * Checks in order for a missing username, a missing field, a non-numeric username and no
     * network. Each failure shows an alert and unchecks both toggles. On success it hides the
     * progress state, shows the progress bar, starts the session connect and sets signInPending;
     * the result arrives through LoginConnectionListener.
     */
    public void signIn() {

        try {
            String username = usernameEdit.getText().toString().trim();;
            String password = passwordEdit.getText().toString().trim();;

            if (isUsernameMissing(username)) {
                showAlert(R.string.please_enter_unamepwd);
                setToggleChecked(false);
                return;
            }

            if (isCredentialsMissing(username, password)) {
                showAlert(R.string.please_enter_unamepwd);
                setToggleChecked(false);
                return;
            }

            if (!isValidUsername(username)) {
                showAlert(R.string.phonenumber_invalid_symbol);
                setToggleChecked(false);
                return;
            }

            if (!MathUtils.isNetworkAvailable(this)) {

                showAlert(R.string.network_not_available);
                setToggleChecked(false);
                return;
            }

            setConnecting(false);
            progressBar.setVisibility(View.VISIBLE);

            OGApplication.getInstance().getSessionManager().connect(this, false, username, password);
            signInPending = true;
            setToggleChecked(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by both buttons: the first press signs in, and a press while a sign-in is pending
     * cancels it.
     */
    public void toggleConnection()
    {
        if (!signInPending) {
            signIn();
        } else {
            disconnect();
        }
    }
    // Usernames must be numeric unless the product tour is active.
    private boolean isValidUsername(String username) {

        boolean isNumeric = true;

        if (!ProductTourManager.isTourActive()) {
            isNumeric = Validator.isNumeric((CharSequence) username);
        }

        return isNumeric;
    }

    /**
     * Clears PushNoticeHandler's activity on the UI thread; onStart sets it to this activity
     * again.
     */
    public void clearDialog() {
        runOnUiThread(() -> PushNoticeHandler.setActivity((Activity) null));
    }

    /**
     * Always hides the progress bar and unchecks the toggles on the UI thread, so connection
     * callbacks may call it from any thread. Only with fromGcm true (from onLoggedIn) does it also
     * disable the buttons and open the family screen.
     */
    public void setConnecting(final boolean fromGcm) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.INVISIBLE);
            setToggleChecked(false);
            if (fromGcm) {
                setButtonsEnabled(false);
                launchFamilyAndSignIn(false);
            }
        });
    }

    /**
     * During the product tour an empty username is accepted.
     */
    private boolean isUsernameMissing(String unameStr) {
        return FileUtils.isNullOrEmpty(unameStr) && !ProductTourManager.isTourActive();
    }

    /**
     * Outside the tour, either field being empty counts as missing; inside the tour this check
     * always passes.
     */
    private boolean isCredentialsMissing(String unameStr, String pwdStr) {
        boolean result;

        if (!ProductTourManager.isTourActive()) {
            result = FileUtils.isNullOrEmpty(unameStr) || FileUtils.isNullOrEmpty(pwdStr);
        } else {

            result = false;
        }

        return result;
    }

    /**
     * Simple close-only alert; both the title and the button text come from string resources.
     */
    private void showAlert(int messageId) {
        AlertDialog dialog = DragonUiHelper.createAlertDialog(this,R.string.app_name,messageId,R.string.close, null);
        dialog.setOnDismissListener(dialogInterface -> {});
        dialog.show();
    }
}
