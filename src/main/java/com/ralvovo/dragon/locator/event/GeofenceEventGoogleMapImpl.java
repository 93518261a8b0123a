/*
 * Google Maps implementation of the event map. The constructor parses the event and circle
 * coordinates from OpuDevice strings; initMap requests the map from the layout's fragment;
 * onMapReady fits the camera around the event, circle and sensors and then notifies the callback.
 * The callback leads back to showMarkers, which draws the circle, the event marker and a marker
 * per sensor. Coordinates that fail to parse are skipped instead of failing the screen.
 */
package com.ralvovo.dragon.locator.event;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;

class GeofenceEventGoogleMapImpl implements GeofenceEventMapView, OnMapReadyCallback {
    private final GeofenceEventMapCallback listener;
    /**
     * Maps each sensor UID to its (latitude, longitude) strings; stays null unless
     * setSensorLocations is called before the map is ready.
     */
    private HashMap<String, Pair<String, String>> sensorLocations = null;
    private MapFragment mapFragment;
    private LatLng eventLatLng;
    private LatLng circleCenter;
    private Activity activity;
    private GoogleMap map;
    private OpuDevice eventData;

    GeofenceEventGoogleMapImpl(Activity activity, OpuDevice eventData, GeofenceEventMapCallback listener) {
        this.activity = activity;
        this.eventData = eventData;
        try {
            // State holds the latitude and token the longitude. A level above zero also means a
            // circle, whose center comes from version and hardware ID. A parse failure leaves that
            // point null, and if the event point fails, the circle center is never read.
            eventLatLng = new LatLng(Double.parseDouble(this.eventData.getState()), Double.parseDouble(this.eventData.getToken()));
            if (this.eventData.getLevel() > 0) {
                circleCenter = new LatLng(Double.parseDouble(this.eventData.getVersion()),
                        Double.parseDouble(this.eventData.getHardwareId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;
    }

    @Override
    public void initMap() {
        mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        // The fragment must already be in the content view, so setContentView with getLayoutId has
        // to run first.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void showMarkers() {
        if (this.eventData.getLevel() > 0 && circleCenter != null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(circleCenter);
            // Level is used directly as the radius, which CircleOptions takes in meters.
            circleOptions.radius((double) this.eventData.getLevel());
            circleOptions.fillColor(activity.getResources().getColor(R.color.geofence_transparent_blue));
            circleOptions.strokeWidth(0.0F);
            map.addCircle(circleOptions);
        }

        // The event's sensor is looked up by the description string. When found, its display name
        // becomes the marker title and the info window opens right away.
        SensorInfo sensor = DeviceManager.getInstance().findSensor(eventData.getDescription());
        if (eventLatLng != null && sensor != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(eventLatLng);
            markerOptions.title(sensor.getDisplayName());
            map.addMarker(markerOptions).showInfoWindow();
        } else if (eventLatLng != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(eventLatLng);
            map.addMarker(markerOptions);
        }

        if (this.sensorLocations != null) {
            for (String uid : sensorLocations.keySet()) {
                sensor = DeviceManager.getInstance().findSensor(uid);
                Pair<String, String> latLng = sensorLocations.get(uid);
                try {
                    // A missing pair or a bad number skips just that sensor.
                    LatLng markLatLng = new LatLng(Double.parseDouble(latLng.first), Double.parseDouble(latLng.second));
                    if (sensor != null) {
                        MarkerOptions markOptions = new MarkerOptions();
                        markOptions.position(markLatLng);
                        markOptions.title(sensor.getDisplayName());
                        map.addMarker(markOptions);
                    } else {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(markLatLng);
                        map.addMarker(markerOptions);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void setSensorLocations(HashMap<String, Pair<String, String>> locations) {
        this.sensorLocations = locations;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so this show-or-hide toggle replaces the
                // map's default handling.
                if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                }
                else {
                    marker.showInfoWindow();
                }
                return true;
            }
        });

        // Sensor points are parsed here once, so the posted bounds code only has to read them;
        // entries that fail to parse are left out.
        final ArrayList<LatLng> sensorLatLng = new ArrayList<>();
        if (sensorLocations != null && !sensorLocations.isEmpty()) {
            for (String uid : sensorLocations.keySet()) {
                Pair<String, String> latLng = sensorLocations.get(uid);
                try {
                    LatLng markLatLng = new LatLng(Double.parseDouble(latLng.first), Double.parseDouble(latLng.second));
                    sensorLatLng.add(markLatLng);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        View mapView = mapFragment.getView();
        if (mapView != null) {
            // Posting to the fragment's view delays the camera move until the view has been laid
            // out, which newLatLngBounds with padding needs. If the view is null, nothing is
            // posted and the listener is never told the map is ready.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    if (eventLatLng != null) {
                        builder.include(eventLatLng);
                    }
                    // Headings 225 and 45 give south-west and north-east points, so the bounds
                    // cover the circle. With level 200, the points are 200 m south and west, and
                    // 200 m north and east, of circleCenter. Without a circle, 150 m around the event point is used.
                    if (eventData.getLevel() > 0 && circleCenter != null) {
                        builder.include(SphericalUtil.computeOffset(circleCenter, eventData.getLevel() * Math.sqrt(2), 225));
                        builder.include(SphericalUtil.computeOffset(circleCenter, eventData.getLevel() * Math.sqrt(2), 45));
                    } else if (eventLatLng != null) {
                        builder.include(SphericalUtil.computeOffset(eventLatLng, 150, 225));
                        builder.include(SphericalUtil.computeOffset(eventLatLng, 150, 45));
                    }

                    if (!sensorLatLng.isEmpty()) {
                        for (LatLng latLng : sensorLatLng) {
                            // include sensor positions in the camera bounds
                            builder.include(SphericalUtil.computeOffset(latLng, 150, 225));
                            builder.include(SphericalUtil.computeOffset(latLng, 150, 45));
                        }
                    }

                    // The guard matches the includes above: a circle center exists only when the
                    // event point parsed, so build is never reached with an empty builder. The 100
                    // is the padding in pixels.
                    if (eventLatLng != null || !sensorLatLng.isEmpty()) {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                    }
                    // The callback fires even when no camera move was possible, so the markers are
                    // still drawn.
                    if (listener != null) {
                        listener.onMapReady();
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.geofence_event_google_map;
    }
}
