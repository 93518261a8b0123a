/*
 * Drives a geofence editing screen. The loaded element is kept untouched as a reference, and mode
 * and address changes go to a copy. The map is reached through a proxy chosen at runtime: the
 * Baidu map SDK implementation is loaded by reflection, otherwise Google Maps is used. The proxy
 * calls back through GeofencePickerMapProxyListener: a ready map fits the fence, a ready fence
 * fills in the address, and each camera stop after the first selects a new center to reverse
 * geocode. Saving returns the edited copy and the pick type, but first waits for any address
 * lookup still pending.
 */
package com.ralvovo.dragon.locator.geofence_picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.locator.geofence.GeofenceElement;
import com.ralvovo.dragon.locator.geofence_picker.map_proxy.GeofencePickerGoogleMapImpl;
import com.ralvovo.dragon.locator.geofence_picker.map_proxy.GeofencePickerMapProxy;
import com.ralvovo.dragon.locator.geofence_picker.map_proxy.GeofencePickerMapProxyListener;
import com.ralvovo.utils.LocationUtils;
import com.ralvovo.wwalarmdragon.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Locale;

class GeofencePickerPresenter implements GeofencePickerMapProxyListener {

    private static final String TAG = "GeofencePickerPresenter";

    private GeofencePickerView view;
    private Activity activity;

    private GeofencePickerMapProxy mapProxy;

    /**
     * Only read here: handleBack compares the edited copy against it, and onFenceReady takes the
     * starting address or location from it.
     */
    private GeofenceElement originalElement;
    private GeofenceElement editedElement;

    /**
     * addressChanged is set when a new center has been sent for reverse geocoding and cleared in
     * onAddressFound. saveAfterQuery marks a save that is waiting for that answer.
     */
    private boolean addressChanged;
    private boolean saveAfterQuery;
    /**
     * The first camera idle follows the initial fit of the fence, not a user drag, so it does not
     * count as a location change.
     */
    private boolean ignoreFirstLocation = true;
    private int pickType;

    GeofencePickerPresenter(GeofencePickerView view) {
        this.view = view;
        this.activity = view.getActivity();
    }

