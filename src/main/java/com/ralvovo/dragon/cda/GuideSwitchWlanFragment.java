/*
 * Guide step asking the user to join the device's own Wi-Fi network. Coarse location is requested
 * whenever the step becomes visible, or resumes with next enabled. Once the permission is held,
 * checkWifiConnected compares the current SSID with the host's device SSID and advances the guide
 * on a match. submit opens the system Wi-Fi settings when the phone is not yet on that network.
 */
package com.ralvovo.dragon.cda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.ralvovo.model.PermissionHelper;
import com.ralvovo.utils.WifiSwitcher;
import com.ralvovo.wwalarmdragon.R;

public class GuideSwitchWlanFragment extends WifiStepFragment
{
    private boolean requestingPermission = false;
    private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private String permissionMessage = "";

    @Override
    int getLayoutId()
    {
        // Setup type 1 gets the IP camera layout; otherwise the host's activation result code
        // picks the sensor layout, with 6205 selecting the psc05 variant.
        if(setupType==1)
            return R.layout.guide_switch_wlan_to_ipcam;
        if(host!=null && host.getActivationResultCode()==6205)
            return R.layout.guide_switch_wlan_to_sensor_psc05;
        return R.layout.guide_switch_wlan_to_sensor;
    }

    private void requestLocationPermission()
    {
        // onResume and setUserVisibleHint can both fire for the same showing. The flag keeps a
        // second request from starting while one is open, and every path clears it.
        if(requestingPermission){
            return;
        }else{
            requestingPermission = true;
        }

        if(!PermissionHelper.getInstance().hasPermissions(getActivity(), locationPermissions))
        {
            permissionMessage = getString(R.string.need_permission_location_get_wifi_ssid);
            PermissionHelper.getInstance().requestPermissions(this, 5566, locationPermissions, permissionMessage, new PermissionHelper.Callback()
            {
                @Override
                public void onGranted()
                {
                    requestingPermission = false;
                    checkWifiConnected();
                }

                @Override
                public void onDenied()
                {
                    requestingPermission = false;
                }
            });
        }else{
            requestingPermission = false;
            checkWifiConnected();
        }
    }

    private boolean checkWifiConnected()
    {
        Activity activity = getActivity();
        String ssid = new WifiSwitcher(activity).getCurrentSsid();
        // A null SSID or a missing host counts as not connected.
        if(ssid!=null && host!=null && ssid.equals(host.getDeviceSsid())) {//right ssid
            host.moveToNextStep();
            return true;
        }
        return false;
    }

    @Override
    public void submit()
    {
        if(!checkWifiConnected()){//not right ssid
            // On return from settings, onResume repeats the check if next is enabled.
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().handleResult(this, requestCode, permissions, grantResults, permissionMessage, true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(this.nextEnabled){
            requestLocationPermission();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            requestLocationPermission();
        }
    }
}
