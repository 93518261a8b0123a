/*
 * Hosts the geofence picker screen as the GeofencePickerView, while the presenter holds the logic.
 * onCreate builds the presenter, lets it set the map layout and load the element from the launch
 * intent, then binds the action bar, the mode buttons, the search field and the reload button.
 * Start, stop and destroy are forwarded to the map proxy. A single progress dialog is created
 * lazily and closed by a handler timer. A single toast is kept so that a new message replaces the
 * old one.
 */
package com.ralvovo.dragon.locator.geofence_picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.locator.geofence.GeofenceElement;
import com.ralvovo.dragon.ui.SegmentedGroup;
import com.ralvovo.wwalarmdragon.R;

public class OGGeofenceMapPickerActivity extends BaseActivity implements GeofencePickerView {

    private static final String TAG = OGGeofenceMapPickerActivity.class.getSimpleName();

    private Toast toast;
    private EditText searchEditText;
    private ProgressDialog progressDialog;
    private View circleAreaLayout;
    private ImageButton searchButton;
    private ActionBar actionBar;

    private GeofencePickerPresenter presenter;

    /**
     * Schedules only dismissProgressRunnable; clearing all its callbacks leaves at most one
     * dismissal pending.
     */
    private Handler handler = new Handler();

    /**
     * Attached only while the map is not moving (see setEditable), so back and Check taps on the
     * action bar are ignored during a camera move.
     */
    private ActionBar.OnActionBarListener actionBarListener = new ActionBar.OnActionBarListener() {
        @Override
        public void onActionBarItemClick(int id) {
            // -1 is the action bar's back item; 0 is the Check item added in setupActionBar.
            if (id == -1) {
                presenter.handleBack();
            } else if (id == 0) {
                finishConfirmed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new GeofencePickerPresenter(this);
        // setupMapView sets the content view, so it must come before every findViewById below.
        presenter.setupMapView();
        // loadGeofence must run before setupViews, which reads the mode from the
        // edited element.
        if (!loadGeofenceFromIntent()) {
            Log.e(TAG, "Invalid intent arguments, activity finished.");
            finishCancelled();
        }
        setupActionBar();
        setupViews();
    }

    private void setupActionBar()
    {
        // initialize action bar
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.mode));
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        // Starts detached; onFenceReady attaches it through setEditable(false).
        actionBar.setOnActionBarListener(null);
    }

    private void setupViews() {
        SegmentedGroup entryRadioGroup = (SegmentedGroup) findViewById(R.id.exit_entry_mode_radio_group);
        entryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Exit maps to mode 0 and entry to mode 1, matching the getMode check below.
                switch (checkedId) {
                    case R.id.on_exit_radio_button:
                        presenter.setMode(0);
                        break;
                    case R.id.on_entry_radio_button:
                        presenter.setMode(1);
                        break;
                }
            }
        });

        // initialize radio button
        entryRadioGroup.getChildAt(presenter.getMode() == 0 ? 0 : 1).performClick();

        circleAreaLayout = findViewById(R.id.circle_area_layout);

        searchEditText = (EditText) findViewById(R.id.search_address_edit_text);
        searchEditText.clearFocus();
        searchEditText.setSelectAllOnFocus(true);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's search action reuses the search button's click. searchButton is
                // assigned below, before the user can type.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    hideKeyboard(searchEditText);
                    return true;
                }
                return false;
            }
        });
        searchButton = (ImageButton) findViewById(R.id.search_image_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.searchAddress(searchEditText.getText().toString());
                hideKeyboard(searchEditText);
            }
        });

        ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload refits the fence through the presenter's onMapReady path.
                presenter.onMapReady();
                hideKeyboard(searchEditText);
            }
        });
    }

    /**
     * An intent without a parcelable element is invalid. The pick type defaults to 0 and is passed
     * back in the result.
     */
    private boolean loadGeofenceFromIntent() {
        Intent intent = getIntent();
        GeofenceElement element = intent.getParcelableExtra("KEY_GEOFENCE_ELEMENT");
        if (element == null) {
            return false;
        }
        int pickType = intent.getIntExtra("KEY_PICK_TYPE", 0);
        presenter.loadGeofence(element, pickType);
        return true;
    }

    private void dismissProgressDelayed(int delay) {
        // Only the latest timer counts: a show at 0 ms and another at 2000 ms keep the dialog up
        // until 5000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(dismissProgressRunnable, delay);
    }

    private Runnable dismissProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The timer may fire after the dialog is gone or once the activity is finishing, so
            // those cases are skipped.
            if (progressDialog == null || !progressDialog.isShowing() || isFinishing()) {
                return;
            }
            progressDialog.dismiss();
        }
    };

    @Override
    public void finishCancelled() {
        presenter.finishWithResult(Activity.RESULT_CANCELED);
    }

    public void finishConfirmed() {
        presenter.finishWithResult(Activity.RESULT_OK);
    }

    @Override
    public void setEditable(boolean isEditable) {
        searchEditText.clearFocus();
        hideKeyboard(searchEditText);
        if (isEditable) {
            actionBar.setOnActionBarListener(null);
        } else {
            actionBar.setOnActionBarListener(actionBarListener);
        }
    }

    @Override
    public void setSearchText(String address) {
        // A null address leaves the current text in place.
        if (address != null) {
            searchEditText.setText(address);
        }
    }

    @Override
    public void onBackPressed() {
        // Goes through the presenter, so unsaved region changes bring up a save dialog instead of
        // leaving at once.
        presenter.handleBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is destroyed and the dialog dismissed so neither outlives the activity.
        presenter.destroyMap();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map proxy follows start and stop rather than resume and pause.
        presenter.resumeMap();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.pauseMap();
    }


    @Override
    public void showSaveConfirmation() {
        DragonUiHelper.showSaveChangesDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFinishing()) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Saves through finishConfirmed, which may still wait for a pending address
                // lookup.
                finishConfirmed();
            }
        });
    }

    @Override
    public void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void showProgress(boolean isShown) {
        if (isFinishing()) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        // The dialog is not cancelable, so showing it sets a 3000 ms auto-dismiss in case no
        // answer comes. Hiding posts an immediate dismissal through the same handler.
        if (isShown) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            dismissProgressDelayed(3000);
        } else {
            dismissProgressDelayed(0);
        }
    }

    @Override
    public void setCircleAreaVisible(boolean isVisible) {
        if (isVisible) {
            circleAreaLayout.setVisibility(View.VISIBLE);
        } else {
            circleAreaLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
