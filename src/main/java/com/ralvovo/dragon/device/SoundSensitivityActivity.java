/*
 * Sound-detection settings screen for one camera, identified by the IPCAM_UID extra. A seek bar
 * shows the sensitivity as a percentage. When the user lets go, it clamps the value to 0–100,
 * updates the cached IpcamInfo, writes it back into the intent and sends it to the device. The bar
 * is enabled only while the connection status is "1". That status comes first from the LINESTATE
 * extra, then from CONNECT_STATUS packets delivered through the DeviceManager observer.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public class SoundSensitivityActivity extends BaseActivity implements Observer, SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView sensitivityText;
    private LinearLayout soundLayout;
    private ActionBar actionBar;
    private String ipcamUid;

    private String formatPercentage(int value)
    {
        return getString(R.string.percentage, value);
    }

    private void applySensitivity(int value){
        // Changes only the locally cached camera info; an unknown uid is skipped silently.
        IpcamInfo cameraInfo = DeviceManager.getInstance().findIpcamByUid(ipcamUid);
        if(cameraInfo != null)
            cameraInfo.setSensorLevel(value);
    }

    private void setSeekBarEnabled(String connStatus) {
        // Only the exact string "1" enables the bar; null or any other value disables it and
        // switches to the grey background.
        boolean disabled = connStatus == null || !connStatus.equals("1");
        final int backgroundResId = disabled ? R.drawable.roundedcorner_disabled : R.drawable.roundedcorner;
        final boolean enabled = !disabled;
        // Called from update(), which may run off the UI thread, so view changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                soundLayout.setBackgroundResource(backgroundResId);
                seekBar.setEnabled(enabled);
            }
        });
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_sensitivity);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.sound_detection));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        soundLayout = (LinearLayout) findViewById(R.id.sound_sensitivity_layout);
        seekBar = (SeekBar) findViewById(R.id.sound_sensitivity_seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        sensitivityText = (TextView) findViewById(R.id.sound_sensitivity);

        DeviceManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the label while the user drags; nothing is sent until the touch ends.
        sensitivityText.setText(formatPercentage(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the extras on every resume, so the value written back in onStopTrackingTouch is
        // what reappears after the screen returns.
        Intent intent = getIntent();
        if( intent != null){
            int sensitivityValue = intent.getIntExtra("SensitivityValue", 0);
            String line_state = intent.getStringExtra("LINESTATE");
            ipcamUid = intent.getStringExtra("IPCAM_UID");
            seekBar.setProgress(sensitivityValue);
            sensitivityText.setText(formatPercentage(sensitivityValue));
            setSeekBarEnabled(line_state);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int sensitivityValue = seekBar.getProgress();
        // Keeps the value inside 0–100: 120 becomes 100 and -5 becomes 0.
        sensitivityValue = Math.min(100, Math.max(0, sensitivityValue));
        applySensitivity(sensitivityValue);
        // Stored in the activity's own intent so the next onResume shows the last sent value, not
        // the launch value.
        getIntent().putExtra("SensitivityValue", sensitivityValue);
        DeviceCommandSender.getInstance().setSoundDetection(ipcamUid, sensitivityValue);
    }

    @Override
    public void update(Observable observable, Object data) {
        Packet packet = (Packet) data;
        String group = packet.getGroupName();

        if (!group.equals("CONNECT_STATUS")) {
            return;
        }

        String indexCode = packet.lookupValue("DUID");
        String device_type = packet.lookupValue("TYPE");

        // Reacts only to packets whose TYPE is "2" and whose DUID matches this camera.
        if (device_type.equals("2") && indexCode.equals(ipcamUid))
        {
            String connStatus = packet.lookupValue("STATUS");
            setSeekBarEnabled(connStatus);
        }
    }
}
