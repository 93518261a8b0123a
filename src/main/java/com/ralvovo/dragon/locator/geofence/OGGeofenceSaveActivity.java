/*
 * Lets the user rename one geofence: the element arrives as a parcelable extra, its name fills an
 * edit field, and the action bar check item validates the new text before returning the element.
 * Cancelling returns the launching intent unchanged with RESULT_CANCELED; a valid name returns a
 * new intent holding the renamed element under the same key with RESULT_OK.
 */
package com.ralvovo.dragon.locator.geofence;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

public class OGGeofenceSaveActivity extends BaseActivity {
    private ActionBar actionBar;
    private GeofenceElement geofenceElement;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_edit_name_layout);

        View editNameLayout = findViewById(R.id.edit_name_layout);
        // Touching the surrounding layout hides the keyboard; returning false leaves the event for
        // other handlers.
        editNameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }
        });

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        actionBar.setTitle(this.getString(R.string.name));
        actionBar.setOnActionBarListener(new SaveActionListener());

        Intent intent = getIntent();

        if (intent != null) {
            geofenceElement = intent.getParcelableExtra("KEY_GEOFENCE_ELEMENT");
        }

        nameEdit = (EditText) findViewById(R.id.edit_name);

        // The name field is made visible and filled only when an element was passed in.
        if (geofenceElement != null) {
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.setText(geofenceElement.getName());
        }
    }



    class SaveActionListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int itemId) {
            // Item id -1 is handled as cancel; any other id is treated as the check action.
            if (itemId == -1) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
            else {
                // Checks run in order and stop at the first failure, which shows a toast and keeps
                // the screen open: empty after trimming, more than 40 characters, then
                // Validator.isValidName. For example "  Home  " becomes "Home", four characters,
                // and goes on to the symbol check.
                String name = nameEdit.getText().toString().trim();

                if (FileUtils.isNullOrEmpty(name)) {
                    String txt = String.format(OGGeofenceSaveActivity.this.getString(R.string.please_enter_name), OGGeofenceSaveActivity.this.getString(R.string.name));
                    DragonUiHelper.showShortToast(OGGeofenceSaveActivity.this, txt, true);
                }
                else if (name.length() > 40) {
                    String txt = String.format(OGGeofenceSaveActivity.this.getString(R.string.exceed_max_characters), OGGeofenceSaveActivity.this.getString(R.string.name));
                    DragonUiHelper.showShortToast(OGGeofenceSaveActivity.this, txt, true);
                }
                else if (!Validator.isValidName(name)) {
                    String txt = String.format(OGGeofenceSaveActivity.this.getString(R.string.invalid_symbol), OGGeofenceSaveActivity.this.getString(R.string.name));
                    DragonUiHelper.showShortToast(OGGeofenceSaveActivity.this, txt, true);
                }
                else {
                    // The element received in onCreate is updated and written back, so its other
                    // fields return as they were read.
                    geofenceElement.setName(name);
                    Intent intent = new Intent();
                    intent.putExtra("KEY_GEOFENCE_ELEMENT", geofenceElement);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
}