    void loadGeofence(GeofenceElement element, int pickType) {
        originalElement = element;
        // Edits go to this copy, so a cancel leaves the caller's element as it was and handleBack
        // can detect changes.
        editedElement = new GeofenceElement(element);
        this.pickType = pickType;

        // The Baidu class is built through its (Activity, GeofenceElement, listener) constructor.
        // If that fails, the method returns before initMap is called.
        if(AppBuildType.SignUpConfig.useBaiduMap()) {
            try {
                Class<?> impl = Class.forName("com.ralvovo.dragon.locator.geofence_picker.map_proxy.GeofencePickerBaiduMapImpl");
                Constructor<?> constructor = impl.getConstructor(Activity.class, GeofenceElement.class, GeofencePickerMapProxyListener.class);
                mapProxy = (GeofencePickerMapProxy) constructor.newInstance(activity, editedElement, this);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            mapProxy = new GeofencePickerGoogleMapImpl(activity, editedElement, this);
        }
        mapProxy.initMap();
    }



    /**
     * Also reached from the reload button. The proxy is made inactive while the fence is fitted,
     * and onFenceReady makes it active again.
     */
    @Override
    public void onMapReady() {
        mapProxy.setActive(false);
        mapProxy.fitFence();
    }

    @Override
    public void onFenceReady() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        view.setEditable(false);
        mapProxy.setActive(true);

        // A stored address is shown as it is. With none, the original location is reverse geocoded
        // so that an address can be filled in.
        String address = originalElement.getAddress();
        if (address == null || address.isEmpty()) {
            Location location = originalElement.getLocation();
            // The location is converted to Baidu coordinates by reading the latitude and longitude
            // fields of the returned LatLng reflectively. On any failure the unconverted location
            // is passed on.
            if(AppBuildType.SignUpConfig.useBaiduMap()) {
                // convert the location to Baidu map coordinates
                try {
                    Class<?> impl = Class.forName("com.baidu.mapapi.model.LatLng");
                    Object latlng = LocationUtils.toBaiduLatLng(location.getLatitude(), location.getLongitude());
                    Field field = impl.getDeclaredField("latitude");
                    field.setAccessible(true);
                    double latitude = field.getDouble(latlng);
                    field = impl.getDeclaredField("longitude");
                    field.setAccessible(true);
                    double longitude = field.getDouble(latlng);
                    location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mapProxy.reverseGeocode(location);
        } else {
            view.setSearchText(originalElement.getAddress());
        }
    }

    /**
     * Any region difference, as judged by isSameRegion, asks whether to save; otherwise the screen
     * closes as cancelled.
     */
    void handleBack() {
        if (!editedElement.isSameRegion(originalElement)) {
            view.showSaveConfirmation();
        } else {
            view.finishCancelled();
        }
    }

    int getMode() {
        return editedElement.getMode();
    }

    void destroyMap() {
        mapProxy.onDestroy();
    }

    void resumeMap() {
        mapProxy.onResume();
    }

    void pauseMap() {
        mapProxy.onPause();
    }

    void setupMapView() {
        if(AppBuildType.SignUpConfig.useBaiduMap()) {
            try {
                Class<?> sdkInit = Class.forName("com.baidu.mapapi.SDKInitializer");
                sdkInit.getMethod("initialize", Context.class).invoke(null, activity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.setContentView(R.layout.geofence_picker_baidu_map);
        } else {
            activity.setContentView(R.layout.geofence_picker_google_map);
        }
    }

    void setMode(int mode) {
        editedElement.setMode(mode);
    }

    @Override
    public void onLatLngResolved(Location location) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        view.showProgress(false);
        if (location != null) {
            mapProxy.moveCamera(location);
        } else {
            view.showToast(activity.getString(R.string.no_address_found));
        }
    }

    /**
     * The progress dialog stays up until onLatLngResolved hides it or the view's timeout dismisses
     * it.
     */
    void searchAddress(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        view.showProgress(true);
        mapProxy.geocodeAddress(query);
    }

    @Override
    public void onAddressFound(String address, String query) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Log.d(TAG, String.format(Locale.getDefault(), "onQueryAddressResult %s / %s", address, query));
        view.showProgress(false);
        if (address != null) {
            editedElement.setAddress(address);
            view.setSearchText(address);
        } else {
            editedElement.setAddress("");
            view.setSearchText("");
            view.showToast(activity.getString(R.string.no_address_found));
        }
        this.addressChanged = false;

        if (this.saveAfterQuery) {
            this.saveAfterQuery = false;
            finishWithResult(Activity.RESULT_OK);
        }
    }

    @Override
    public void onLocationSelected(Location location) {
        if (location == null) {
            Log.e(TAG, "ERROR: on show queried location # latlng is null");
            return;
        }

        // Marks the shown address as out of date until onAddressFound clears the flag.
        this.addressChanged = true;
        mapProxy.reverseGeocode(location);
    }

    void finishWithResult(int resultCode) {
        // Returns early once the activity is finishing, so repeated calls close it only once.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent;
        if (resultCode == Activity.RESULT_OK) {
            // A save tapped again while the lookup has not answered goes on with the address at hand.
            if (this.addressChanged && !this.saveAfterQuery) {
                view.showProgress(true);
                this.saveAfterQuery = true;
                return;
            }
            // The result carries the edited copy and the pick type given at load.
            intent = new Intent();
            intent.putExtra("KEY_GEOFENCE_ELEMENT", editedElement);
            intent.putExtra("KEY_PICK_TYPE", pickType);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            // A cancel hands back the launching intent unchanged.
            activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
            activity.finish();
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        view.setEditable(true);
        view.setCircleAreaVisible(true);
    }

    @Override
    public void onCameraIdle(Location center) {
        if (ignoreFirstLocation) {
            ignoreFirstLocation = false;
        } else {
            onLocationSelected(center);
        }
        view.setEditable(false);
        view.setCircleAreaVisible(false);

        view.showToast("Current radius: " + mapProxy.getRadius());
    }
}
