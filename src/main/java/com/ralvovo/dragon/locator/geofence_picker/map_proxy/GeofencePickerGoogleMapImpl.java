/*
 * Drives a Google Map fragment so the user can pick a circular geofence. initMap fetches the map
 * asynchronously, and onMapReady installs the listeners. Once the map view is laid out, it
 * computes the fit bounds and padding and tells the listener the map is ready. fitFence depends on
 * those values and on markerOptions, so it must come after that. While active, every camera move
 * hides the circle, and every camera idle re-centers the fence on the camera target and sets its
 * radius to the ground distance a fixed 90dp screen offset spans. Geocoding requests go out
 * through LocationUtils and return on the main thread through the result receiver.
 */
package com.ralvovo.dragon.locator.geofence_picker.map_proxy;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvovo.dragon.locator.geofence.GeofenceElement;
import com.ralvovo.utils.LocationUtils;
import com.ralvovo.wwalarmdragon.R;

public class GeofencePickerGoogleMapImpl  implements GeofencePickerMapProxy, OnMapReadyCallback {
    private static final String TAG = "GeofencePickerGoogleMapImpl";

    private final Activity activity;
    private final GeofenceElement geofence;
    /**
     * Captured once at construction; map clicks and camera idles update the geofence's LatLng but
     * not this field, so fitFence always returns to this point.
     */
    private final LatLng fenceCenter;
    private final GeofencePickerMapProxyListener listener;
    private QueryMapApiResultReceiver resultReceiver;

    private MapFragment mapFragment;
    private GoogleMap map;
    private MarkerOptions markerOptions;
    private CircleOptions circleOptions;
    private Marker marker;
    private Circle circle;

    /**
     * bounds and fitPadding stay null and 0 until the layout runnable in onMapReady runs.
     */
    private LatLngBounds bounds;
    private int fitPadding;
    /**
     * Pixel size of 90dp; it both shrinks the fit padding and sets the screen distance
     * measureRadius converts to metres.
     */
    private int markerOffset;
    private LatLng center;
    /**
     * Starts false, so the camera listeners ignore every event until setActive(true).
     */
    private boolean active;

