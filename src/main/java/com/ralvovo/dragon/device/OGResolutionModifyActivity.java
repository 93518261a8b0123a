/*
 * Lets the user pick a camera's record mode from the modes the device reports as supported, sends
 * the choice to the camera, and shows a wait dialog until a reply comes back. loadDeviceInfo turns
 * capability checks into two parallel arrays, one of option codes and one of labels, and finds the
 * index of the current mode; onCreate and refreshList bind these arrays to the list. A click on a
 * new row stores its index, shows the wait dialog and calls applyResolution. While the activity is
 * started it observes DeviceManager: a VIDEO_ABILITY_INFO packet for this camera rebuilds the list
 * on the main thread, and a VIDEO_CONFIG_INFO packet closes the dialog.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.lock.LockWaitDialog;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGResolutionModifyActivity extends SingleChoiceListFragment implements Observer {

    /**
     * Parallel arrays: entry i of itemValues is the code sent to the camera and entry i of
     * displayNames is its label; both are null when the camera is unknown or offers no option.
     */
    private String[] itemValues, displayNames;
    private int selectedIndex;
    private IpcamInfo device;
    private String cameraUid;
    /**
     * Shorter timeout that replaces the dialog's 15-second wait, but only for cameras where
     * isScameraModel is true.
     */
    private int delayMs = 5000; // 5s

    /**
     * Wait dialog shown on each new selection; it is closed by a VIDEO_CONFIG_INFO packet or in
     * onDestroy.
     */
    LockWaitDialog timeoutTimer = new LockWaitDialog(this, 15000); // wait 15s

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBarView().setTitle(getString(R.string.resolution));

        // Must run before the adapter is built because it fills displayNames and selectedIndex;
        // when there are no options the list gets no adapter.
        loadDeviceInfo();
        if (displayNames != null && displayNames.length > 0) {
            getListView().setAdapter(
                    new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, displayNames));
            getListView().setItemChecked(selectedIndex, true);
        }
        getExplanationText().setText(R.string.higher_resolution_prompt);
    }

    /**
     * load cameraMode list and build selected index
     */
    private void loadDeviceInfo() {
        Intent intent = getIntent();
        if (intent != null) {
            cameraUid = intent.getStringExtra("IPCAM_UID");
            device = DeviceManager.getInstance().findIpcamByUid(cameraUid);
            if (device != null) {
                // Codes are appended in this fixed order, so a code's list position depends on
                // which capabilities the camera reports, not on the code's value.
                ArrayList<String> list = new ArrayList<String>();

                if (device.isTamper()) {
                    list.add("9");
                }
                if (device.isLineCross()) {
                    list.add("4");
                }
                if (device.supportsResolutionOne()) { // 1
                    list.add("1");
                }
                if (device.isIntrusion()) {
                    list.add("5");
                }
                if (device.isPersonDetect()) { // 2
                    list.add("2");
                }
                if (device.isLoitering()) {
                    list.add("6");
                }
                if (device.isSmartDetect()) { // 3
                    list.add("3");
                }
                if (device.isMotionAlarm()) {
                    list.add("7");
                }
                if (device.isSceneChange()) { // 8
                    list.add("8");
                    // "8-" is only ever added right after "8", as a second entry for legacy
                    // models; applyResolution sends it as "8" with the old flag set.
                    if (device.isLegacyModel("8")) {
                        list.add("8-");
                    }
                }

                int length = list.size();
                if (length > 0) {
                    displayNames = new String[length];
                    itemValues = new String[length];
                    int i = 0;
                    // If the label lookup or getString throws, i is not advanced, so that code is
                    // left out and the trailing slots of both arrays stay null.
                    for (String value : list) {
                        try {
                            displayNames[i] = getString(DeviceResourceMaps.resolutionLabels.get(value));
                            itemValues[i] = value;
                            i++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    selectedIndex = findSelectedIndex(device);
                } else {
                    displayNames = null;
                    itemValues = null;
                    selectedIndex = 0;
                }
            } else {
                displayNames = null;
                itemValues = null;
                selectedIndex = 0;
            }
        }
    }

    /*
     * found index of selected item by IpcamInfo
     */
    private int findSelectedIndex(IpcamInfo device) {
        // Compares case-insensitively and returns the first match; when nothing matches it returns
        // 0, e.g. mode "7" on a camera offering only "9" and "1" checks the first row.
        String recordMode = device.getRecordMode();
        try {
            for (int i = 0; i < itemValues.length; i++) {
                if (itemValues[i].equalsIgnoreCase(recordMode)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    /*
     * apply selected item
     */
    private void applyResolution() {
        try {
            // selectedIndex was set by onItemClick just before this call, so this reads the newly
            // clicked code.
            String imageLevel = itemValues[selectedIndex];
            if (FileUtils.isNullOrEmpty(imageLevel)) {
                return;
            }

            IpcamInfo device = DeviceManager.getInstance().findIpcamByUid(cameraUid);
            if (device == null) {
                return;
            }

            // The raw code, including a trailing "-", is stored locally before it is translated,
            // so findSelectedIndex can later check the legacy "8-" row again.
            device.setRecordMode(imageLevel);
            boolean old = false;
            // "8-" goes out as code "8" with old = true; every other code is sent unchanged with
            // old = false.
            if ("8-".equals(imageLevel)) {
                imageLevel = "8";
                old = true;
            }

            DeviceCommandSender.getInstance().setVideoConfig(cameraUid, imageLevel, old);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Clicking the row that is already selected sends nothing and shows no dialog.
        if (position >= 0 && position < itemValues.length) {
            if (position != selectedIndex) {
                IpcamInfo device = DeviceManager.getInstance().findIpcamByUid(cameraUid);
                // The shorter timeout is set before the dialog is shown, and only for cameras
                // where isScameraModel is true.
                if (device != null && device.isScameraModel()) {
                    timeoutTimer.setTimeoutMillis(delayMs);
                }

                timeoutTimer.show();

                selectedIndex = position;
                applyResolution();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is registered only between onStart and onStop, so packets that arrive while
        // the activity is stopped are not seen.
        DeviceManager.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Every notification is cast to Packet; any other payload throws and is swallowed by
            // the catch below.
            Packet packet = (Packet) data;
            String command = packet.getGroupName();
            if (command.equals("VIDEO_ABILITY_INFO")) {
                String cameraUid = packet.lookupValue("AGENT_UID");
                if (cameraUid.equals(this.cameraUid)) {
                    // refreshList changes views, so it is posted to the main-looper handler rather
                    // than run on the thread that sent the notification.
                    handler.sendEmptyMessageDelayed(1, 0);
                }
            } else if (command.equals("VIDEO_CONFIG_INFO")) {
                timeoutTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same steps as onCreate, using DeviceManager's current data for this camera.
     */
    private void refreshList() {
        loadDeviceInfo();
        if (displayNames != null && displayNames.length > 0) {
            getListView().setAdapter(
                    new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, displayNames));
            getListView().setItemChecked(selectedIndex, true);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshList();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the wait dialog when the activity is destroyed.
        timeoutTimer.cancel();
    }
}
