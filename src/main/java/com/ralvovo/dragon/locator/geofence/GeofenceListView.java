package com.ralvovo.dragon.locator.geofence;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Defines functions related to GeofenceList.
 * View Owner must implement this interface to receive requests from presenter.
 */
public interface GeofenceListView {
    /**
     * Updates data to list UI.<br/>
     *
     * @param datas Geofence list to be managed
     */
    void showGeofences(ArrayList<GeofenceElement> datas);

    /**
     * Set loading view on/off.<br/>
     *
     * @param loading loading flag
     */
    void showLoading(boolean loading);

    /**
     * Get Activity object.<br/>
     *
     * @return Activity object
     */
    Activity getActivity();

    /**
     * Update Geofence with GeofenceElement Information.
     *
     * @param position index to update geofence element of list.
     * @param element  GeofenceElement instance.
     * @param code     Request Code to edit Geofence.
     */
    void updateItem(int position, GeofenceElement element, int code);

    /**
     * Geofence count limit reached.
     */
    void showLimitReached();

    /**
     * Called right after showGeofences when a geofence is added, before the editor opens with
     * request code 1000.
     */
    void refreshList();
}
