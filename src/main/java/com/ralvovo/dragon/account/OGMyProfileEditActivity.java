/*
 * Edits one profile field picked by the edittype extra: 1 first name, 2 last name, 3 email, 4
 * event subscription, 5 password. onResume reads the ConfigEntry, the starting value and the title
 * from the launching Intent, then shows the text field, the radio pair or the password fields for
 * that type. The check item in the action bar, or a radio tap for type 4, calls saveEdit, which
 * validates, writes the matching entry field and sends the entry through ManagementCommandSender.
 * The email type waits for an asynchronous DNS check before saving and finishes with RESULT_OK;
 * the password type also updates the "pwd" preference and UserManager.
 */
package com.ralvovo.dragon.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.model.ConfigEntry;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import app.control.ManagementCommandSender;
import app.control.UserManager;

public class OGMyProfileEditActivity extends BaseActivity {

    /**
     * value starts as the Intent's "value" extra and is overwritten with "1" or "0" by the radio
     * listeners for type 4.
     */
    private String value, title;
    private EditText editField;

    private RadioButton subscribeRadio;
    private RadioButton unsubscribeRadio;
    private LinearLayout subscribeView;
    private TextView subscribeMsgView;
    private LinearLayout passwordEditView;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText retypePasswordField;
    /**
     * Read from the "pwd" preference on every resume; the typed current password must equal it.
     */
    private String currentPassword;
    private ActionBar actionBar;
    /**
     * Loaded from the Intent only while null, so later resumes keep the edits already applied and
     * the field text already shown.
     */
    private ConfigEntry profile;
    private int editType;


    /**
     * Selection 1 means subscribe. Each tap checks one button, unchecks the other, and saves at
     * once, since the check item is hidden for type 4.
     */
    class RadioClickListener implements View.OnClickListener {

        private int selection;

        public RadioClickListener(int selection) {
            this.selection = selection;
        }

        @Override
        public void onClick(View v) {
            if (selection == 1) {
                subscribeRadio.setChecked(true);
                unsubscribeRadio.setChecked(false);
                value = "1";
                saveEdit();
            } else {
                subscribeRadio.setChecked(false);
                unsubscribeRadio.setChecked(true);
                value = "0";
                saveEdit();
            }
        }
    }

