/*
 * Screen operations the presenter drives; getActivity gives the presenter its host for results,
 * layouts and resources.
 */
package com.ralvovo.dragon.locator.geofence_picker;

import android.app.Activity;

interface GeofencePickerView {
    void setEditable(boolean isEditable);

    void setSearchText(String address);

    void finishCancelled();

    void showSaveConfirmation();

    void showToast(String text);

    void showProgress(boolean isShown);

    void setCircleAreaVisible(boolean isVisible);

    Activity getActivity();
}
