/*
 * Lists a sensor's geofences and routes adding and editing them. The launching intent must carry
 * the owner UID, sensor UID and last location, which are used to build a GeofenceListPresenter;
 * the activity then acts as the presenter's GeofenceListView, showing lists, a progress dialog and
 * a limit warning. Loading starts in onStart when a session is logged in, or otherwise on the next
 * SERVICE_POLICY packet from DeviceManager, and is unloaded in onStop. Edits open the save screen
 * or the map picker, and their results go back to the presenter with the remembered list position.
 */
package com.ralvovo.dragon.locator.geofence;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.locator.geofence_picker.OGGeofenceMapPickerActivity;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class OGGeofenceListActivity extends BaseActivity implements GeofenceListView {
    private static final String TAG = OGGeofenceListActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private GeofenceListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Handler handler = new Handler();
    /**
     * Row index of the geofence being edited; set in updateItem and passed back with the result in
     * onActivityResult.
     */
    private int position;
    private GeofenceListPresenter presenter;
    /**
     * Data that is not a Packet fails the cast and is swallowed by the catch. Clearing isResumed
     * before loading means only the first SERVICE_POLICY packet after a deferred onStart triggers
     * a reload.
     */
    private Observer deviceObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            try {
                Packet packet = (Packet) data;
                switch (packet.getTopic()) {
                    case "SERVICE_POLICY":
                        if (OGGeofenceListActivity.this.isResumed) {
                            // reload Geofence
                            OGGeofenceListActivity.this.isResumed = false;
                            presenter.load();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    };
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips a dialog that was never created or is already closed, and does nothing once
            // the activity is finishing.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        }
    };

    private void initActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.geofence));
        actionBar.addItemOfType(ActionItem.ActionType.Add, R.id.action_bar_add);
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {

            @Override
            public void onActionBarItemClick(int actionId) {
                // Action ID -1 finishes the activity and 0 asks the presenter to add a geofence;
                // other IDs are ignored.
                if (actionId == -1) {
                    finish();
                } else if (actionId == 0) {
                    // Add Geofence
                    presenter.addGeofence();
                }
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.schedule_detail_layout_parent_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = presenter.createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns false unless all three extras are present. Only then is the presenter created and
     * given the last known location, so any code that uses the presenter depends on a true result
     * here.
     */
    private boolean parseIntent() {
        final String ownerUid = getIntent().getStringExtra("OPU_UID");
        final String listeningSensor = getIntent().getStringExtra("SENSOR_UID");
        Location lastLocation = getIntent().getParcelableExtra("KEY_LAST_UPDATED_LOCATION");
        if (!(lastLocation != null && ownerUid != null && listeningSensor != null)) {
            return false;
        } else {
            presenter = new GeofenceListPresenter(this, ownerUid, listeningSensor);
            presenter.updateLocation(lastLocation);
            return true;
        }
    }

    /**
     * Clears every pending callback on this handler, including a queued scroll, before scheduling
     * the dismissal, so only the latest delay counts.
     */
    private void dismissProgressDelayed(int delayInMillis) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(dismissRunnable, delayInMillis);
    }

    @Override
    public void refreshList() {
        // Scrolls to the last row 50 ms later; a showLoading call in the meantime cancels it
        // through dismissProgressDelayed.
        handler.postDelayed(scrollRunnable, 50L);
    }

    @Override
    public void showLimitReached() {
        // The OK button only dismisses the alert; the list is not changed.
        DragonUiHelper.createAlertDialog(this,
                android.R.string.dialog_alert_title, R.string.exceed_geofence_warning,
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!OGGeofenceListActivity.this.isFinishing() && dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 9527 answers the map picker and 5566 the save screen, both started in updateItem. Either
        // way the presenter gets the result code, the saved position and the returned geofence;
        // the pick type is only logged, and is 1000 when absent.
        if (requestCode == 9527) {
            int resultType = data.getIntExtra("KEY_PICK_TYPE", 1000);
            GeofenceElement geofence = data.getParcelableExtra("KEY_GEOFENCE_ELEMENT");
            Log.d(TAG, String.format(Locale.getDefault(), "Activity result: type=%d, Geofence=%s", resultType, geofence));
            presenter.handleResult(resultCode, position, geofence);
        } else if (requestCode == 5566) {
            GeofenceElement geofence = data.getParcelableExtra("KEY_GEOFENCE_ELEMENT");
            Log.d(TAG, String.format(Locale.getDefault(), "Activity result: Geofence=%s", geofence));
            presenter.handleResult(resultCode, position, geofence);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_detail_layout);

        if (!parseIntent()) {
            Log.e(TAG, "Invalid intent arguments, activity finished.");
            finish();
            return;
        }

        emptyView = (TextView) findViewById(R.id.no_geofence_data_view);
        initActionBar();
        initRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left attached to a destroyed activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(deviceObserver);
        // When no session is logged in, isResumed marks the load as pending until the observer
        // sees a SERVICE_POLICY packet.
        if (AppSession.isLoggedIn()) {
            presenter.load();
        } else {
            this.isResumed = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(deviceObserver);
        // Removing the observer here pairs with adding it in onStart, so packets reach the
        // activity only while it is started.
        presenter.unload();
    }

    @Override
    public void showLoading(final boolean show) {
        // A finishing activity gets no dialog.
        if (this.isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused. Each show schedules an automatic
                // dismissal after 2000 ms, so a show lasts at most about two seconds unless
                // repeated; hiding dismisses it on the next handler turn.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(OGGeofenceListActivity.this,
                            ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }
                if (show) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    dismissProgressDelayed(2000);
                } else {
                    dismissProgressDelayed(0);
                }
            }
        });
    }

    @Override
    public void showGeofences(final ArrayList<GeofenceElement> geofences) {
        // Switches to the UI thread before touching the adapter and views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty-state text shows when the adapter has no rows or doesn't exist yet.
                if (adapter != null) {
                    adapter.setGeofences(geofences);
                    adapter.notifyDataSetChanged();
                    if (adapter.getItemCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void updateItem(int position, GeofenceElement item, int resultType) {
        this.position = position;
        // Result type 1002 opens the save screen with the geofence; any other type opens the map
        // picker and forwards the type as KEY_PICK_TYPE.
        if (resultType == 1002) {
            Intent intent = new Intent(OGGeofenceListActivity.this, OGGeofenceSaveActivity.class);
            intent.putExtra("KEY_GEOFENCE_ELEMENT", item);
            startActivityForResult(intent, 5566);
        }
        else {
            // Open the map picker for the geofence.
            Intent pickerIntent = new Intent(this, OGGeofenceMapPickerActivity.class);
            pickerIntent.putExtra("KEY_GEOFENCE_ELEMENT", item);
            pickerIntent.putExtra("KEY_PICK_TYPE", resultType);
            startActivityForResult(pickerIntent, 9527);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
