/*
 * Remembers which Wi-Fi network the device is on and later switches back to it through its saved
 * configuration, reporting the outcome through a callback. switchToOriginalNetwork finds the saved
 * network id, then connectToNetwork disconnects, registers a receiver for network state changes,
 * enables and saves the network, optionally arms a timeout timer, and reconnects. Whichever of the
 * receiver and the timeout task first finds the receiver still registered unregisters it under the
 * object lock and notifies the listener; the other then sees the flag cleared and does nothing.
 * rememberCurrentSsid must run before switching back, or the switch returns false.
 */
package com.ralvovo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSwitcher {

    /**
     * onConnected receives the SSID with its quotes removed; onTimeout fires when the timer
     * expires first, and also when no saved network matches the remembered SSID.
     */
    public interface SwitchCallback {
        void onConnected(String ssid) throws InterruptedException;
        void onTimeout();
    }

    /**
     * Replaced on each connect attempt and read by both the receiver and the timeout task.
     */
    private SwitchCallback listener;
    private Context context;
    private WifiManager wifiManager;
    /**
     * Unquoted SSID from rememberCurrentSsid; while it is null, switching back returns false
     * straight away.
     */
    private String originalSsid;
    private String targetSsid;
    private Timer timeoutTimer;
    /**
     * Serves as a one-shot flag, so only one of the receiver and the timeout task reports per
     * attempt.
     */
    private Boolean receiverRegistered = false;
    // Waits for the supplicant to complete on the target SSID, then stops the timeout and reports success.
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that are still delivered after the receiver has been unregistered.
            if (!receiverRegistered) {
                return;
            }
            
            String action = intent.getAction();
            util.log.Logger.log("onReceive: %s", action);

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                try {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        util.log.Logger.log("Currently WifiInfo: %s", wifiInfo.toString());

                        // Removes every quote character, so a reported "\"Home\"" becomes Home
                        // before the comparison.
                        String ssid = wifiInfo.getSSID().replace("\"", "");
                        if (targetSsid.equals(ssid)) {
                            synchronized (WifiSwitcher.this) {
                                // Checked again under the lock because the timeout task may have
                                // unregistered in the meantime.
                                if (!receiverRegistered) {
                                    return;
                                }
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                    timeoutTimer = null;
                                }
                                unregisterStateReceiver();
                            }
                            // Called outside the lock; any exception it throws, including
                            // InterruptedException, is caught and printed below.
                            if (listener != null) listener.onConnected(ssid);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void setListener(SwitchCallback listener) {
        this.listener = listener;
    }

    public WifiSwitcher(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void rememberCurrentSsid() {
        originalSsid = getCurrentSsid();
    }

    /**
     * Does nothing if already unregistered, so it can be called repeatedly.
     */
    public synchronized void unregisterStateReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    public String getCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return trimQuotes(wifiInfo.getSSID());
        } else {
            return null;
        }
    }

    public DhcpInfo getDhcpInfo() {
        return wifiManager.getDhcpInfo();
    }

    public boolean isSsidHidden() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getHiddenSSID();
        }

        return false;
    }

    public synchronized void registerStateReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(stateReceiver, filter);
            receiverRegistered = true;
        }
    }

    public String getCurrentBssid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getBSSID();
        } else {
            return null;
        }
    }

    private String trimQuotes(String input) {
        if (input == null) {
            return null;
        }
        if (input.startsWith("\"") && input.endsWith("\"")) {
            return input.substring(1, input.length() -1);
        } else {
            return input;
        }
    }

    /**
     * Returns true once the reconnect sequence has started, not once connected; success or timeout
     * arrives later through the listener.
     */
    public boolean switchToOriginalNetwork(SwitchCallback listener, long timeInMillis) {
        if (originalSsid == null) return false;

        String currentSsid = getCurrentSsid();
        if (originalSsid.equals(currentSsid)) {
            util.log.Logger.log("Same AP no need to switch");
            return false;
        }

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            util.log.Logger.log("No saved configuration found");
            return false;
        }
        // Stays -1 when no saved configuration has the remembered SSID once its outer quotes are
        // stripped.
        int networkId = -1;
        for (WifiConfiguration configuration : configurations) {
            if (originalSsid.equals(trimQuotes(configuration.SSID))) {
                networkId = configuration.networkId;
                break;
            }
        }

        if (networkId == -1) {
            listener.onTimeout();
            util.log.Logger.log("SSID %s not found.", originalSsid);
            return false;
        }

        util.log.Logger.log("Switch back to %s", originalSsid);
        // Set before connecting so the receiver compares incoming connections against it.
        targetSsid = originalSsid;
        return connectToNetwork(networkId, listener, timeInMillis);
    }

    private boolean connectToNetwork(int networkId, SwitchCallback callback, long timeInMillis) {
        // Cancels any earlier attempt's timer and drops its receiver before disconnecting, so a
        // stale timer cannot report into this attempt.
        synchronized (this) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        }
        unregisterStateReceiver();
        wifiManager.disconnect();
        registerStateReceiver();

        setListener(callback);

        // On failure the receiver is removed and the device is asked to reconnect, so no callback
        // follows.
        if (!wifiManager.enableNetwork(networkId, true)) {
            util.log.Logger.log("Enable network failed");
            unregisterStateReceiver();
            wifiManager.reconnect();
            return false;
        }

        if (!wifiManager.saveConfiguration()) {
            util.log.Logger.log("Save network failed");
            return false;
        }

        // Only a positive duration arms the timer; for example 15000 calls onTimeout after 15
        // seconds if no matching connection arrives, while 0 waits for the connection alone.
        if (timeInMillis > 0) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new SwitchTimeoutTask(), timeInMillis);
        }

        // A reconnect failure is only logged; the receiver or the timer still decides the outcome.
        if (!wifiManager.reconnect()) {
            util.log.Logger.log("Reconnect failed");
        }

        return true;
    }

    public WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return null;
        }
        for (WifiConfiguration configuration : configurations) {
            // Compares against the quoted form, so an ssid of Home matches a stored "\"Home\"" but
            // not a stored unquoted Home.
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Runs on the Timer's own thread and reports a timeout only if the receiver has not already
     * reported a connection.
     */
    private class SwitchTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (WifiSwitcher.this) {
                if (!receiverRegistered) {
                    return;
                }
                unregisterStateReceiver();
            }
            // The listener is called outside the lock, after the receiver has been removed.
            if (listener != null) listener.onTimeout();
        }
    }
}
