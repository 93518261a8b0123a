/*
 * Screen for adding or editing one contact of a unit whose id arrives as the OPU_ID extra;
 * CONTACT_TYPE picks an emergency contact or a local authority number. When FLAG is "1" it edits a
 * passed SensorDevice, where only the names can change and the number is locked. Otherwise it
 * collects a name, a phone number and an optional country code for a new contact. The notify-by
 * choice and the address-book picker run as separate activities whose results return through
 * onActivityResult. saveContact validates the fields, then renames through ContactCommands or adds
 * through ContactManager and closes; hasChanges compares the fields with snapshots taken in
 * onStart.
 */
package com.ralvovo.dragon.account;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.CountryPhoneAdapter;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorDevice;
import com.ralvovo.utils.CountryCodeHelper;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import app.control.ContactCommands;
import app.control.ContactManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OGContactModifyActivity extends BaseActivity {

	/**
	 * Set to false in onCreate when the layout hides the last-name field; the name fill-in code
	 * then puts the whole name into the first-name field.
	 */
	private boolean showLastName = true;
	private EditText lastNameField;
	/**
	 * "1" means modify an existing contact; any other value, including null, means add a new one.
	 */
	private String flag;
	private EditText firstNameField;
	private String opuId;
	private EditText phoneNumberField;
	private Spinner countrySpinner;

	private List<String> countryCodes;

	private LinearLayout notifyByLayout;
	private TextView notifyByText;
	private int notifyBy;
	private String[] notifyByValues;

	private Button removeButton;
	private Button addressBookButton;
	/**
	 * Set only in modify mode from the CONTACT extra; getMessage holds the last name, getAgent the
	 * first name and getSummary the phone number.
	 */
	private SensorDevice contact;

	private TextView smsInvalidText;
	private TextView emergencyContactText;
	private ActionBar actionBar;
	
	private String contactType; //0 emergency contact, 1 local authority.
	
	private boolean isLocalAuthority = false;

	/**
	 * Baseline for hasChanges; it comes from the NOTIFY_BY intent extra, not from the contact, and
	 * defaults to 0.
	 */
	private int originalNotifyBy;
	private String originalFirstName = "";
	private String originalLastName = "";
    private String    permissionMessage   = "";
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");
    private       String[]               requiredPermissions = {Manifest.permission.READ_CONTACTS};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_modify);

		// originalNotifyBy is read here, but notifyBy itself is set later in onStart (edit mode)
		// or by the notify-by result.
		if(getIntent() != null)
			originalNotifyBy = getIntent().getIntExtra("NOTIFY_BY", 0);

		lastNameField = (EditText) findViewById(R.id.contactLName);
		if(lastNameField.getVisibility() == View.GONE)
			showLastName = false;

		firstNameField = (EditText) findViewById(R.id.contactFName);
		phoneNumberField = (EditText) findViewById(R.id.contactNumber);
		countrySpinner = (Spinner) findViewById(R.id.contactUnitState);

		notifyByLayout = (LinearLayout) findViewById(R.id.notifyByLayout);
		notifyByText = (TextView) findViewById(R.id.notifyByText);
		removeButton = (Button) findViewById(R.id.removeContactBtn);
		addressBookButton = (Button) findViewById(R.id.addrBookBtn);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
		actionBar.setTitle(getString(R.string.add_emergency_contact));
		actionBar.setOnActionBarListener(new ActionBarCallback());

		addressBookButton.setOnClickListener(new AddressBookClickListener());

		smsInvalidText = (TextView) findViewById(R.id.smsInvalidText);
		emergencyContactText = (TextView) findViewById(R.id.emergencyContactText);

		// notifyBy is used as an index into this array, so every notify-by value must be within
		// its bounds.
		notifyByValues = getResources().getStringArray(R.array.notify_by_value_list);

		try {
			List<String> countries = CountryCodeHelper.getInstance().getDisplayNames(this);
			countryCodes = new ArrayList<>(countries);
			// Index 0 of the spinner is the "no country code" entry, so ISO list index i sits at
			// spinner position i + 1.
			countryCodes.add(0, getString(R.string.no_country_code));
			CountryPhoneAdapter adapter = new CountryPhoneAdapter(this, countryCodes);
			countrySpinner.setAdapter(adapter);
			// Example: if getCountryCode() is found at ISO index 3, the spinner selects position
			// 4; when it is not found (-1), the no-country entry is selected.
			int selectedCountry = CountryCodeHelper.getInstance().getIsoCodes(this).indexOf(getCountryCode());

			if (selectedCountry != -1) {
				countrySpinner.setSelection(selectedCountry + 1);
			}
			else {
				countrySpinner.setSelection(0);
			}

			// Returning false lets the touch continue to other handlers after the keyboard is
			// hidden.
			findViewById(R.id.contact_modify_parent_layout).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(v);
					return false;
				}
			});

		} catch (Exception ce) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			Intent intent = getIntent();
			flag = intent.getStringExtra("FLAG");
			opuId = intent.getStringExtra("OPU_ID");
			contactType = intent.getStringExtra("CONTACT_TYPE"); //0 emergency contact, 1 local authority.
			
			isLocalAuthority = "1".equals(contactType)? true : false;

			if ("1".equals(flag)) {
				// Modify contact
				boolean firstLoad = contact == null;
				// onStart runs again after returning from the notify-by or contact picker; loading
				// only while contact is null keeps the extra from overwriting names the user has
				// edited.
				if (firstLoad)
					contact = (SensorDevice) intent.getSerializableExtra("CONTACT");
				if(firstLoad && contact != null) {
					if(showLastName) {
						lastNameField.setText(contact.getMessage());
						firstNameField.setText(contact.getAgent());
					}
					else {
						// Both parts are joined with no separator when only one name field is
						// shown.
						firstNameField.setText(contact.getMessage() + contact.getAgent());
					}

					phoneNumberField.setText(contact.getSummary());
					// The phone number and its country cannot change while editing; only names and
					// notify-by are editable.
					countrySpinner.setEnabled(false);
					countrySpinner.setVisibility(View.GONE);
					phoneNumberField.setEnabled(false);
					removeButton.setVisibility(View.VISIBLE);
					removeButton.setOnClickListener(new RemoveClickListener());
					addressBookButton.setVisibility(View.GONE);
					// The SMS warning shows for a disabled contact and the emergency text shows
					// for an enabled one, so exactly one of them is visible.
					smsInvalidText.setVisibility(contact.isEnabled() ? View.INVISIBLE : View.VISIBLE);

					if(isLocalAuthority) {
						actionBar.setTitle(getString(R.string.edit_local_authority_number));
						emergencyContactText.setVisibility(View.GONE);
						
						firstNameField.setHint(R.string.name);
						lastNameField.setVisibility(View.GONE);
						
						notifyByLayout.setVisibility(View.GONE);
					}
					else {
						actionBar.setTitle(getString(R.string.edit_emergency_contact));
						emergencyContactText.setVisibility(contact.isEnabled()? View.VISIBLE: View.INVISIBLE);
						// Edit mode starts notify-by from the stored level, which hasChanges
						// compares with originalNotifyBy from the intent.
						notifyBy = contact.getLevel();
						showNotifyBy();
					}
					
					// Snapshots are taken after the fields are filled, so an unedited screen
					// reports no name changes.
					originalFirstName = firstNameField.getText().toString();
					originalLastName = lastNameField.getText().toString();
				}
			}
			else {
				//Add new Contact
				addressBookButton.setVisibility(View.VISIBLE);
				// In add mode originalFirstName and originalLastName stay "", so any typed name
				// counts as a change.
				smsInvalidText.setVisibility(View.INVISIBLE);
				emergencyContactText.setVisibility(View.VISIBLE);
				
				if(isLocalAuthority) {
					actionBar.setTitle(getString(R.string.add_local_authority_number));
					emergencyContactText.setVisibility(View.GONE);
					
					firstNameField.setHint(R.string.name);
					lastNameField.setVisibility(View.GONE);
					
					notifyByLayout.setVisibility(View.GONE);
				}
				else {
					showNotifyBy();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	class ActionBarCallback implements ActionBar.OnActionBarListener {
		@Override
		public void onActionBarItemClick(int position) {
			hideNameKeyboard();
			// Position -1 is treated as leaving the screen: with unsaved changes the save dialog
			// appears, otherwise the activity just closes.
			if (position == -1) {
				if (hasChanges()) {
					confirmDiscard();
				}
				else {
					finish();
				}
			}
			else {
				ActionItem item = actionBar.getItem(position);
				// The item is identified by comparing its stored position with the check-button id
				// that onCreate registered.
				if (item.getPosition() == R.id.action_bar_check) {
					saveContact();
				}
			}
		}
	}

	private void hideNameKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True if either name field differs from its snapshot or notifyBy differs from
	 * originalNotifyBy; the phone field and country are not compared.
	 */
	private boolean hasChanges() {
		boolean changed = true;
		
		if(!lastNameField.getText().toString().equals(originalLastName))
			return true;
		if(!firstNameField.getText().toString().equals(originalFirstName))
			return true;
		if(originalNotifyBy == notifyBy)
			changed = false;
		
		return changed;
	}
	
	private void confirmDiscard() {
		// The positive button saves; saveContact may return without closing when validation fails,
		// leaving the user on the screen with the error toast.
		DragonUiHelper.showSaveChangesDialog(this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveContact();
				dialog.dismiss();
			}
		});
	}

	private class NotifyByClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if(ProductTourManager.isTourShowing(OGContactModifyActivity.this)) {
				return;
			}

			Intent intent = new Intent(OGContactModifyActivity.this, OGNotifyByActivity.class);
			intent.putExtra("NOTIFY_BY", notifyBy);
			// Request code 1002 routes the chosen value back to onActivityResult.
			startActivityForResult(intent, 1002);
		}
	}

	/**
	 * Only attached in edit mode, so contact is non-null when the confirm button runs.
	 */
	class RemoveClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if(ProductTourManager.isTourShowing(OGContactModifyActivity.this)) {
				return;
			}
			
			hideNameKeyboard();
			int msgStrId = R.string.remove_emergency;
			if(isLocalAuthority)
				msgStrId = R.string.remove_local_authority;

			DragonUiHelper.createConfirmDialog(OGContactModifyActivity.this, R.string.remove, msgStrId, 
					R.string.remove, R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The contact is removed by its sensor id under the unit id, and the
							// screen closes without waiting for a result.
							ContactCommands.getInstance().removeContact(opuId, contact.getSensor());
							finish();
						}
					}).show();
		}
	}
	
	class AddressBookClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if(ProductTourManager.isTourShowing(OGContactModifyActivity.this)) {
				return;
			}
			checkContactPermission();
		}
	}
	
	/**
	 * Both the granted and denied callbacks open the picker, so the picker opens whatever the
	 * permission result.
	 */
	private void checkContactPermission() {
		if(!PermissionHelper.getInstance().hasPermissions(this, requiredPermissions)) {
			permissionMessage = getString(R.string.need_permission_read_contacts);
			PermissionHelper.getInstance().requestPermissions(this, 5566, 
			                                                requiredPermissions, permissionMessage, 
							                                new PermissionHelper.Callback() {
								@Override
								public void onGranted() {
									pickContact();
								}
								
								@Override
								public void onDenied() {
									pickContact();
								}
							});
		}
		else {
				pickContact();
		}
	}
	
	private void pickContact() {
		// Picking from the Phone data URI returns a row that already carries the number, display
		// name and contact id.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Request code 5566 must match the one used in checkContactPermission for the helper to
		// link the result to that request.
		PermissionHelper.getInstance().handleResult(this, 5566, 
				                                    permissions, results, permissionMessage, false);
	}
	
	private void saveContact() {
		if(ProductTourManager.isTourShowing(OGContactModifyActivity.this)) {
			return;
		}
		String lastName = lastNameField.getText().toString().trim();
		String firstName = firstNameField.getText().toString().trim();
		int countryCodePos = countrySpinner.getSelectedItemPosition();
		String phoneNumber = phoneNumberField.getEditableText().toString().trim();

		// Phone checks run only when adding, because in edit mode the number is locked.
		if (!"1".equals(flag)) {
			if (phoneNumber.length() == 0) {
				DragonUiHelper.showShortToast(OGContactModifyActivity.this,
						String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)),
						true);
				return;
			}
			else if (phoneNumber.length() > 25) {
				DragonUiHelper.showShortToast(OGContactModifyActivity.this,
						getString(R.string.exceed_max_phonelen), true);
				return;
			}
			else if (!Validator.isValidPhone(phoneNumber)) {
				DragonUiHelper.showShortToast(OGContactModifyActivity.this,
						getString(R.string.phonenumber_invalid_symbol), true);
				return;
			}
			else if (countrySpinner.getSelectedItemPosition() != 0) {
				List<String> ISO = CountryCodeHelper.getInstance().getIsoCodes(this);
				boolean res = false;

				try {
					String isoCode = ISO.get(countryCodePos - 1);
					phoneNumber = CountryCodeHelper.getInstance().formatE164(phoneNumber, isoCode);
					res = CountryCodeHelper.getInstance().isValidNumber(phoneNumber, isoCode);
				} catch (Exception ce) {
					ce.printStackTrace();
				}

				// A failed check only warns and does not return, so the number is still saved as
				// entered or formatted.
				if (!res) {
					DragonUiHelper.showShortToast(OGContactModifyActivity.this, getString(R.string.phonenum_may_be_incorrect), false);
				}
			} else {
				DragonUiHelper.showShortToast(OGContactModifyActivity.this, getString(R.string.phonenum_may_be_incorrect), false);
			}
		}

		// Name checks apply to both modes; the first name is required and limited to 40
		// characters, while the last name is optional but validated when present.
		if (firstName.length() == 0) {
			DragonUiHelper.showShortToast(OGContactModifyActivity.this,
					String.format(getString(R.string.please_enter_name), getString(R.string.first_name)),
					true);
			return;
		}
		else if (firstName.length() > 40) {
			DragonUiHelper.showShortToast(OGContactModifyActivity.this,
					String.format(getString(R.string.exceed_max_characters), getString(R.string.first_name)),
					true);
			return;
		}
		else if (phoneNumber == null || "".equals(phoneNumber.trim())) {
			DragonUiHelper.showShortToast(OGContactModifyActivity.this,
					String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)),
					true);
			return;
		}
		else if (!Validator.isValidName(firstName)) {
			DragonUiHelper.showShortToast(OGContactModifyActivity.this,
					getString(R.string.display_valid), true);
			return;
		}
		else if (lastName.length() > 0 && !Validator.isValidName(lastName)) {
			DragonUiHelper.showShortToast(OGContactModifyActivity.this,
					getString(R.string.displaylastname_valid), true);
			return;
		}
		
		// In edit mode the phone number and notify-by are not sent; renameContact gets the contact
		// with its new names.
		if ("1".equals(flag)) {
			// Only the first and last name are updated.
			if (!"".equals(firstName.trim())) {
				// Contact exists and is modified
				contact.setAgent(firstName);
				// setMessage stores the last name, matching how onStart read it back.
				contact.setMessage(lastName);
				ContactCommands.getInstance().renameContact(opuId, contact, contactType);
				finish();
			}
		}
		else if (!"".equals(firstName.trim()) || !"".equals(phoneNumber.trim())) {
			// Add new contact
			if (!ContactManager.getInstance().addContactIfAbsent(opuId, firstName,
					lastName, phoneNumber, "" , contactType,
					countrySpinner.getSelectedItemPosition() == 0 ? "0" : "1",
					notifyBy)) {
				// A null contactType is treated like "0", so it gets the emergency-contact error
				// text.
				if(contactType == null || contactType.equals(("0")))
					DragonUiHelper.showShortToast(OGContactModifyActivity.this, getString(R.string.add_emergency_contact_error_msg), true);
				else
					DragonUiHelper.showShortToast(OGContactModifyActivity.this, getString(R.string.add_local_authorities_error_msg), true);
			}
			// The screen closes after an add attempt even when addContactIfAbsent returns false;
			// the toast is the only sign of failure.
			finish();
		}
	}

	/**
	 * The click listener is attached here, so the notify-by row is only clickable after this runs.
	 */
	private void showNotifyBy() {
		notifyByLayout.setVisibility(View.VISIBLE);
		updateNotifyByText(notifyBy);
		notifyByLayout.setOnClickListener(new NotifyByClickListener());
	}

	private void updateNotifyByText(int notifyBy) {
		// Throws if notifyBy is outside notifyByValues.
		String text = notifyByValues[notifyBy];
		notifyByText.setText(text);
	}

	/**
	 * Removes every non-digit, including a leading plus sign; for example "+1 (555) 010-0199"
	 * becomes "15550100199", and null or empty input gives "".
	 */
	private String stripNonDigits(String input) {
		if(FileUtils.isNullOrEmpty(input)) return "";

		return NON_DIGIT_PATTERN.matcher(input).replaceAll("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 1002) {
				try {
					// The value is read and then removed from the result intent, defaulting to 0
					// when absent.
					int notifyBy = data.getIntExtra("NOTIFY_BY", 0);
					data.removeExtra("NOTIFY_BY");

					// The choice always goes into notifyBy, which the discard check compares and
					// which is passed to addContactIfAbsent when adding. When modifying, it is
					// also stored on the contact.
					if (contact != null) {
						// Only in edit mode; the stored level then matches the screen.
						contact.setLevel(notifyBy);
					}
					this.notifyBy = notifyBy;
					updateNotifyByText(notifyBy);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (requestCode == 1001) {
				try {
					Uri contactUri = data.getData();
					String phone = null;
					String displayName = null;

					// loadInBackground runs the query synchronously here, on the calling thread.
					Cursor cursor = new CursorLoader(this, contactUri, null, null, null, null).loadInBackground();

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// Only the first row of the picked URI is used.
							displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							phone = stripNonDigits(phone);
							phoneNumberField.setText(phone);

							String id = null;

							// The contact id is found by a case-insensitive name match across all
							// columns; if several match, the last one wins.
							for (int i = 0; i < cursor.getColumnCount(); i++) {
								String columnName = cursor.getColumnName(i);
								String columnValue = cursor.getString(i);

								if (columnName.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) {
									id = columnValue;
								}
							}

							if(id != null) {
								ContentResolver cr = getContentResolver();

								// Selects the structured-name data row of that contact, so given,
								// middle and family names can be read separately.
								String whereName = ContactsContract.Data.CONTACT_ID + " = ? AND " 
							    		            + ContactsContract.Data.MIMETYPE + " = ?";
								String[] whereNameParams = new String[] {id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
								
								Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI,
								                             null,
								                             whereName,
													         whereNameParams,
													         null);
								
								if (nameCursor != null && nameCursor.moveToNext()) {
									
									String firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
									String middleName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
									String lastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
									
									firstName = (firstName == null)? "" : firstName;
									middleName = (middleName == null)? "" : middleName;
									lastName = (lastName == null)? "" : lastName;
									
									// The middle name is placed before the given name with no
									// space; for example middle "M" and given "G" give "MG".
									middleName += firstName;
									
									if (showLastName) {
										
										firstNameField.setText(middleName);
										lastNameField.setText(lastName);
									}
									else {
										// With one field, family "F" and the joined "MG" become "F
										// MG".
										lastName += " " + middleName;
										
										firstNameField.setText(lastName);
									}
								}
								if(nameCursor != null)
									nameCursor.close();
							}
							else {
								// Without a contact id the display name goes into the first-name
								// field and the last-name field is left as it was.
								firstNameField.setText(displayName);
							}
						}
					}

					// The picked-row cursor is closed here, but an exception thrown earlier skips
					// this close.
					if (cursor != null)
						cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
