/*
 * Answers Wear data-layer callbacks. A "/requestUpdate" message starts a background thread that
 * connects a GoogleApiClient, checks that a data item exists, sends connection data and then
 * disconnects. When a peer connects, the default shared preferences are pushed as settings data
 * and the event is then rebroadcast through MessageBroker with the peer id; a peer disconnect is
 * rebroadcast the same way. onCreate makes sure the static WearableCore exists and is initialized
 * before any other callbacks are handled.
 */
package com.ralvovo.dragon.wearable.service;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.EventType;
import com.ralvovo.dragon.util.MessageBroker;
import com.ralvovo.dragon.util.ParamBundle;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.dragon.wear.WearDataSender;
import com.ralvovo.dragon.wear.state.WearableCore;

public class WearDataLayerListenerService extends WearableListenerService {

    private static final String tag = WearDataLayerListenerService.class.getSimpleName();
    private static BoxLogger logger = BoxLogger.getInstance(tag, 3);
    /**
     * Static, so a service instance created later in the same process reuses this core instead of
     * starting a new one.
     */
    private static WearableCore wearCore;

    /**
     * Creates the core only when isNonEmpty reports it absent, then initializes it if it is not
     * yet initialized. It runs from onCreate after super.onCreate, so getApplicationContext is
     * available by then.
     */
    private void initCore() {
        if (!ViewUtils.isNonEmpty(wearCore)) {
            wearCore = WearableCore.startService(getApplicationContext());
        }
        if (!wearCore.isInitialized()) {
            wearCore.ensureInitialized();
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        final String path = messageEvent.getPath();
        // Only this path is handled; messages on any other path do nothing beyond the superclass
        // call.
        if (path.equals("/requestUpdate")) {
            // Connecting and querying are calls bounded by a 1000 timeout, so they run on a fresh
            // thread rather than the callback thread. Each matching message starts its own thread.
            new Thread() {
                @Override
                public void run() {
                    Log.d(tag, "onMessageReceived: Thread " + this.getName() + " started!");

                    GoogleApiClient googleApiClient = WearDataSender.connectWearable(WearDataLayerListenerService.this, 1000);
                    // A null client means the connect did not succeed within the timeout, so there
                    // is no client to disconnect.
                    if (googleApiClient == null) {
                        Log.e(tag, "onMessageReceived (Thread=" + this.getName() + "): Can't connect the google api client! stop.");
                        return;
                    }

                    // With no data item there is nothing to send. disconnect() is still called on the
                    // client here, as on the success path.
                    if (WearDataSender.getFirstDataItem(googleApiClient, 1000) == null) {
                        Log.e(tag, "onMessageReceived (Thread=" + this.getName() + "): Can't get the wearable node! stop.");
                        googleApiClient.disconnect();
                        return;
                    }

                    // The client is disconnected right after the send, so each request leaves no
                    // client connected.
                    WearDataSender.sendConnectionData(googleApiClient, WearDataLayerListenerService.this);
                    googleApiClient.disconnect();

                    Log.d(tag, "onMessageReceived: Thread " + this.getName() + " stopped!");
                }
            }.start();
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        Log.d(tag, "onPeerConnected: update preferences...");

        // Unlike the message path, this connect and send run directly on the callback thread.
        GoogleApiClient googleApiClient = WearDataSender.connectWearable(WearDataLayerListenerService.this, 1000);
        if (googleApiClient == null) {
            Log.e(tag, "onPeerConnected: Can't connect the google api client! stop.");
            return;
        }
        WearDataSender.sendSettingsData(googleApiClient, this, PreferenceManager.getDefaultSharedPreferences(this));
        googleApiClient.disconnect();

        // PEER_CONNECTED is broadcast only after the settings were sent; if the client could not
        // connect, the method returns earlier and no event goes out.
        ParamBundle bundle = MessageBroker.getInstance().obtainMessage();
        bundle.put(DataKey.PEER_ID.name(), peer.getId());
        MessageBroker.getInstance().sendMessage(EventType.PEER_CONNECTED, bundle);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        // A disconnect sends no data, so the PEER_DISCONNECTED broadcast happens on every call.
        ParamBundle bundle = MessageBroker.getInstance().obtainMessage();
        bundle.put(DataKey.PEER_ID.name(), peer.getId());
        MessageBroker.getInstance().sendMessage(EventType.PEER_DISCONNECTED, bundle);
    }

    @Override
    public void onCreate() {
        logger.setLogLevel(0);
        logger.debug("START");
        logger.debug("<Node Service onCreate> " + this.hashCode());
        // These lines show the static core as it stands before initCore runs, so a core reused
        // from an earlier instance shows up here as non-null.
        logger.debug("core      :" + wearCore);
        logger.debug("core init :" + (ViewUtils.isNonEmpty(wearCore) ? "" + wearCore.isInitialized() : "NULL"));
        logger.debug("END");
        super.onCreate();

        // Runs after super.onCreate so the service context is ready when the core is started.
        initCore();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only the NOTIFY_DISMISS action is inspected. Every intent, including a null one,
            // still goes to the superclass for the return value.
            if (DataKey.NOTIFY_DISMISS.getValue().equals(action)) {
                int notifyId = intent.getIntExtra(DataKey.NOTIFY_ID.getValue(), -1);
                DataKey.NOTIFY_BOTH.index();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        logger.setLogLevel(0);
        logger.debug("START");
        logger.debug("<Node Service onDestroy> " + this.hashCode());
        logger.debug("END");
        super.onDestroy();
    }
}
