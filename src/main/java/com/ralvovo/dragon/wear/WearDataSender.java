/*
 * Static helpers that send phone settings to a wearable through the Google Play services Wearable
 * API. connectWearable and getFirstDataItem block for up to the given timeout, so they belong off
 * the main thread. sendSettingsData writes a "/sharedPreferences" data item and then calls
 * sendConnectionData, which writes a "/connectionData" item built from the WearTimeouts bundle.
 * Both sends use a client the caller has already connected.
 */
package com.ralvovo.dragon.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.ralvovo.dragon.wear.config.WearTimeouts;

import app.resources.StringResources;

import java.util.concurrent.TimeUnit;

public class WearDataSender {

    /**
     * Returns null unless client.isConnected() is true after the timed call, so callers must check for null.
     */
    public static GoogleApiClient connectWearable(Context ctx, int timeoutMs) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
        builder.addApi(Wearable.API);
        GoogleApiClient client = builder.build();
        // Waits up to timeoutMs. On timeout or failure isConnected stays false, the client is
        // dropped and null is returned.
        client.blockingConnect(timeoutMs, TimeUnit.MILLISECONDS);
        if (!client.isConnected()) return null;
        else return client;
    }

    /**
     * Returns the first entry of the connected-nodes list, or null when the query fails or the
     * list is empty.
     */
    public static Node getFirstDataItem(GoogleApiClient client, int timeoutMs) {
        NodeApi.GetConnectedNodesResult result =
                Wearable.NodeApi.getConnectedNodes(client).await(timeoutMs, TimeUnit.MILLISECONDS);
        if (!result.getStatus().isSuccess()) return null;
        if (!result.getNodes().isEmpty()) {
            Node dataItem;
            dataItem = result.getNodes().get(0);
            return dataItem;
        } else {
            return null;
        }
    }

    public static void sendSettingsData(GoogleApiClient client, Context ctx, SharedPreferences prefs) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/sharedPreferences");
        DataMap dataMap = dataMapRequest.getDataMap();
        String key = ctx.getString(StringResources.pref_showNotifications);
        // Each boolean preference defaults to true when it is absent from prefs.
        dataMap.putBoolean(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_vibration);
        dataMap.putBoolean(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_wearableOffline);
        dataMap.putBoolean(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_wearableOnline);
        dataMap.putBoolean(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_showNetworkName);
        dataMap.putBoolean(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_showSignalStrength);
        dataMap.putBoolean(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_signalIndicatorPosition);
        // The string preferences default to "left" for position and "0" for both units.
        dataMap.putString(key, prefs.getString(key, "left"));
        key = ctx.getString(StringResources.pref_cellularSignalStrengthUnit);
        dataMap.putString(key, prefs.getString(key, "0"));
        key = ctx.getString(StringResources.pref_wifiSignalStrengthUnit);
        dataMap.putString(key, prefs.getString(key, "0"));
        // The current time makes every send differ from the last one, so the Data API reports a
        // change even when no setting changed.
        dataMap.putLong("TIMESTAMP", System.currentTimeMillis());
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        // The put is issued without waiting for its result.
        Wearable.DataApi.putDataItem(client, request);
        // Connection data is sent after every settings send.
        sendConnectionData(client, ctx);
    }

    public static void sendConnectionData(GoogleApiClient client, Context ctx) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/connectionData");
        WearTimeouts wt = WearTimeouts.getInstance(ctx);
        Bundle b = wt.toBundle();
        DataMap dataMap = dataMapRequest.getDataMap();
        // Copies the WearTimeouts bundle entries into the data map.
        dataMap.putAll(DataMap.fromBundle(b));
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        Wearable.DataApi.putDataItem(client, request);
    }

}
