/*
 * Controls one Hue light through a power toggle, a 0-255 brightness bar and a colour picker,
 * identified by the OPU, bridge MAC, sensor and index ids from the intent. The controls' listeners
 * receive those ids when onCreate builds them, and state flows back through onHueStatus. While
 * started, the activity asks for the light's status right away if logged in, or after a
 * SERVICE_POLICY packet otherwise. Status for this bridge and index sets the toggle, colour and
 * brightness, and enables the picker only when the light is on. Each control acknowledgement
 * triggers a new status request, so the view follows the light.
 */
package com.ralvovo.dragon.automation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.hue.HueList;
import com.ralvovo.model.hue.HueMessage;
import com.ralvovo.model.hue.HueStatusMessage;
import com.ralvovo.wwalarmdragon.R;

import app.proto.packet.Packet;
import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;

import util.log.Logger;

import java.util.Observable;
import java.util.Observer;

public class HueActivity extends BaseActivity implements Observer, SensorDataManager.HueCallback {
    private ToggleButton powerToggle;
    private ActionBar actionBar;
    private ColorPickerView colorPicker;
    private SeekBar brightnessBar;
    /**
     * These defaults hold only when there is no intent; with an intent, a missing extra leaves the
     * field null.
     */
    private String opuUid = "";
    private String sensorUid = "";
    private String bridgeMac = "";
    private String hueIndex = "3";

    private void loadIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            this.opuUid = intent.getStringExtra("OPU_UID");
            this.bridgeMac = intent.getStringExtra("BRIDGE_MAC");
            this.sensorUid = intent.getStringExtra("SENSOR_UID");
            this.hueIndex = intent.getStringExtra("HUE_INDEX");
        }
        Logger.debug(" mOPUID:" + this.opuUid + " mBridgeMAC:" + this.bridgeMac + " mSensorID:" + this.sensorUid + " mHueIndex:" + this.hueIndex);
    }

    private void initActionBar() {
        SensorInfo sensorInfo = DeviceManager.getInstance().findSensor(this.sensorUid);
        if (sensorInfo != null) {
            this.actionBar.setTitle(sensorInfo.getDisplayName());
        }
        this.actionBar.setOnActionBarListener(new FinishActivityListener(this));
    }

    /**
     * Only the colour picker is switched; the brightness bar is not touched here.
     */
    private void setControlsEnabled(boolean enabled) {
        this.colorPicker.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hue_activity);
        // Must run before the listeners are built, since they take the ids as constructor
        // arguments.
        loadIntentExtras();
        this.actionBar = (ActionBar) findViewById(R.id.action_bar);
        this.powerToggle = (ToggleButton) findViewById(R.id.hue_switch_btn);
        this.brightnessBar = (SeekBar) findViewById(R.id.hue_seek_bar);
        this.colorPicker = (ColorPickerView) findViewById(R.id.color_picker);
        // The toggle and the picker start disabled until the first matching status arrives.
        this.powerToggle.setEnabled(false);
        this.brightnessBar.setMax(255);
        this.colorPicker.setPointerDrawable(getResources().getDrawable(R.drawable.color_picker_pointer));
        this.powerToggle.setOnClickListener(new HueToggleClickListener(this.opuUid, this.bridgeMac, this.sensorUid, this.hueIndex, true));
        this.brightnessBar.setOnSeekBarChangeListener(new HueBrightnessSeekListener(this.opuUid, this.bridgeMac, this.sensorUid, this.hueIndex));
        this.colorPicker.setOnColorChangedListener(new HueColorPickListener(this.opuUid, this.bridgeMac, this.sensorUid, this.hueIndex));
        this.colorPicker.setEnabled(false);
        initActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
        // onStop passes null in its place, ending delivery to this screen.
        SensorDataManager.getInstance().setCallback(this);
        if (AppSession.isLoggedIn()) {
            DeviceCommandSender.getInstance().getHueStatus(this.opuUid, this.bridgeMac, this.sensorUid, this.hueIndex);
        } else {
            this.isResumed = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
        SensorDataManager.getInstance().setCallback(null);
    }

    @Override
    public void update(Observable observable, Object data) {
        Packet p = (Packet) data;
        // isResumed marks a start that happened before login; clearing it sends the deferred
        // status request only once.
        if ("SERVICE_POLICY".equals(p.getGroupName()) && this.isResumed) {
            this.isResumed = false;
            DeviceCommandSender.getInstance().getHueStatus(this.opuUid, this.bridgeMac, this.sensorUid, this.hueIndex);
        }
    }

    @Override
    public void onHueBridgeList(HueList hueList) {
    }

    @Override
    public void onHueStatus(HueStatusMessage hueStatusMessage) {
        Logger.debug("onHueStatusChange");

        runOnUiThread(() -> {
            try {
                // The lock dialog is released on any status, even one for another light.
                DragonUiHelper.releaseLockDialog();
                // Status for other bridges or indexes is ignored; a null bridge MAC or index in
                // the message throws and is caught below.
                if (hueStatusMessage.getBridgeMac().equals(HueActivity.this.bridgeMac) && hueStatusMessage.getIndex().equals(HueActivity.this.hueIndex)) {
                    HueActivity.this.powerToggle.setEnabled(true);
                    HueMessage.State state = hueStatusMessage.getMessage().getState();
                    Logger.debug(state.toString());
                    HueActivity.this.powerToggle.setChecked(state.isOn());
                    // Hue, saturation and brightness are read only when the light is on; when it
                    // is off the bar shows 0.
                    if (state.isOn()) {
                        HueActivity.this.colorPicker.setHueAndSaturation(state.getHue().intValue(), state.getSat().intValue());
                        HueActivity.this.brightnessBar.setProgress(state.getBri().intValue());
                    } else {
                        HueActivity.this.brightnessBar.setProgress(0);
                    }
                    setControlsEnabled(state.isOn());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onControlAck(String response) {
        // A control was acknowledged, so the status is fetched again to refresh the controls.
        runOnUiThread(() -> DeviceCommandSender.getInstance().getHueStatus(HueActivity.this.opuUid, HueActivity.this.bridgeMac, HueActivity.this.sensorUid, HueActivity.this.hueIndex));
    }
}