    public GeofencePickerGoogleMapImpl(Activity activity, GeofenceElement geofence, GeofencePickerMapProxyListener listener) {
        if (activity == null || geofence == null || geofence.getLocation() == null || listener == null) {
            throw new IllegalArgumentException("found null argument(s)");
        }

        this.activity = activity;
        this.geofence = geofence;


        // The cast throws ClassCastException if getMapLatLng returns anything other than a LatLng.
        this.fenceCenter = (LatLng) geofence.getMapLatLng();
        this.listener = listener;
        // A main-looper handler makes onReceiveResult run on the UI thread, where touching the
        // listener and views is allowed.
        resultReceiver = new QueryMapApiResultReceiver(new Handler(activity.getMainLooper()));
        // For example, at density 2.0, 90dp becomes 180 pixels.
        markerOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, activity.getResources().getDisplayMetrics());
    }

    @Override
    public void initMap() {
        // The activity layout must hold a MapFragment with id map; if it doesn't, getMapAsync is
        // called on null and throws NullPointerException.
        mapFragment = (MapFragment) activity
                .getFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }

    @Override
    public void moveCamera(Location location) {
        // A null location is ignored and the listener is not notified.
        if (location == null) {
            return;
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Needs map to be set by onMapReady first; the camera jumps without animation.
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        listener.onLocationSelected(location);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer is enabled only if fine or coarse permission is held, since
        // enabling it without either throws SecurityException.
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
            androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnMarkerClickListener(markerClickListener);
        map.setOnInfoWindowClickListener(infoWindowClickListener);
        map.setOnMapClickListener(mapClickListener);
        map.setOnCameraMoveStartedListener(cameraMoveStartedListener);
        map.setOnCameraIdleListener(cameraIdleListener);
        markerOptions = new MarkerOptions();
        circleOptions = new CircleOptions();

        View mapView = mapFragment.getView();
        if (mapView != null) {
            // Posting defers the work until layout, so width and height are real sizes rather than
            // 0; if the fragment has no view yet, listener.onMapReady is never called.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    View mapView = mapFragment.getView();
                    int mapWidth = mapView.getWidth();
                    int mapHeight = mapView.getHeight();
                    bounds = LocationUtils.getBoundsAround(fenceCenter, geofence.getRadius());
                    // Half the smaller side minus the offset; for example, a 1080x1920 map with a
                    // 180px offset gives 540 - 180 = 360px of padding.
                    fitPadding = (mapWidth < mapHeight ? mapWidth / 2 : mapHeight / 2) - markerOffset;
                    listener.onMapReady();
                }
            });
        }
    }

    @Override
    public int getRadius() {
        // Once a circle exists, its radius reflects the latest camera-idle measurement; before
        // that, the stored geofence radius is used.
        return circle != null ? (int)circle.getRadius() : geofence.getRadius();
    }

    @Override
    public void fitFence() {
        // The bounds were computed from the radius at layout time, so a later radius change does
        // not alter this framing.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, fitPadding));

        // The marker is added only once and stays at fenceCenter; repeat calls just redraw the
        // circle.
        if (marker == null) {
            markerOptions.position(fenceCenter);
            marker = map.addMarker(markerOptions);
            marker.hideInfoWindow();
        }
        drawCircle(fenceCenter, geofence.getRadius());
        listener.onFenceReady();
    }

    @Override
    public void geocodeAddress(String address) {
        // Results arrive asynchronously in QueryMapApiResultReceiver.onReceiveResult.
        LocationUtils.startFetchAddressFromName(activity, resultReceiver, address);
    }

    @Override
    public void reverseGeocode(Location fetchedLocation) {
        LocationUtils.startFetchAddressFromLocation(activity, resultReceiver, fetchedLocation);
    }

    @Override
    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Because getInfoWindow returns null, the Maps API keeps its default frame and fills it with
     * the view from getInfoContents.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoContents(Marker marker) {
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(activity);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());

            TextView snippet = new TextView(activity);
            snippet.setTextColor(Color.GRAY);
            // The snippet is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            snippet.setText(Html.fromHtml(marker.getSnippet()));

            info.addView(title);
            info.addView(snippet);

            return info;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    };

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning true consumes the click, which suppresses the default centering and
            // info-window opening.
            return true;
        }
    };

    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            marker.hideInfoWindow();
        }
    };

    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            Log.i(TAG, "onMapClick " + latLng);
            Location location = new Location("onMapClick");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            moveCamera(location);
            // The fence center is stored directly, so it updates even when camera listeners are
            // inactive.
            geofence.setMapLatLng(latLng);
        }
    };

    /**
     * Projects the center to screen pixels, shifts it right by markerOffset, and converts back to
     * measure the ground distance; zooming in therefore shrinks the radius. It also draws the
     * circle at the center field, which equals the argument in its one caller.
     */
    private int measureRadius(LatLng centerLatLng) {
        Point centerPixel = map.getProjection().toScreenLocation(centerLatLng);
        centerPixel.x += markerOffset;
        LatLng marginLatLng = map.getProjection().fromScreenLocation(centerPixel);
        Location centerLocation = new Location("");
        centerLocation.setLatitude(centerLatLng.latitude);
        centerLocation.setLongitude(centerLatLng.longitude);

        Location marginLocation = new Location("");
        marginLocation.setLatitude(marginLatLng.latitude);
        marginLocation.setLongitude(marginLatLng.longitude);

        // distanceTo gives metres; the return truncates them, for example 152.7 becomes 152.
        float distance = centerLocation.distanceTo(marginLocation);
        drawCircle(center, distance);

        return (int)distance;
    }

    private void drawCircle(LatLng centerLatLng, double radius) {
        // The first call builds the circle from the options, and later calls reuse it, so only one
        // circle is ever on the map.
        if (circle == null) {
            circleOptions.center(centerLatLng);
            circleOptions.radius(radius);
            circleOptions.fillColor(activity.getResources().getColor(R.color.geofence_transparent_blue));
            circleOptions.strokeWidth(0.0F);
            circleOptions.visible(true);

            circle = map.addCircle(circleOptions);
        } else {
            circle.setCenter(centerLatLng);
            circle.setRadius(radius);
            // Re-shows the circle hidden in onCameraMoveStarted.
            circle.setVisible(true);
        }
    }

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int i) {
            if (!active) {
                return;
            }

            Log.i(TAG, "onCameraMoveStarted: " + i);
            listener.onCameraMoveStarted(i);
            // The circle is hidden while moving because its radius is only recomputed at idle.
            if (circle != null) {
                circle.setVisible(false);
            }
        }
    };

    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            if (!active) {
                return;
            }

            Log.i(TAG, "onCameraIdle");
            // The camera target becomes the new fence center and, through measureRadius, sets the
            // new radius.
            center = map.getCameraPosition().target;
            geofence.setMapLatLng(center);

            int rad = measureRadius(center);
            geofence.setRadius(rad);
            Location location = new Location("onCameraIdle");
            location.setLatitude(center.latitude);
            location.setLongitude(center.longitude);

            listener.onCameraIdle(location);
        }
    };

    private class QueryMapApiResultReceiver extends ResultReceiver {
        QueryMapApiResultReceiver(Handler handler) {
            super(handler);
        }

        // resultCode: 1 = success, 0 = failure; type: 0 = address lookup, 1 = LatLng lookup
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // type selects which listener callback fires; a resultCode other than 0 or 1 is
            // ignored.
            int type = resultData.getInt("RESULT_TYPE_KEY");

            if (resultCode == 1) {
                Log.i(TAG, "ResultReceiver received successful");
                if (type == 0) {
                    String universalAddress = resultData.getString("RESULT_ADDRESS_DATA_KEY");
                    String detailedAddress = resultData.getString("RESULT_ADDRESS_DETAILED_DATA_KEY");
                    // On success, a missing or empty address is dropped and the listener is not
                    // called.
                    if (universalAddress != null && !universalAddress.isEmpty()) {
                        listener.onAddressFound(universalAddress, detailedAddress);
                    }

                } else if (type == 1) {
                    LatLng latLng = resultData.getParcelable("RESULT_LATLNG_DATA_KEY");

                    if (latLng != null) {
                        Location location = new Location("Address2Location");
                        location.setLatitude(latLng.latitude);
                        location.setLongitude(latLng.longitude);
                        listener.onLatLngResolved(location);
                    }
                }

            } else if (resultCode == 0) {
                Log.i(TAG, "ResultReceiver received failed");
                if (type == 0) {
                    // On failure, the listener receives nulls so it can tell failure from success.
                    listener.onAddressFound(null, null);

                } else if (type == 1) {
                    listener.onLatLngResolved(null);
                }
            }
        }
    }
}
