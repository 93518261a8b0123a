package com.ralvovo.dragon.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.ralvovo.wwalarmdragon.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver and either a
 * location or an address through an intent. Uses a Geocoder to fetch the address for the location,
 * or the location for the address, and sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = FetchAddressIntentService.class.getSimpleName();

    /**
     * The receiver where results are forwarded from this service.
     */
    protected ResultReceiver receiver;

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     *
     * @param location The location to be converted to an address.
     */
    private void reverseGeocode(Location location) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Starts empty so the no-address branch can tell whether a catch block already set and
        // logged a message.
        String errorMessage = "";
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);

            // Log the error.
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used);

            // Log the error.
            Log.e(TAG,
                    errorMessage + ". " +
                            "Latitude = " + location.getLatitude() +
                            ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // An empty message here means the lookup itself succeeded but matched nothing, which
            // gets its own message.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e(TAG, errorMessage);
            }
            // Result code 0 marks failure and 1 marks success; the error text travels under the
            // same key as a found address.
            sendErrorResult(0, errorMessage);
        } else {
            Address address = addresses.get(0);
            String addressThoroughfare = address.getThoroughfare(); //Street Address
            String addressLocality = address.getLocality();
            String addressAdminArea = address.getAdminArea();
            String addressCountry = address.getCountryName();
            String addressPostalCode = address.getPostalCode();

            // String.format prints a null part as "null", and the replace drops each such part
            // that is followed by ", ". For example, a null sub-thoroughfare with "Main St" and
            // "Springfield" gives "null, Main St, Springfield", which becomes "Main St,
            // Springfield".
            String deviceAddress = String.format(Locale.getDefault(), "%s, %s, %s", address.getSubThoroughfare(), addressThoroughfare, addressLocality);
            //Remove null
            deviceAddress = (deviceAddress + ", ").replace("null, ", "").replaceAll(", $", "");

            // Same cleanup as the short form, with admin area and country added after the
            // locality.
            String deviceAddressDetailed = String.format(Locale.getDefault(), "%s, %s, %s, %s, %s", address.getSubThoroughfare(), addressThoroughfare, addressLocality, addressAdminArea, addressCountry);
            //Removing all null that appears.
            deviceAddressDetailed = (deviceAddressDetailed + ", ").replace("null, ", "").replaceAll(", $", "");

            //Got addresses. Parsing done, now send it
            sendAddressResult(1, deviceAddress, deviceAddressDetailed);

            Log.i(TAG, getString(R.string.address_found) + ": " + deviceAddress + " / " + deviceAddressDetailed);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver.
        receiver = intent.getParcelableExtra("RECEIVER");

        // Without a receiver no result or error can be reported, so the intent is dropped.
        if (receiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        // Get the location passed in the intent.
        Location location = intent.getParcelableExtra("LOCATION_DATA_EXTRA");
        // Try getting the address passed in the intent.
        String address = intent.getStringExtra("ADDRESS_DATA_EXTRA");

        //If both location and address are null, send error message.
        if ((location == null) && ((address == null) || address.isEmpty())) {
            String errorMessage = getString(R.string.no_location_data_provided);
            Log.wtf(TAG, errorMessage);
            sendErrorResult(0, errorMessage);
            return;
        }

        // When both are supplied, the location wins and the address is ignored.
        if (location != null) {
            reverseGeocode(location);
        } else {
            forwardGeocode(address);
        }
    }

    /**
     * Sends the first match's coordinates with result code 1. If the lookup throws an IOException
     * or finds nothing, it sends (0.0, 0.0) with code 0. Since (0, 0) is itself a real point, the
     * receiver must go by the result code.
     */
    private void forwardGeocode(String searchString) {
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        List<Address> results = null;

        try {
            results = geoCoder.getFromLocationName(searchString, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (results != null && !results.isEmpty()) {
            double latitude = results.get(0).getLatitude();
            double longitude = results.get(0).getLongitude();

            sendLatLngResult( 1, new LatLng(latitude,
                    longitude));
        } else {
            sendLatLngResult( 0, new LatLng(0.0, 0.0));
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void sendAddressResult(int resultCode, String message, String messageDetailed) {
        // RESULT_TYPE_KEY 0 marks address and error bundles, and 1 marks LatLng bundles. The
        // receiver reads the payload keys that match the type.
        Bundle bundle = new Bundle();
        // Result type 0: address data
        bundle.putInt("RESULT_TYPE_KEY", 0);
        bundle.putString("RESULT_ADDRESS_DATA_KEY", message);
        bundle.putString("RESULT_ADDRESS_DETAILED_DATA_KEY", messageDetailed);
        // Set in onHandleIntent before either geocode path runs, so it is non-null here.
        receiver.send(resultCode, bundle);
    }

    private void sendErrorResult(int resultCode, String message) {
        // Error bundles carry no detailed address.
        sendAddressResult(resultCode, message, null);
    }

    /**
     * Sends a resultCode and Latitude, Longitude data to the receiver.
     */
    private void sendLatLngResult(int resultCode, LatLng message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("RESULT_LATLNG_DATA_KEY", message);
        // Result type 1: latitude/longitude data
        bundle.putInt("RESULT_TYPE_KEY", 1);
        receiver.send(resultCode, bundle);
    }
}
