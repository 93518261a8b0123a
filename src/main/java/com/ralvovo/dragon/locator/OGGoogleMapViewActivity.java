/*
 * Shows one sensor's last reported position on a Google map and implements LocatorView for
 * LocatorPresenter, which is created in onCreate and started and stopped with the activity. The
 * presenter stores the location in lastLocation and calls refreshMap, which converts it to a
 * LatLng, keeps it in currentLatLng and, once onMapReady has supplied the map, moves a single
 * reused marker. If no sensor position is known when the map is ready, a fused location client
 * fetches one device fix and then disconnects. Geofences are drawn as image overlays with tagged
 * markers, and the marker and info-window listeners decide whether the camera keeps following the
 * sensor marker.
 */
package com.ralvovo.dragon.locator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.locator.geofence.GeofenceElement;
import com.ralvovo.model.SensorLocation;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.LocationUtils;
import com.ralvovo.wwalarmdragon.R;

import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Locale;

public class OGGoogleMapViewActivity extends BaseActivity implements LocatorView, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Created in onMapReady and reused for the sensor marker in refreshMap and showAddressMarker,
     * so while it is null the map is not ready.
     */
    private MarkerOptions markerOptions;
    private GoogleMap map;
    /**
     * While true, each refreshMap recenters on the sensor at zoom 15; tapping the sensor marker
     * clears it, and closing that marker's info window sets it again.
     */
    private boolean cameraFollowing = true;
    /**
     * Id of the sensor marker, which the listeners use to tell it apart from geofence markers.
     */
    private String markerId;
    private Marker marker;
    /**
     * Overlays and markers drawn for geofences, kept so that the next drawGeofences can remove
     * them.
     */
    private ArrayList<GroundOverlay> circles = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Last converted sensor position, or a device fix from onLocationChanged; null until one of
     * them arrives.
     */
    private LatLng currentLatLng = null;
    private LocatorPresenter presenter;

    @Override
    public void refreshMap() {
        // Reads latitude from getSensorName and longitude from getSensorModel; missing or
        // unparseable values leave the map untouched.
        SensorLocation sensorLocation = presenter.lastLocation;
        if (sensorLocation == null) {
            return;
        }
        String sensorVersion = sensorLocation.getSensorName();
        String sensorValue = presenter.lastLocation.getSensorModel();
        if (FileUtils.isNullOrEmpty(sensorVersion) || FileUtils.isNullOrEmpty(sensorValue)) {
            return;
        }
        try {
            double lat = Double.valueOf(sensorVersion);
            double lng = Double.valueOf(sensorValue);
            LatLng latLng;
            // When LocationUtils.isOutsideChina returns false the point is passed through
            // wgs84ToGcj02; otherwise it is used unchanged.
            if (!LocationUtils.isOutsideChina(lat, lng)) {
                latLng = LocationUtils.wgs84ToGcj02(lat, lng);
            } else {
                latLng = new LatLng(lat, lng);
            }
            currentLatLng = new LatLng(latLng.latitude, latLng.longitude);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Before onMapReady only the position is kept; onMapReady then moves the camera to it.
        if (this.map == null) {
            return;
        }
        if (cameraFollowing) {
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f));
        }
        // The sensor marker is created once and then moved, so repeated updates never stack
        // markers.
        if (marker == null) {
            MarkerOptions markerOptions = this.markerOptions;
            markerOptions.position(currentLatLng);
            markerOptions.title(getString(R.string.last_updated));
            markerOptions.snippet(presenter.lastLocation.getSensorValue());
            marker = map.addMarker(markerOptions);
            markerId = marker.getId();
        } else {
            marker.setPosition(currentLatLng);
            marker.setSnippet(presenter.lastLocation.getSensorValue());
        }
        marker.showInfoWindow();
    }

    @Override
    public Location getCurrentLocation() {
        // Before any position exists, a fixed fallback coordinate is returned, so callers always
        // get a non-null Location.
        Location location = new Location("");
        if (currentLatLng == null) {
            location.setLatitude(39.50);
            location.setLongitude(-98.35);
        } else {
            location.setLatitude(currentLatLng.latitude);
            location.setLongitude(currentLatLng.longitude);
        }
        return location;
    }

    /**
     * Called from onMapReady. With a known position the camera jumps there at zoom 3; otherwise a
     * GoogleApiClient is built with this activity as its callbacks and connected, and onConnected
     * then asks for a device fix.
     */
    public void showInitialPosition() {
        if (currentLatLng != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 3f));
        } else {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) OGGoogleMapViewActivity.this);
            builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) OGGoogleMapViewActivity.this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
            apiClient.connect();
        }
    }

    private GoogleApiClient apiClient;

    @Override
    public void onConnected(Bundle bundle) {
        // Requests fused updates every 1000 ms at balanced power. Without fine location permission
        // no request is made and the camera stays where it is.
        LocationRequest locationRequest = new LocationRequest();
        long millis = 1000;
        locationRequest.setInterval(millis);
        locationRequest.setFastestInterval(millis);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Removes updates only while the client is connected, then disconnects. Called from onStop and
     * after the first fix; onStart reconnects only while no position is known.
     */
    private void stopLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void initMap() {
        // The layout must already be set, because the fragment is looked up by R.id.map;
        // onMapReady is called back later.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first, because the presenter constructor looks up the action
        // bar and the tabs and, through initMap, the map fragment.
        setContentView(R.layout.googlemap);
        presenter = new LocatorPresenter(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter registers for packets and requests a location. A client kept from an
        // earlier visit is reconnected only if there is still no position.
        presenter.start();
        if (apiClient != null && currentLatLng == null) {
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops packets and any device location updates while the screen is hidden.
        presenter.stop();
        stopLocationUpdates();
    }

    /**
     * Returning null from getInfoWindow keeps the default frame, and getInfoContents fills it with
     * a bold title and a snippet rendered as HTML, so the <br> from showAddressMarker becomes a
     * line break.
     */
    GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            LinearLayout info = new LinearLayout(OGGoogleMapViewActivity.this);
            info.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(OGGoogleMapViewActivity.this);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());

            TextView snippet = new TextView(OGGoogleMapViewActivity.this);
            snippet.setTextColor(Color.GRAY);
            String text = marker.getSnippet();
            snippet.setText(text == null ? "" : Html.fromHtml(text));

            info.addView(title);
            info.addView(snippet);

            return info;
        }
    };

    /**
     * Joins an address and the sensor value as two HTML lines, for example "A" and "B" give
     * "A<br>B". Does nothing before onMapReady or for a null address, and creates or moves the
     * sensor marker the way refreshMap does.
     */
    public void showAddressMarker(String address) {
        if (this.map == null || this.markerOptions == null) {
            return;
        }
        if (address == null) {
            return;
        }
        String snippet = String.format(Locale.getDefault(),
                "%s<br>%s",
                address,
                presenter.lastLocation.getSensorValue());

        if (marker == null) {
            MarkerOptions markerOptions = this.markerOptions;
            markerOptions.position(currentLatLng);
            markerOptions.snippet(snippet);
            marker = map.addMarker(markerOptions);
            markerId = marker.getId();
        } else {
            marker.setPosition(currentLatLng);
            marker.setSnippet(snippet);
        }
        marker.showInfoWindow();
    }

    /**
     * Removes the overlays and markers from the previous call before drawing, so only the given
     * list stays on the map.
     */
    private void drawGeofences(ArrayList<GeofenceElement> geofenceElements) {
        if (geofenceElements == null) {
            return;
        }
        if (!circles.isEmpty())
        {
            for (GroundOverlay groundOverlay : circles)
            {
                groundOverlay.remove();
            }
            circles.clear();
        }
        if (!markers.isEmpty()) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        for (GeofenceElement geofenceElement : geofenceElements) {
            GroundOverlayOptions circleOptions = new GroundOverlayOptions();
            // Mode 0 uses the exit image and any other mode uses the entry image.
            circleOptions.image(BitmapDescriptorFactory.fromResource(geofenceElement.getMode() == 0 ? R.drawable.ic_geofence_exit_png : R.drawable.ic_geofence_entry_png));
            LatLng latLng = (LatLng) geofenceElement.getMapLatLng();
            final float padding = 1.4f;
            // The overlay width in metres is the diameter times 1.4, for example radius 100 gives
            // 280. This matches the padding that showGeofences and the marker listener use for
            // their bounds.
            circleOptions.position(latLng, geofenceElement.getRadius() * 2 * padding);
            final GroundOverlay groundOverlay = map.addGroundOverlay(circleOptions);
            circles.add(groundOverlay);
            MarkerOptions markerOptions = new MarkerOptions();
            // Hue 120 makes the geofence markers green; the tag lets markerClickListener find the
            // geofence behind a tapped marker.
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(120.0f));
            markerOptions.position((LatLng) geofenceElement.getMapLatLng());
            final Marker m = map.addMarker(markerOptions);
            m.setTag(geofenceElement);
            markers.add(m);
        }
    }

    @Override
    public void showGeofences(ArrayList<GeofenceElement> geofenceElements) {
        if (geofenceElements == null) return;
        // Nothing to draw on before onMapReady.
        if (this.map == null) return;
        drawGeofences(geofenceElements);
        //move to position
        if (!geofenceElements.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (currentLatLng != null ) {
                builder.include(currentLatLng);
            }
            for (GeofenceElement geofenceElement : geofenceElements) {
                LatLng latLng = (LatLng) geofenceElement.getMapLatLng();
                final float padding = 1.4f;
                double offset = geofenceElement.getRadius() * padding;
                // Two points per geofence from SphericalUtil.computeOffset, at offset radius × 1.4 and angles 225 and
                // 45, so the bounds cover the drawn circle. For example, radius 100 gives offset
                // 140.
                builder.include(SphericalUtil.computeOffset(latLng, offset, 225d));
                builder.include(SphericalUtil.computeOffset(latLng, offset, 45d));
            }
            LatLngBounds latLngBounds = builder.build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100), 500, null);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map must be assigned before showInitialPosition, which moves its camera.
        this.map = googleMap;
        // The my-location layer is enabled only when fine or coarse location is granted, because
        // enabling it without either throws.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        }
        this.map.setOnMarkerClickListener(markerClickListener);
        this.map.setOnInfoWindowCloseListener(infoWindowCloseListener);
        this.map.setOnMapClickListener(mapClickListener);
        // showAddressMarker checks this field to know the map is ready.
        this.markerOptions = new MarkerOptions();
        new AddressResultReceiver(new Handler());
        showInitialPosition();
    }

    /**
     * A first tap on the sensor marker opens its info window and stops camera following. Geofence
     * markers zoom to the same padded bounds as showGeofences; every other marker, the sensor
     * marker included, zooms to 18. Returning true consumes the tap, so the map's default
     * centering and info-window handling do not run.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker.getId().equals(markerId)) {
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                    cameraFollowing = false;
                }
            }
            Object data = marker.getTag();
            if (data != null &&
                    data instanceof GeofenceElement) {
                GeofenceElement geofenceElement = (GeofenceElement) data;
                LatLng latLng = (LatLng) geofenceElement.getMapLatLng();
                int radius = geofenceElement.getRadius();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                final float padding = 1.4f;
                double offset = radius * padding;
                builder.include(SphericalUtil.computeOffset(latLng, offset, 225d));
                builder.include(SphericalUtil.computeOffset(latLng, offset, 45d));
                OGGoogleMapViewActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            } else {
                OGGoogleMapViewActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18f));
            }
            return true;
        }
    };

    /**
     * Closing the sensor marker's info window lets refreshMap follow the sensor again.
     */
    private GoogleMap.OnInfoWindowCloseListener infoWindowCloseListener = new GoogleMap.OnInfoWindowCloseListener() {
        @Override
        public void onInfoWindowClose(Marker marker) {
            if (marker.getId().equals(markerId)) {
                marker.hideInfoWindow();
                cameraFollowing = true;
            }

        }
    };
    /**
     * While following is off, a tap on the map shows the sensor marker's info window again.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (marker != null && !cameraFollowing) {
                marker.showInfoWindow();
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        if (currentLatLng == null) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (markers.isEmpty()) {
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f));
            }
        }
        stopLocationUpdates();
    }

    /**
     * Accepts results with code 1 and drops everything from the last comma on, for example "A, B,
     * C" becomes "A, B", before showing the address on the sensor marker. Other codes and null
     * addresses are ignored.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1) {
                String address = resultData.getString("RESULT_ADDRESS_DATA_KEY");
                if (address != null) {
                    int index = address.lastIndexOf(",");
                    if (index != -1) {
                        address = address.substring(0, index);
                    }
                    showAddressMarker(address);
                }
            }
        }
    }
}
