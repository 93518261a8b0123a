/*
 * Stay-mode profile editor for one OPU. It lists EventManager's sleep profiles with a checkbox for
 * each. The check action saves the profiles through ApiClient, and the stay-mode button arms the
 * device in mode "2". Both require hasSelectedSensor() to find at least one selected profile.
 * onStart() registers for DeviceManager and EventManager packets and requests a status refresh
 * when logged in. Otherwise it waits for a SERVICE_POLICY packet before requesting one. Arm, ack
 * and profile packets make refreshUi() reload the list on the UI thread.
 */
package com.ralvovo.dragon.arm;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.SleepModeAdapter;
import com.ralvovo.model.Device;
import com.ralvovo.model.SleepModeProfile;
import com.ralvovo.wwalarmdragon.R;

import app.control.ApiClient;
import app.control.AppSession;
import app.control.DeviceManager;
import app.control.EventManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public class OGSleepModeActivity extends BaseActivity implements Observer {

    private String opuUid;
    private SleepModeAdapter sensorAdapter;
    private ListView sensorList;
    private View upperLayout;
    private ActionBar actionBar;
    private Button stayModeButton;

    /**
     * setVisibility(0) is View.VISIBLE and 4 is View.INVISIBLE, so an empty list shows the
     * no-sensors text and hides the header and the check action.
     */
    private void updateEmptyState() {
        try {
            View v = findViewById(R.id.noSensorsText);
            if (sensorAdapter.isEmpty()) {
                v.setVisibility(0);
                upperLayout.setVisibility(4);
                actionBar.getItem(0).getView().setVisibility(4);
            } else {
                v.setVisibility(4);
                upperLayout.setVisibility(0);
                actionBar.getItem(0).getView().setVisibility(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveAndFinish() {
        try {
            ApiClient.getInstance().saveSleepProfiles(opuUid, sensorAdapter.getItems());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Scans the profiles until one counts as selected. An enabled profile counts when its numeric
     * status code shares a bit with its level: code "3" with level 2 gives 3 & 2 = 2, which
     * counts, while level 4 gives 0. A disabled profile counts when its status is "1". If one
     * counts, this saves and finishes the screen. Otherwise it shows an alert. An empty list
     * counts as nothing selected.
     */
    private boolean hasSelectedSensor() {
        boolean hasSelected = false;

        for (SleepModeProfile sp : sensorAdapter.getItems()) {
            if (sp.isEnabled()) {
                int level = Integer.parseInt(sp.getStatusCode());
                if ((level & sp.getLevel()) > 0) {
                    hasSelected = true;
                } else {
                    hasSelected = false;
                }
            } else {
                hasSelected = sp.getStatus().equals("1");
            }

            if (hasSelected) {
                break;
            }
        }

        if (hasSelected) {
            saveAndFinish();
        }
        else {
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(this, android.R.string.dialog_alert_title, R.string.select_at_least_one_for_stay_mode, android.R.string.ok, (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }

        return hasSelected;
    }

    /**
     * The device is looked up only when isResumed is false, meaning no policy wait is pending.
     * While waiting, the device-dependent views keep their state and only the list reloads.
     */
    private void refreshUi() {
        runOnUiThread (() -> {
            Device dev = null;
            if (!isResumed) {
                dev = DeviceManager.getInstance().findOpuByUid(opuUid);
            }
            if (dev != null) {
                // An enabled device hides the list and the stay-mode button. The button's enabled
                // state still follows whether the device has a schedule.
                if (dev.isEnabled()) {
                    sensorList.setVisibility(View.GONE);
                    stayModeButton.setVisibility(View.GONE);
                }
                if (!dev.hasSchedule()) {
                    stayModeButton.setEnabled(false);
                }
                else  {
                    stayModeButton.setEnabled(true);
                }
            }

            sensorAdapter.setItems(EventManager.getInstance().getSleepProfiles());
            sensorAdapter.notifyDataSetChanged();
            updateEmptyState();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_mode);

        sensorList = (ListView) findViewById(R.id.sensorListView);
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.stay_mode_profile));
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        actionBar.setOnActionBarListener(position -> {
            if (position == -1) {
                finish();
            } else if ((actionBar.getItem(position).getPosition() == R.id.action_bar_check) && hasSelectedSensor()) {
                finish();
            }
        });

        stayModeButton = (Button) findViewById(R.id.arm_in_stay_mode_btn);
        stayModeButton.setOnClickListener( v -> {
            if (hasSelectedSensor()) {
                // The third argument is passed as null.
                ApiClient.getInstance().setArmMode(opuUid, "2", null);
                finish();
            }
        });

        opuUid = getIntent().getStringExtra("OPU_UID");
        upperLayout = findViewById(R.id.sleepModeUpperLayout);
        DragonUiHelper.setupTabBar(this, R.drawable.tab_arm);
    }

    @Override
    public void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
        EventManager.getInstance().addObserver(this);

        // isResumed marks that a status refresh is owed. update() issues it once, when the next
        // SERVICE_POLICY packet arrives.
        if (AppSession.isLoggedIn()) {
            ApiClient.getInstance().refreshStatus(opuUid);
        } else {
            isResumed = true;
        }

        // A new adapter is built on each start from the profiles EventManager holds at that
        // moment.
        sensorAdapter = new SleepModeAdapter(this, EventManager.getInstance().getSleepProfiles());

        sensorList.setAdapter(sensorAdapter);
        // Tapping anywhere on a row clicks its checkbox, so row taps and checkbox taps act the
        // same way.
        sensorList.setOnItemClickListener((adapterView, view, i, l) -> {
            CheckBox chk = (CheckBox) view.findViewById(R.id.sleepToggleBtn);
            if (chk != null) {
                chk.performClick();
            }
        });
        refreshUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
        EventManager.getInstance().deleteObserver(this);
        // Clears EventManager's state when leaving, so the next start relies on a fresh status
        // refresh to repopulate the profiles.
        EventManager.getInstance().reset();
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            Packet p = (Packet) data;
            String groupName = p.getGroupName();
            // Clears the owed refresh before requesting it, so a second policy packet doesn't
            // request it again.
            if (groupName.equals("SERVICE_POLICY")) {
                if (isResumed) {
                    isResumed = false;
                    ApiClient.getInstance().refreshStatus(opuUid);
                }
            } else if (groupName.equals("ARM_ON")
                    || groupName.equals("ARM_OFF")
                    || groupName.equals("SLEEP_PROFILE")
                    || groupName.equals("SET_ARM_ON_ACK")
                    || groupName.equals("SET_ARM_OFF_ACK") ) {
                refreshUi();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
