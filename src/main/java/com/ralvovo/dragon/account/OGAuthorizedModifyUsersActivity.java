/*
 * Screen for adding an authorized user or editing one, chosen by the "FLAG" intent extra: "0" adds
 * a user, "1" edits the Account passed as "ACCOUNT". onResume reads the extras and fills the form,
 * and the check action runs validateAndSave, which validates the input and then calls UserManager
 * to add or rename; edit mode also offers removal. The address-book button asks for READ_CONTACTS,
 * opens the phone picker, and onActivityResult copies the picked number and name into the form.
 * The feature-phone checkbox keeps nonSmartPhoneFlag in step and enforces the "FEATURE_PHONE"
 * limit against the "COUNT" of existing users.
 */
package com.ralvovo.dragon.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import app.control.UserManager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.CountryPhoneAdapter;
import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.model.Account;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.utils.CountryCodeHelper;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OGAuthorizedModifyUsersActivity extends BaseActivity {
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private Spinner unitStateSpinner;
    private Button addContactButton;
    private CheckBox nonSmartPhoneCheck;
    private TextView nonSmartMsgText;
    private EditText phoneNumberEdit;
    /**
     * flag and opuUid are read from the intent on each resume; accountKey and accountPhone are
     * filled only in edit mode and are used by the remove action.
     */
    private String flag, opuUid, accountKey, accountPhone;
    private ActionBar actionBar;
    /**
     * "1" when the user is marked as a feature phone, "0" otherwise; it is sent with every add,
     * rename and remove call.
     */
    private String nonSmartPhoneFlag = "0";
    /**
     * Matches any character that is not an ASCII digit.
     */
    private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");
    /**
     * Maximum number of feature-phone users; -1 means no limit. It is read from the intent only in
     * add mode.
     */
    private int featurePhoneLimit = -1;
    private int currentUserCount = 0;
    // if show last name
    private boolean showLastName = true;
    /**
     * Snapshots of the name fields, taken in edit mode after the fields are filled. In add mode
     * both stay empty, so any typed name counts as a change.
     */
    private String originalFirstName = "";
    private String originalLastName = "";
    /**
     * Kept as a field so onRequestPermissionsResult hands PermissionHelper the same text that the
     * request used.
     */
    private String permissionRationale = "";

    private String[] contactPermissions = {android.Manifest.permission.READ_CONTACTS};

    /**
     * Hides the keyboard for both name fields; any exception is swallowed.
     */
    private void hideNameKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(lastNameEdit.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Compares the raw, untrimmed field text with the snapshots, so adding only a trailing space
     * also counts as a change.
     */
    private boolean hasNameChanges() {
        if (!firstNameEdit.getText().toString().equals(originalFirstName)) {
            return true;
        } else if (!lastNameEdit.getText().toString().equals(originalLastName)) {
            return true;
        }
        return false;
    }


    /**
     * Request code 1001 is the one onActivityResult checks for.
     */
    private void pickContact() {
        Intent t = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
        startActivityForResult(t, 1001);
    }

    /**
     * The listener given here saves through validateAndSave and then dismisses the dialog; if
     * validation fails, the toast shows and the screen stays open.
     */
    private void showDiscardDialog() {
        DragonUiHelper.showSaveChangesDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                validateAndSave();
                dialog.dismiss();
            }
        });
    }

    /**
     * The picker opens in all three paths: permission already held, granted, or denied. Request
     * code 5566 must match the one used in onRequestPermissionsResult.
     */
    private void requestContactPermission() {
        if (!PermissionHelper.getInstance().hasPermissions(this, contactPermissions)) {
            permissionRationale = getString(R.string.need_permission_read_contacts);
            PermissionHelper.getInstance().requestPermissions(this, 5566, contactPermissions, permissionRationale, new PermissionHelper.Callback() {
                @Override
                public void onGranted() {
                    pickContact();
                }

                @Override
                public void onDenied() {
                    pickContact();
                }
            });
        } else {
            pickContact();
        }
    }

    /**
     * Null or empty input gives ""; otherwise every non-digit is removed, e.g. "+1 (23) 4-5"
     * becomes "12345".
     */
    private String stripNonDigits(String s) {
        if (FileUtils.isNullOrEmpty(s)) return "";
        Matcher m = NON_DIGITS.matcher(s);
        return m.replaceAll("");
    }

    class ActionBarClickListener implements ActionBar.OnActionBarListener {
        @Override
        public void onActionBarItemClick(int position) {
            // Position -1 is handled apart from the bar items: with unsaved name edits it offers
            // the save dialog, otherwise it closes the screen.
            if (position == -1) {
                if (hasNameChanges()) {
                    showDiscardDialog();
                } else {
                    finish();
                }
            } else if (actionBar.getItem(position).getPosition() == R.id.action_bar_check) {
                validateAndSave();
            }
        }
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns without saving. The
     * phone checks run only when adding, because in edit mode the number is fixed. On success it
     * renames (flag "1") or adds (flag "0") and finishes; any other flag value leaves the screen
     * open and sends nothing.
     */
    public void validateAndSave() {
        Intent intent = getIntent();
        String firstName = firstNameEdit.getEditableText().toString().trim();
        String lastName = lastNameEdit.getEditableText().toString().trim();
        // The spinner position is used as an index into the ISO code list, so the spinner's
        // country names and getIsoCodes must be in the same order.
        int countrycode = unitStateSpinner.getSelectedItemPosition();
        String phone = phoneNumberEdit.getEditableText().toString().trim();
        // Check PhoneNumber
        if (!"1".equals(flag)) {
            if (phone == null || phone.length() == 0) {
                DragonUiHelper.showShortToast(this, String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)), true);
                return;
            } else if (phone.length() > 25) {
                DragonUiHelper.showShortToast(this, getString(R.string.exceed_max_phonelen), true);
                return;
            } else if (!Validator.isValidPhone(phone)) {
                DragonUiHelper.showShortToast(this, getString(R.string.phonenumber_invalid_symbol), true);
                return;
            } else {
                // The number is rewritten to E.164 for the selected country. If formatting or
                // lookup throws, phone keeps the typed value and result stays false. An invalid
                // result only shows a warning toast, and saving still goes ahead.
                List<String> isoCodes = CountryCodeHelper.getInstance().getIsoCodes(this);
                boolean result = false;
                try {
                    String isoCode = isoCodes.get(countrycode);
                    phone = CountryCodeHelper.getInstance().formatE164(phone, isoCode);
                    result = CountryCodeHelper.getInstance().isValidNumber(phone, isoCode);

                } catch (Exception e) {
                }
                if (!result) {
                    Toast.makeText(this, String.format(getString(R.string.phonenum_may_be_incorrect)), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Check Name
        if (firstName == null || firstName.length() == 0) {
            DragonUiHelper.showShortToast(this, String.format(getString(R.string.please_enter_name), getString(R.string.first_name)), true);
            return;
        }
        // The 40-character limit applies to the trimmed first name only; the last name is checked
        // only by Validator.
        int limit = 40;
        if (firstName.length() > limit) {
            DragonUiHelper.showShortToast(this, String.format(getString(R.string.exceed_max_characters), getString(R.string.first_name)), true);
            return;
        }
        // This is also the only phone check in edit mode, where the field holds the account's
        // number.
        if (phone == null || "".equals(phone.trim())) {
            DragonUiHelper.showShortToast(this, String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)), true);
            return;
        }

        if (!Validator.isValidName(firstName)) {
            DragonUiHelper.showShortToast(this, String.format(getString(R.string.display_valid)), true);
            return;
        }

        // The last name is optional and is validated only when it is not empty.
        if (lastName != null && lastName.length() > 0) {
            if (!Validator.isValidName(lastName)) {
                DragonUiHelper.showShortToast(this, String.format(getString(R.string.displaylastname_valid)), true);
                return;
            }
        }

        // A rename uses the phone number stored in the Account extra, not the text in the field.
        if ("1".equals(flag)) {
            Account account = (Account) intent.getSerializableExtra("ACCOUNT");
            UserManager.getInstance().renameUser(account.getPhoneNum(), firstName, lastName, opuUid, nonSmartPhoneFlag);
            this.finish();
        } else if ("0".equals(flag)) {
            // When sendAddUser returns false, the duplicate-phone toast is shown; the screen
            // closes either way.
            if (!UserManager.getInstance().sendAddUser(phone, firstName, lastName, opuUid, nonSmartPhoneFlag)) {
                DragonUiHelper.showShortToast(this, getString(R.string.cannot_add_same_phone), true);
            }
            this.finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 1001 is handled. Any exception is printed, and
        // the form keeps whatever was already set before the failure.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                try {
                    Uri uri = data.getData();
                    CursorLoader loader = new CursorLoader(this, uri, null, null, null, null);
                    Cursor cur = loader.loadInBackground();
                    // Only the first row of the picked phone entry is read.
                    if (cur != null && cur.moveToFirst()) {
                        String name = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                        // Formatting characters are dropped so that only digits reach the phone
                        // field.
                        number = stripNonDigits(number);
                        phoneNumberEdit.setText(number);
                        String contactId = null;
                        // Looks for the CONTACT_ID column by name, ignoring case; the split-name
                        // lookup below runs only if it is found.
                        for (int i = 0; i < cur.getColumnCount(); i++) {
                            String columnName = cur.getColumnName(i);
                            String value = cur.getString(i);
                            if (columnName.equalsIgnoreCase(Phone.CONTACT_ID)) {
                                contactId = value;
                            }
                        }
                        if (contactId != null) {
                            String displayName = "";
                            // Queries the contact's structured-name data to get given, middle and
                            // family names; only the first matching row is used.
                            Cursor contactDetails = getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{contactId, StructuredName.CONTENT_ITEM_TYPE}, null);
                            if (contactDetails != null && contactDetails.moveToNext()) {
                                String firstName = contactDetails.getString(contactDetails.getColumnIndex(StructuredName.GIVEN_NAME));
                                String middleName = contactDetails.getString(contactDetails.getColumnIndex(StructuredName.MIDDLE_NAME));
                                String familyName = contactDetails.getString(contactDetails.getColumnIndex(StructuredName.FAMILY_NAME));
                                if (firstName == null) {
                                    firstName = "";
                                }
                                if (middleName == null) {
                                    middleName = "";
                                }
                                if (familyName == null) {
                                    familyName = "";
                                }
                                // The middle name is put in front with no separator, e.g. given
                                // "Ann" and middle "Lee" give "LeeAnn".
                                firstName = middleName + firstName;
                                if (showLastName) {
                                    firstNameEdit.setText(firstName);
                                    lastNameEdit.setText(familyName);
                                } else {
                                    // With the last-name field hidden, one field gets "family
                                    // first " with a trailing space, which validateAndSave trims
                                    // away.
                                    displayName = String.format(Locale.getDefault(), "%s %s ", familyName, firstName);
                                    firstNameEdit.setText(displayName);
                                }
                            }
                            if (contactDetails != null) {
                                contactDetails.close();
                            }
                        } else {
                            // Without a contact id, the picker's display name fills the first-name
                            // field without being split.
                            firstNameEdit.setText(name);
                        }
                    }
                    if (cur != null) {
                        cur.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_users_modify);

        firstNameEdit = (EditText) findViewById(R.id.authorUserFirstName);
        lastNameEdit = (EditText) findViewById(R.id.authorUserLastName);
        // Whether the last-name field is shown comes from the layout, and it decides how names are
        // loaded and how picked contacts are split.
        showLastName = lastNameEdit.getVisibility() != View.GONE;
        unitStateSpinner = (Spinner) findViewById(R.id.authorUnitState);
        phoneNumberEdit = (EditText) findViewById(R.id.authorNumber);
        addContactButton = (Button) findViewById(R.id.addrBookBtn);
        nonSmartPhoneCheck = (CheckBox) findViewById(R.id.nonSmartPhone);
        nonSmartMsgText = (TextView) findViewById(R.id.nonSmartMsg);

        nonSmartPhoneCheck.setOnCheckedChangeListener(new FeaturePhoneCheckListener());


        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_button_width);
        int buttonHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int buttonMargin = getResources().getDimensionPixelSize(R.dimen.activity_chart_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);

        // The contact button is placed below the feature-phone message when those controls are
        // shown, and below the phone field otherwise, since the hidden views are GONE and take no
        // space.
        if (AppBuildType.SignUpConfig.isEnabled()) {
            params.addRule(RelativeLayout.BELOW, R.id.nonSmartMsg);
            nonSmartPhoneCheck.setVisibility(View.VISIBLE);
            nonSmartMsgText.setVisibility(View.VISIBLE);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.authorNumber);
            nonSmartPhoneCheck.setVisibility(View.GONE);
            nonSmartMsgText.setVisibility(View.GONE);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, buttonMargin, 0, 0);
        addContactButton.setLayoutParams(params);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        actionBar.setOnActionBarListener(new ActionBarClickListener());
        actionBar.setTitle(getString(R.string.add_authorized_user));

        addContactButton.setOnClickListener(new AddContactClickListener());
        // If any step here throws, the rest of the block, including setting up the touch listener,
        // is skipped without notice.
        try {
            List<String> countryNames = CountryCodeHelper.getInstance().getDisplayNames(this);
            CountryPhoneAdapter dataAdapter = new CountryPhoneAdapter(this, countryNames);
            unitStateSpinner.setAdapter(dataAdapter);

            List<String> codeAll = CountryCodeHelper.getInstance().getIsoCodes(this);
            String countrycode = getCountryCode();
            // Preselects the country whose ISO code matches getCountryCode(); if that code is not
            // in the list, the spinner keeps its first entry.
            int pos = codeAll.indexOf(countrycode);
            if (pos != -1) {
                unitStateSpinner.setSelection(pos);
            }
            View ParentLayout = findViewById(R.id.auth_users_modify_parent_layout);
            ParentLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns false so the touch is not consumed and the view still handles it
                    // after the keyboard is hidden.
                    hideKeyboard(v);
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Passes the result on with the same request code and rationale that
        // requestContactPermission used.
        PermissionHelper.getInstance().handleResult(this, 5566, permissions, grantResults, permissionRationale, false);
    }

    /**
     * Runs on every resume, so in edit mode the fields are reloaded from the Account extra and the
     * snapshots are taken again, replacing any unsaved edits.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Account account;
        Intent intent = getIntent();
        flag = intent.getStringExtra("FLAG");
        opuUid = intent.getStringExtra("OPU_UID");
        // Edit mode: the phone number and country cannot be changed, the remove button is shown,
        // and the contact button is hidden.
        if ("1".equals(flag)) {
            account = (Account) intent.getSerializableExtra("ACCOUNT");
            Button removeUserBtn = (Button) findViewById(R.id.removeUserBtn);
            removeUserBtn.setVisibility(View.VISIBLE);
            if (showLastName) {
                firstNameEdit.setText(account.getFName());
                lastNameEdit.setText(account.getLName());
            } else {
                // The single-field form puts the last name first, separated from the first name by
                // one space.
                firstNameEdit.setText(account.getLName() + " " + account.getFName());
            }
            unitStateSpinner.setEnabled(false);
            unitStateSpinner.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.edit_authorized_user));
            phoneNumberEdit.setText(account.getPhoneNum());
            phoneNumberEdit.setEnabled(false);
            accountKey = account.getUserId();
            accountPhone = account.getPhoneNum();
            removeUserBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideNameKeyboard();
                    DragonUiHelper.showConfirmDialog(OGAuthorizedModifyUsersActivity.this, R.string.remove, R.string.remove_auth, R.string.remove, R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int _id) {
                                    // Removal sends the stored key and phone with the current
                                    // nonSmartPhoneFlag, then closes the screen without waiting
                                    // for a result.
                                    UserManager.getInstance().sendRemoveUser(opuUid, accountKey, accountPhone, nonSmartPhoneFlag);
                                    OGAuthorizedModifyUsersActivity.this.finish();
                                }
                            }).show();
                }
            });
            nonSmartPhoneFlag = account.getAccountState();
            if (AppBuildType.SignUpConfig.isEnabled()) {
                if (FileUtils.hasText(nonSmartPhoneFlag)) {
                    // If this changes the box's state, FeaturePhoneCheckListener runs and sets
                    // nonSmartPhoneFlag to "1" or "0" to match it, replacing the value just read
                    // from the account; featurePhoneLimit is still -1 in edit mode, so no limit
                    // check blocks this.
                    nonSmartPhoneCheck.setChecked(account.isAccountOff() ? false : true);
                }
                // The box is disabled so the feature-phone state cannot be changed while editing.
                nonSmartPhoneCheck.setEnabled(false);
                if (FileUtils.hasText(nonSmartPhoneFlag) && nonSmartPhoneFlag.equals("1")) {
                    nonSmartMsgText.setTextColor(Color.GRAY);
                }
            }

            addContactButton.setVisibility(View.INVISIBLE);
            originalFirstName = firstNameEdit.getText().toString();
            originalLastName = lastNameEdit.getText().toString();
        } else {
            try {
            	// Missing extras give -1, meaning no limit, and a count of 0 users.
            	featurePhoneLimit = intent.getIntExtra("FEATURE_PHONE", -1);
                currentUserCount = intent.getIntExtra("COUNT", 0);
            } catch (Exception e) {
            	featurePhoneLimit = -1;
            }
            addContactButton.setVisibility(View.VISIBLE);
        }
    }

    class FeaturePhoneCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        	if (checked) {
	        	// Checking the box is refused when a limit is set and already reached. For
	        	// example, with limit 2 and 2 users it is refused, while with 1 user the flag
	        	// becomes "1". The setChecked(false) below runs this listener again with checked
	        	// false, which sets the flag to "0".
	        	if (featurePhoneLimit > -1 && currentUserCount >= featurePhoneLimit) {
	        		String message = getString(R.string.exceed_max_feature_phone_user);
	        		DragonUiHelper.showNotice(OGAuthorizedModifyUsersActivity.this, message, opuUid);
	        		nonSmartPhoneCheck.setChecked(false);
	        		return;
	        	}
	            nonSmartPhoneFlag = "1";
            } else {
                nonSmartPhoneFlag = "0";
            }
        }
    }

    class AddContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	requestContactPermission();
        }
    }
}
