/*
 * Contract for a map implementation: its layout, loading, marker drawing and sensor positions.
 */
package com.ralvovo.dragon.locator.event;

import android.util.Pair;

import java.util.HashMap;

interface GeofenceEventMapView {
    int getLayoutId();
    void initMap();
    void showMarkers();
    void setSensorLocations(HashMap<String, Pair<String, String>> locations);
}
