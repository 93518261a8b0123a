/*
 * Callbacks from the map proxy about readiness, camera movement, fence drawing and selected
 * locations; null arguments to onAddressFound and onLatLngResolved signal failed geocoding.
 */
package com.ralvovo.dragon.locator.geofence_picker.map_proxy;

import android.location.Location;

import com.google.android.gms.common.annotation.KeepName;

@KeepName
public interface GeofencePickerMapProxyListener {
    void onMapReady();
    void onCameraMoveStarted(int i);
    void onCameraIdle(Location location);
    void onAddressFound(String address2Fetch, String fetchedAddress);
    void onFenceReady();
    void onLocationSelected(Location location);
    void onLatLngResolved(Location location);
}