    private void savePasswordChange() {
        String newPassword = newPasswordField.getText().toString().trim();
        String retypePassword = retypePasswordField.getText().toString().trim();
        String oldPassword = oldPasswordField.getText().toString().trim();
        // An empty current-password field stops here, so each later step runs with a non-empty old
        // password.
        if (FileUtils.isNullOrEmpty(oldPassword)) {
            DragonUiHelper.showCustomToast(this, getString(R.string.enter_current_pwd), true);
            return;
        } else{
            // Exactly one of the new and retyped fields is filled, and the filled one goes to
            // reportPasswordError. Example: new "abcdefgh1" with an empty retype passes the 8 and
            // 20 limits, so if Validator accepts it the toast says the passwords do not match.
            if((!FileUtils.isNullOrEmpty(newPassword)&&FileUtils.isNullOrEmpty(retypePassword))||(FileUtils.isNullOrEmpty(newPassword)&&!FileUtils.isNullOrEmpty(retypePassword))){
                reportPasswordError(FileUtils.isNullOrEmpty(retypePassword)?newPassword:retypePassword);
                return;
            }

            // Both new fields empty also gets the 8-character toast.
            if (FileUtils.isNullOrEmpty(retypePassword) && FileUtils.isNullOrEmpty(newPassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.less_than_8_charters), true);
                return;
            }
            // The typed current password, after trimming, must exactly match the stored "pwd"
            // preference.
            if (FileUtils.hasText(oldPassword) && !oldPassword.equals(currentPassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.incorrect_cur_pwd), true);
                return;
            }
            // All three fields need at least 8 characters and the two new ones at most 20; a
            // 21-character new password fails the next check.
            if (oldPassword.length() < 8 || retypePassword.length() < 8 || newPassword.length() < 8) {
                DragonUiHelper.showCustomToast(this, getString(R.string.less_than_8_charters), true);
                return;
            }
            if (retypePassword.length() > 20 || newPassword.length() > 20) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_exc_20), true);
                return;
            }
            if (!Validator.isValidPassword(retypePassword) || !Validator.isValidPassword(newPassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_unsupport_symbols), true);
                return;
            }

        }
        // Matching of the two new fields is checked before the symbol checks, and a new password
        // equal to the current one is rejected last.
        if (FileUtils.hasText(oldPassword) || FileUtils.hasText(retypePassword) || FileUtils.hasText(newPassword)) {
            if (!newPassword.equals(retypePassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_not_match), true);
                return;
            }
            if ((FileUtils.hasText(newPassword) && FileUtils.hasText(retypePassword)) && ((!Validator.isValidPassword(newPassword) || !Validator.isValidPassword(retypePassword)))) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_unsupport_symbols), true);
                return;
            }
            if (!Validator.isValidPassword(newPassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_unsupport_symbols), true);
                return;
            }
            if (!Validator.isValidPassword(retypePassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_unsupport_symbols), true);
                return;
            }
            if (oldPassword.equals(newPassword)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.pwd_new_current_same), true);
                return;
            }
        }

        // The entry's group field and the "pwd" preference both receive the new password, or the
        // current one when the new field is empty.
        if (FileUtils.hasText(newPassword)) {
            profile.setGroup(newPassword);
        } else {
            profile.setGroup(currentPassword);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (FileUtils.isNullOrEmpty(newPassword)) {
            editor.putString("pwd", currentPassword);
        } else {
            editor.putString("pwd", newPassword);
        }
        // commit writes synchronously, so the password is stored before the profile is sent and
        // the screen closes.
        editor.commit();
        ManagementCommandSender.getInstance().saveProfile(profile);
        // Updating UserManager lets the profile screen show this entry when it re-reads it on
        // resume.
        UserManager.getInstance().setProfile(profile);
        finish();
    }


    /**
     * Picks the first failing rule in the order under 8 characters, over 20, unsupported symbols;
     * a string passing all three is reported as a mismatch, since the other field is empty.
     */
    private void reportPasswordError(String newPassword) {
        int warningRes;
        if (newPassword.length() < 8) {
            warningRes = R.string.less_than_8_charters;
        } else if (newPassword.length() > 20) {
            warningRes = R.string.pwd_exc_20;
        } else if (!Validator.isValidPassword(newPassword)) {
            warningRes = R.string.pwd_unsupport_symbols;
        } else {
            warningRes = R.string.pwd_not_match;
        }
        DragonUiHelper.showCustomToast(this, getString(warningRes), true);
    }

    /**
     * Dispatches on editType. Types 1, 2 and 4 fall through to the saveProfile call at the end;
     * types 3 and 5 return early because they save on their own path.
     */
    public void saveEdit() {
        String curtext = editField.getText().toString().trim();
        if (editType == 1) {
            // The value is set before validation; when a check fails, a toast is shown and the
            // screen stays open for another try.
            profile.setValue(curtext);
            if (FileUtils.isNullOrEmpty(curtext)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.first_name_required), true);
                return;
            } else if (curtext.length() > 40) {
                DragonUiHelper.showCustomToast(this, String.format(getString(R.string.exceed_max_characters), getString(R.string.first_name)), true);
                return;
            } else if (curtext.length() > 0 && !Validator.isValidName(curtext)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.display_valid), true);
                return;
            }
            // finish() does not end this method, so control still reaches the saveProfile call
            // below.
            finish();
        } else if (editType == 2) {
            profile.setLabel(curtext);
            // Last name may be empty, unlike the first name; only the length and
            // Validator.isValidName are checked.
            if (curtext.length() > 40) {
                DragonUiHelper.showCustomToast(this, String.format(getString(R.string.exceed_max_characters), getString(R.string.last_name)), true);
                return;
            } else if (curtext.length() > 0 && !Validator.isValidName(curtext)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.displaylastname_valid), true);
                return;
            }
            finish();
        } else if (editType == 3) {
            String email = editField.getText().toString().trim();
            if (FileUtils.isNullOrEmpty(email)) {
                DragonUiHelper.showCustomToast(this, getString(R.string.enter_email_addr), true);
                return;
            }
            if (!Validator.isValidEmail(email)) {
                DragonUiHelper.showShortToast(this, getString(R.string.email_format_wrong), true);
                return;
            }
            // The key and the "email" preference are written before the DNS result arrives; the
            // profile screen compares that preference with its own entry to decide on the
            // verification dialog.
            profile.setKey(email);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("email", email).apply();
            // The listener gets a boolean from the task; on false a toast is shown and the screen
            // stays open.
            new EmailDnsCheckTask(this, new EmailDnsCheckTask.DnsCheckListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // The new email is saved only once its domain resolves.
                        ManagementCommandSender.getInstance().saveProfile(profile);
                        Intent data = new Intent();
                        // RESULT_OK under request code 3 makes the profile screen run its
                        // verification check.
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        DragonUiHelper.showCustomToast(OGMyProfileEditActivity.this, getString(R.string.email_dns_lookup_fail), true);
                    }
                }
            }).execute(email);
            return;
        } else if (editType == 4) {
            // The subscription value goes into the hint only when the entry has a description, the
            // same condition under which the profile screen shows the event row.
            if (profile.hasDescription()) {
                profile.setHint(value);
            }
        } else if (editType == 5) {
            savePasswordChange();
            return;
        }
        ManagementCommandSender.getInstance().saveProfile(profile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.profile_edit);
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        findViewById(R.id.profile_edit_parent_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        editField = (EditText) this.findViewById(R.id.edit_value);
        subscribeRadio = (RadioButton) findViewById(R.id.subscribeRadio);
        unsubscribeRadio = (RadioButton) findViewById(R.id.unsubscribeRadio);
        subscribeView = (LinearLayout) findViewById(R.id.subscribeView);
        passwordEditView = (LinearLayout) findViewById(R.id.pwdEditView);
        oldPasswordField = (EditText) findViewById(R.id.old_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);
        retypePasswordField = (EditText) findViewById(R.id.retype_new_password);
        subscribeMsgView = (TextView) findViewById(R.id.profileSubMsg);
        // Re-read on each resume so the comparison uses the latest stored password.
        currentPassword = PreferenceManager.getDefaultSharedPreferences(OGMyProfileEditActivity.this).getString("pwd", "");
        Intent intent = getIntent();
        if (profile == null) {
            profile = (ConfigEntry) intent.getSerializableExtra("profile");
            value = intent.getStringExtra("value");
            editField.setText(value);
        }
        title = intent.getStringExtra("title");
        actionBar.setTitle(title);
        // Defaults to 1, the first-name editor, when the extra is missing.
        editType = intent.getIntExtra("edittype", 1);
        if (editType == 4) {
            editField.setVisibility(View.GONE);
            subscribeView.setVisibility(View.VISIBLE);
            subscribeMsgView.setVisibility(View.VISIBLE);
            // "1" checks subscribe; any other value checks unsubscribe.
            if (value.equals("1")) {
                subscribeRadio.setChecked(true);
                unsubscribeRadio.setChecked(false);
            } else {
                subscribeRadio.setChecked(false);
                unsubscribeRadio.setChecked(true);
            }
            // Hides the check item for type 4, where the radio buttons save directly.
            actionBar.setItemVisible(0, false);
        }
        if (editType == 5) {
            editField.setVisibility(View.GONE);
            passwordEditView.setVisibility(View.VISIBLE);
        }
        subscribeRadio.setOnClickListener(new RadioClickListener(1));
        unsubscribeRadio.setOnClickListener(new RadioClickListener(0));
        ActionBar.OnActionBarListener listener = new ActionBar.OnActionBarListener() {

            @Override
            public void onActionBarItemClick(int position) {
                // Position -1 is handled as leaving without saving; for the email type the result
                // is 0, Activity.RESULT_CANCELED, so the profile screen shows no dialog.
                if (position == -1) {
                    if (editType == 3) {
                        Intent data = new Intent();
                        setResult(0, data);
                    }
                    finish();
                    return;
                }
                // Only the check item added in onCreate, identified by R.id.action_bar_check,
                // triggers saveEdit.
                if (actionBar.getItem(position).getPosition() == R.id.action_bar_check){
                    saveEdit();
                }
            }
        };
        actionBar.setOnActionBarListener(listener);
    }

}
