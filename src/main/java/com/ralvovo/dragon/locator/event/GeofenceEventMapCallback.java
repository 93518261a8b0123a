/*
 * Tells the map's owner that the map is ready for markers.
 */
package com.ralvovo.dragon.locator.event;

interface GeofenceEventMapCallback {
    void onMapReady();
}
