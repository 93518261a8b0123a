/*
 * Declares the map operations LocatorPresenter calls on its screen: loading, refreshing, geofences
 * and current location.
 */
package com.ralvovo.dragon.locator;

import android.location.Location;

import com.ralvovo.dragon.locator.geofence.GeofenceElement;

import java.util.ArrayList;

interface LocatorView {
    void refreshMap();
    Location getCurrentLocation();
    void showGeofences(ArrayList<GeofenceElement> geofenceElements);
    void initMap();
}
