/*
 * Permission callback that, on grant and denial alike, calls switchToEspTouch and then
 * moveToNextStep on the add-Wi-Fi-device activity, so the retry proceeds whatever the user
 * answers.
 */
package com.ralvovo.dragon.cda;

import com.ralvovo.model.PermissionHelper;

class AddWifiDeviceRetryCallback implements PermissionHelper.Callback
{
    final AddWifiDeviceActivity activity;

    AddWifiDeviceRetryCallback(AddWifiDeviceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onGranted()
    {
        activity.switchToEspTouch();
        activity.moveToNextStep();
    }

    @Override
    public void onDenied()
    {
        activity.switchToEspTouch();
        activity.moveToNextStep();
    }
}
