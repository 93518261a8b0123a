/*
 * Runs the sensor variant of the Wi-Fi add wizard with four pages and a sensor finish page,
 * reporting device type code 2. Besides the base activity's own observer, it registers a second
 * observer on ActivationManager between onStart and onStop. That observer finishes the screen on
 * an activation status packet and opens the guide screen on a 200 activation acknowledgement.
 * switchToEspTouch marks the device for EspTouch, takes the router SSID, loads the command server
 * host and trims the page list once.
 */
package com.ralvovo.dragon.cda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivationManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class AddWifiSensorActivity extends AddWifiDeviceActivity {
    private static final String TAG = AddWifiSensorActivity.class.getSimpleName();
    private boolean sensorPagesAdded = false;
    /**
     * Runs alongside the base update(), which receives the same packets. Non-packet data is
     * ignored, and any parse failure, such as a non-numeric CODE, is caught and printed.
     */
    private Observer activationObserver = (observable, data) -> {
        try {
            if (!(data instanceof Packet)) {
                return;
            }

            Packet packet = (Packet) data;
            String code = packet.lookupValue("CODE");
            switch (packet.getGroupName()) {
                case "ACTIVATION_STATUS":
                    this.finish();
                    break;
                case "ACTIVATION_ACK":
                    Log.i(TAG, " update() gn:" + packet.getGroupName() + " code:" + code);
                    if (Integer.parseInt(code) == 200) {
                        Intent i = new Intent();
                        i.setClass(this, OGGuideActivity.class);
                        i.putExtra("GUIDE_TYPE", 8);
                        i.putExtra("ACTIVATION_TYPE", 2);
                        i.putExtra("OPU_UID", this.opuId);
                        this.startActivity(i);
                        this.finish();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    };

    /**
     * Uses the text before the first comma of the stored c4mi_device setting, or of the webstore
     * host when the setting is unset, as the server host; for a value a,b,c the host is a.
     * Failures are logged, not thrown.
     */
    private void loadCommandServer() {
        try {
            String host = RelengProperties.getInstance().getWebstoreHostName();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String server = settings.getString("c4mi_device", host);
            String[] ds = server.split(",");
            this.device.setServerHost(ds[0]);
        } catch (Exception e) {
            this.logInfo("Get command server error: " + e);
        }

    }

    @Override
    protected void switchToEspTouch() {
        this.skipAutoConnect = true;
        this.runOnUiThread(() -> {
            this.device.setEspTouch(true);
            this.setRouterSsid(MathUtils.getSensorAddress(this));
            this.loadCommandServer();
            // The flag limits the removal to the first call, so repeated switches do not strip
            // further pages.
            if (!this.sensorPagesAdded) {
                this.sensorPagesAdded = true;
                this.pagerAdapter.removeFragments(1, 2);
            }

        });
    }

    @Override
    public StepPagerAdapter createFinishPageAdapter() {
        List<WifiStepFragment> fragList = new ArrayList<>();
        fragList.add(WifiStepFragment.newInstance(R.layout.cda_guide_sensor_post_virtual));
        StepPagerAdapter adapter = new StepPagerAdapter(this.getFragmentManager());
        adapter.setFragments(fragList);
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<WifiStepFragment> fragList = new ArrayList<>();
        fragList.add(new GuideScanSnFragment());
        fragList.add(new GuideSwitchWlanFragment());
        fragList.add(new SelectWifiFragment());
        fragList.add(new ApKeyFragment());
        this.pagerAdapter.setFragments(fragList);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivationManager.getInstance().addObserver(this.activationObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivationManager.getInstance().deleteObserver(this.activationObserver);
    }

    @Override
    public int getDeviceTypeCode() {
        return 2;
    }
}
