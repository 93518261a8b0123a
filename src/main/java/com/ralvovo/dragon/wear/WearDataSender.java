package com.ralvovo.dragon.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.i_2;
import com.google.android.gms.wearable.l;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.o;
import com.ralvovo.dragon.wear.connection.WearTimeouts;

import app.resources.StringResources;

import java.util.concurrent.TimeUnit;

public class WearDataSender {

    /**
     * Returns null unless client.d() is true after the timed call, so callers must check for null.
     */
    public static GoogleApiClient connectWearable(Context ctx, int timeoutMs) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
        builder.a(o.f);
        GoogleApiClient client = builder.a();
        client.a(timeoutMs, TimeUnit.MILLISECONDS);
        if (!client.d()) return null;
        else return client;
    }

    /**
     * Returns null for an unsuccessful result or an empty list; only the first item is returned.
     */
    public static l getFirstDataItem(GoogleApiClient client, int timeoutMs) {
        m.a_2 result =
                o.c.a(client).a(timeoutMs, TimeUnit.MILLISECONDS);
        if (!result.d().y()) return null;
        if (!result.f().isEmpty()) {
            l dataItem;
            dataItem = result.f().get(0);
            return dataItem;
        } else {
            return null;
        }
    }

    /**
     * Missing preferences fall back to true for switches, "left" for position and "0" for both
     * units. Connection data is always sent afterwards.
     */
    public static void sendSettingsData(GoogleApiClient client, Context ctx, SharedPreferences prefs) {
        n dataMapRequest = n.a("/sharedPreferences");
        i_2 dataMap = dataMapRequest.b();
        String key = ctx.getString(StringResources.pref_showNotifications);
        dataMap.a(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_vibration);
        dataMap.a(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_wearableOffline);
        dataMap.a(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_wearableOnline);
        dataMap.a(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_showNetworkName);
        dataMap.a(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_showSignalStrength);
        dataMap.a(key, prefs.getBoolean(key, true));
        key = ctx.getString(StringResources.pref_signalIndicatorPosition);
        dataMap.a(key, prefs.getString(key, "left"));
        key = ctx.getString(StringResources.pref_cellularSignalStrengthUnit);
        dataMap.a(key, prefs.getString(key, "0"));
        key = ctx.getString(StringResources.pref_wifiSignalStrengthUnit);
        dataMap.a(key, prefs.getString(key, "0"));
        // The current time makes each request's content differ from the one before.
        dataMap.a("TIMESTAMP", System.currentTimeMillis());
        PutDataRequest request = dataMapRequest.a();
        o.a.a(client, request);
        sendConnectionData(client, ctx);
    }

    public static void sendConnectionData(GoogleApiClient client, Context ctx) {
        // The content is only the WearTimeouts bundle.
        n dataMapRequest = n.a("/connectionData");
        WearTimeouts wt = WearTimeouts.getInstance(ctx);
        Bundle b = wt.toBundle();
        i_2 dataMap = dataMapRequest.b();
        dataMap.a(i_2.a(b));
        PutDataRequest request = dataMapRequest.a();
        o.a.a(client, request);
    }

}
