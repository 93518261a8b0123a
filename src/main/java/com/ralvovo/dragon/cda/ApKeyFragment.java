/*
 * Wizard page where the user enters the router SSID and key. On submit it hands both values to the
 * host activity and tells the host to start the Wi-Fi setup. Enabling the page shows the Join
 * button and refills the SSID field from the host, so a network chosen on an earlier page appears
 * here.
 */
package com.ralvovo.dragon.cda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovo.wwalarmdragon.R;

public class ApKeyFragment extends WifiStepFragment {

    private EditText apSsidField;
    private EditText apKeyField;

    @Override
    public void submit() {
        if (host != null) {
            host.setRouterSsid(apSsidField.getText().toString());
            host.setRouterKey(apKeyField.getText().toString());
            // Both values are stored on the host before this call so the setup step can read them.
            host.startWifiSetup();
        }
    }

    @Override
    public void enableNext() {
        if (host != null) {
            host.showActionButton(R.string.join, View.VISIBLE);
            // Refilled each time the page is enabled; choosing the "other" entry on the list page
            // sets an empty SSID, which leaves this field blank for typing.
            apSsidField.setText(host.getRouterSsid());
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.input_ap_key;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity rootView = getActivity();
        apSsidField = (EditText) rootView.findViewById(R.id.ap_ssid);
        apKeyField = (EditText) rootView.findViewById(R.id.ap_key);

        if(setupType == 2) {
            TextView title = (TextView) rootView.findViewById(R.id.input_ap_key_title);
            title.setText(getString(R.string.connect_sensor_wifi));
        }
    }
}
