/*
 * Edits an IP camera's impact sensitivity with a seek bar. createIntent packs the starting value,
 * a line state and the camera uid, and onResume copies them into the bar, the percent label and
 * the enabled state. Dragging only updates the label. Releasing the thumb clamps the value, stores
 * it in the local camera model and sends it to the device as motion settings. While the activity
 * exists it also observes DeviceManager, so CONNECT_STATUS packets for this camera enable or
 * disable the control.
 */
package com.ralvovo.dragon.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.MotionSettings;
import com.ralvovo.wwalarmdragon.R;

import java.util.Observable;
import java.util.Observer;

/**
 * View for modifying the impact sensor settings.
 */
public class OGImpactSensitivityActivity extends BaseActivity implements Observer, SeekBar.OnSeekBarChangeListener {

    /**
     * Extra key for the starting sensitivity, shared by createIntent and onResume; a missing extra
     * reads as 0.
     */
    public static String SENSITIVITY_EXTRA = "SensitivityValue";

    // UI Controls
    private ActionBar actionBar;
    private LinearLayout sensitivityLayout;
    private TextView sensitivityText;
    private SeekBar seekBar;

    private String ipcamUid;

    private String formatPercent(int value) {
        return getString(R.string.percentage, value);
    }

    /**
     * The value is written through setDisplayOrder on the camera found by ipcamUid; an unknown uid
     * leaves the model unchanged.
     */
    private void saveSensitivity(int sensitivity) {
        // update local device model.
        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(ipcamUid);
        if (ipcam != null) {
            ipcam.setDisplayOrder(sensitivity);
        }
    }

    private void setSensorEnabled(String state) {
        // Only the string "1" enables the bar; null or any other state shows the disabled
        // background and disables the seek bar.
        final boolean enabled = (state != null && state.equals("1"));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensitivityLayout.setBackgroundResource(enabled ? R.drawable.roundedcorner : R.drawable.roundedcorner_disabled);
                seekBar.setEnabled(enabled);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.impact_detection);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.impact_detection));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        sensitivityLayout = (LinearLayout) findViewById(R.id.impact_sensitivity_layout);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        sensitivityText = (TextView) findViewById(R.id.impact_sensitivity);

        // The observer is added here and removed in onDestroy, so status packets are handled even
        // while the screen is paused.
        DeviceManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        sensitivityText.setText(formatPercent(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // This runs on every resume, so the bar, label and enabled state are reset from the
        // launching intent's extras each time.
        if (intent != null) {
            int sensitivity = intent.getIntExtra(SENSITIVITY_EXTRA, 0);
            String state = intent.getStringExtra("LINESTATE");
            ipcamUid = intent.getStringExtra("IPCAM_UID");
            seekBar.setProgress(sensitivity);
            sensitivityText.setText(formatPercent(sensitivity));
            setSensorEnabled(state);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clamps to 0..100 before saving, so a progress of 120 is stored and sent as "100". The
        // value goes out as a decimal string in MotionSettings.
        int percentage = Math.min(100, Math.max(0, seekBar.getProgress()));
        saveSensitivity(percentage);

        MotionSettings motionSettings = new MotionSettings();
        motionSettings.setImpactSensitivity(Integer.valueOf(percentage).toString());

        DeviceCommandSender.getInstance().setMotionConfig(ipcamUid, motionSettings);
    }

    @Override
    public void update(Observable observable, Object data) {
        Packet pk = (Packet) data;
        if (pk.getGroupName().equals("CONNECT_STATUS")) {
            String uid = pk.lookupValue("DUID");
            String opuType = pk.lookupValue("TYPE");
            // Reacts only to TYPE "2" packets whose DUID equals this camera's uid, and uses their
            // STATUS as the new line state.
            if (opuType.equals("2") && uid.equals(ipcamUid)) {
                setSensorEnabled(pk.lookupValue("STATUS"));
            }
        }
    }

    public static Intent createIntent(Context context, String ipcamUid, String state, int value) {
        Intent intent = new Intent(context, OGImpactSensitivityActivity.class);
        intent.putExtra(OGImpactSensitivityActivity.SENSITIVITY_EXTRA, value);
        intent.putExtra("LINESTATE", state);
        intent.putExtra("IPCAM_UID", ipcamUid);
        return intent;
    }
}
