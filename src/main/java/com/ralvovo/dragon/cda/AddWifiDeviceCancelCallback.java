/*
 * Permission callback that calls beginSetup on the add-Wi-Fi-device activity whether the
 * permission is granted or denied, so setup continues either way.
 */
package com.ralvovo.dragon.cda;

import com.ralvovo.model.PermissionHelper;

class AddWifiDeviceCancelCallback implements PermissionHelper.Callback
{
    final AddWifiDeviceActivity activity;

    AddWifiDeviceCancelCallback(AddWifiDeviceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onGranted()
    {
        activity.beginSetup();
    }

    @Override
    public void onDenied()
    {
        activity.beginSetup();
    }
}
