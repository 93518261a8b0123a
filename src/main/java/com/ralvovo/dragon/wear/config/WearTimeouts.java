package com.ralvovo.dragon.wear.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * The watch link's keep-alive timeout and the phone's connection data that is sent to the watch on
 * "/connectionData": whether the phone is online, over which network, its name and signal level.
 */
public class WearTimeouts {

    /** Milliseconds without a watch keep-alive after which the watch session ends. */
    public static final long KEEP_ALIVE_TIMEOUT = 20000;

    private boolean connected;
    private String networkType = "";
    private String networkName = "";
    private int signalLevel = -1;

    private WearTimeouts() {
    }

    /** A snapshot of the phone's current connection. */
    public static WearTimeouts getInstance(Context ctx) {
        WearTimeouts wt = new WearTimeouts();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        wt.connected = info != null && info.isConnected();
        if (info == null) {
            return wt;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            wt.networkType = "wifi";
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wm != null ? wm.getConnectionInfo() : null;
            if (wifi != null) {
                wt.networkName = wifi.getSSID();
                wt.signalLevel = WifiManager.calculateSignalLevel(wifi.getRssi(), 5);
            }
        } else {
            wt.networkType = "cellular";
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                wt.networkName = tm.getNetworkOperatorName();
            }
        }
        return wt;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putBoolean("connected", connected);
        b.putString("networkType", networkType);
        b.putString("networkName", networkName);
        b.putInt("signalLevel", signalLevel);
        b.putLong("keepAliveTimeout", KEEP_ALIVE_TIMEOUT);
        return b;
    }
}
