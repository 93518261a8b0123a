/*
 * Map operations the geofence picker calls; with the Google Maps implementation, initMap comes
 * first and fitFence only after the listener's onMapReady.
 */
package com.ralvovo.dragon.locator.geofence_picker.map_proxy;

import android.location.Location;

public interface GeofencePickerMapProxy {

    void initMap();
    void moveCamera(Location location);
    void fitFence();
    void geocodeAddress(String address);
    int getRadius();
    void reverseGeocode(Location location);
    void setActive(boolean isActive);

    void onPause();
    void onResume();
    void onDestroy();
}
