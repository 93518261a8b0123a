/*
 * First screen of the add-device guide: the user picks OPU, IP camera or standalone Wi-Fi sensor
 * in a radio group. Tapping a choice updates the hint text, and the action button opens the setup
 * activity for that choice. Views are looked up on the host activity once it exists, and one
 * shared click listener routes every tap by view id. Both ways of leaving, cancel and a successful
 * launch, end in finishGuide.
 */
package com.ralvovo.dragon.cda;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.control.DeviceManager;
import com.ralvovo.dragon.device.DeviceStateListener;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class AddDeviceFragment extends Fragment {
    private DeviceStateListener activityCallback;
    /**
     * The radio buttons share this listener with the two buttons, but tapping one only changes the
     * hint. The selection itself is read from the RadioGroup when the action button is pressed.
     */
    View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.action_button:
                onNextClicked();
                break;
            case R.id.cda_cancel:
                finishGuide(true);
                break;
            case R.id.opu:
                showOpuHint();
                break;
            case R.id.ipcam:
                showIpcamHint();
                break;
            case R.id.sensor:
                showSensorHint();
                break;
        }
    };

    private TextView hintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_device, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        View backButton = activity.findViewById(R.id.cda_cancel);
        hintText = activity.findViewById(R.id.add_device_hint);
        Button actionButton = activity.findViewById(R.id.action_button);
        View opu = activity.findViewById(R.id.opu);
        View ipcam = activity.findViewById(R.id.ipcam);
        View sensor = activity.findViewById(R.id.sensor);
        backButton.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);
        opu.setOnClickListener(clickListener);
        ipcam.setOnClickListener(clickListener);
        sensor.setOnClickListener(clickListener);
        // The host activity must implement DeviceStateListener, otherwise this cast throws
        // ClassCastException when the fragment's activity is created.
        activityCallback = (DeviceStateListener) activity;

    }


    public void showOpuHint() {
        hintText.setText(R.string.add_new_opu);
    }

    public void showIpcamHint() {
        hintText.setText(R.string.add_standalone_ipcam);
    }

    public void showSensorHint() {
        hintText.setText(R.string.add_standalone_wifi_sensor);
    }

    /**
     * Called with from_back true from cancel and false after a launch. If DeviceManager reports at
     * least one filtered OPU, the listener is notified and the activity stays; a null or empty
     * list closes the activity.
     */
    void finishGuide(boolean from_back) {
        ArrayList<Device> devices = DeviceManager.getInstance().getFilteredOpus();
        if (devices != null && devices.size() > 0) {
            activityCallback.onEmptyStateChanged(true, from_back);
        } else {
            getActivity().finish();
        }
    }

    public void onNextClicked() {
        Activity activity = getActivity();
        RadioGroup group = (RadioGroup) activity.findViewById(R.id.device_class);
        int checkedId = group.getCheckedRadioButtonId();
        Intent intent = new Intent();
        // With nothing checked, getCheckedRadioButtonId returns -1, so the default branch returns
        // without launching anything or calling finishGuide.
        switch (checkedId) {
            case R.id.opu:
                intent.setClass(activity, OGGuideActivity.class);
                intent.putExtra("GUIDE_TYPE", 0);
                intent.putExtra("ACTIVATION_TYPE", 0);
                break;
            case R.id.ipcam:
                intent.setClass(activity, AddIpcamActivity.class);
                break;
            case R.id.sensor:
                intent.setClass(activity, AddWifiSensorActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
        finishGuide(false);
    }

}
