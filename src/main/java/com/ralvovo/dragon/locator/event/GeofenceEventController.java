/*
 * Connects the event activity to a map view. showMap picks the Google or Baidu
 * GeofenceEventMapView implementation, hands it the sensor positions, sets the activity's layout
 * from it and starts loading the map, passing itself as the callback. When the map reports ready,
 * onMapReady has the view draw its markers, so markers are drawn only after that point.
 */
package com.ralvovo.dragon.locator.event;

import android.app.Activity;
import android.util.Pair;

import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.model.OpuDevice;

import java.lang.reflect.Constructor;
import java.util.HashMap;

class GeofenceEventController implements GeofenceEventMapCallback {
    private Activity activity;
    private OpuDevice eventData;
    private GeofenceEventMapView mapView;
    private HashMap<String, Pair<String, String>> sensorLocations = null;

    GeofenceEventController(Activity activity, OpuDevice eventData) {
        this.activity = activity;
        this.eventData = eventData;
    }

    GeofenceEventController(Activity activity, OpuDevice eventData, HashMap<String, Pair<String, String>> locations) {
        this.activity = activity;
        this.eventData = eventData;
        this.sensorLocations = locations;
    }

    @Override
    public void onMapReady() {
        mapView.showMarkers();
    }

    void showMap() {
        // Switch between Google and Baidu map implementations.
        if (AppBuildType.ColorResolver.useBaiduMap()) {
            try {
                // The Baidu class is found by name and must offer a public constructor taking
                // Activity, OpuDevice and GeofenceEventMapCallback.
                Class<?> mapViewClass = Class.forName("com.ralvovo.dragon.locator.event.GeofenceEventBaiduMapImpl");
                Constructor<?> mapViewConstructor = mapViewClass.getConstructor(Activity.class, OpuDevice.class, GeofenceEventMapCallback.class);

                mapView = (GeofenceEventMapView) mapViewConstructor.newInstance(activity, eventData, GeofenceEventController.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mapView = new GeofenceEventGoogleMapImpl(activity, eventData, GeofenceEventController.this);
        }

        // Set before initMap because the view reads these positions when its map becomes ready, to
        // fit the camera around them.
        if (sensorLocations != null) {
            mapView.setSensorLocations(sensorLocations);
        }
        activity.setContentView(mapView.getLayoutId());
        mapView.initMap();
    }
}
