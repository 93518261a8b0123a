/*
 * Connects the phone app's session, device, event and sensor managers to a paired watch through
 * the Google Play services Wearable Message and Data APIs. startService builds one shared instance
 * that registers with MessageBroker, and broker events lead to ensureInitialized and
 * initFoundation, which start a private looper thread, gather the manager singletons and connect a
 * GoogleApiClient on that thread. Watch messages arrive in messageListener and are dispatched by
 * DataKey path, while manager packets reach dataObserver; both answer through sendMessage with
 * JSON or plain text, and snapshot images travel as data items. The initialized and wearApp flags,
 * the node list and the retry queues are shared by all these callbacks, and shutdown clears them
 * together.
 */
package com.ralvovo.dragon.wear.state;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.NotificationReceiver;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.sorted.SnapshotCache;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.EventType;
import com.ralvovo.dragon.util.MessageBroker;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.dragon.wear.config.WearTimeouts;
import com.ralvovo.model.Device;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.OpuEventInfo;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.control.ApiClient;
import app.control.AppSession;
import app.control.CommandCallback;
import app.control.ResultListener;
import app.control.MessageSender;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.EventManager;
import app.control.SensorDataManager;
import app.control.ServerConnector;

import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the phone app and a connected Wear OS watch.
 *
 * <p>Listens for watch messages, forwards watch commands to the phone session, and pushes arm
 * status, automation devices, videogram events and notifications to the watch.</p>
 */
public class WearableCore implements Runnable, MessageBroker.ResultListener {

    /**
     * Set only by startService; getInstance returns null until the first startService call.
     */
    private static WearableCore instance = null;
    private final Context context;
    private MessageBroker messageBroker;
    /**
     * Main-looper handler; showNotification uses it to start Picasso image loads, which Picasso
     * requires to begin on the main thread.
     */
    private Handler mainHandler;
    /**
     * Holds each pending Picasso Target until its load succeeds or fails, because Picasso keeps
     * only a weak reference to targets and an unreferenced one could be collected before its
     * callback runs.
     */
    private final ArrayList<Target> imageTargets = new ArrayList<Target>();
    /**
     * workerHandler and handlerThread are created on the first startService call and belong to the
     * class, not to an instance.
     */
    private static Handler workerHandler;
    private static HandlerThread handlerThread;
    private static final String TAG = WearableCore.class.getSimpleName();
    private static BoxLogger log = BoxLogger.getInstance(TAG, 3);
    /**
     * Appended to the worker thread name and raised after each new instance, so the first thread
     * is named "ThreadWearableCore0".
     */
    private static int sessionCounter = 0;
    /**
     * Per-user snapshot and event store, built with the user name read from preferences during
     * construction; clearState empties it and the videogram builders serialize it with toString.
     */
    private final SnapshotCache eventStore;

    //services
    private OGApplication application;
    /**
     * homeController through deviceHub are service references filled from singletons by
     * initServices and set to null by releaseDevices, so every use after a shutdown depends on
     * initServices running again.
     */
    private AppSession homeController;
    private ApiClient videogramClient;
    private EventManager eventManager;
    private DeviceManager deviceManager;
    private MessageSender connectionHub;
    private ServerConnector deviceHub;
    private DeviceCommandSender deviceCommand;
    private SensorDataManager sensorController;

    //wearable
    private String helloNodeId;
    /**
     * Built once by connectTask and kept across shutdowns; disconnectWear only disconnects it, so
     * later connects reuse the same client and its callbacks.
     */
    private GoogleApiClient apiClient;
    /**
     * Written by nodeCallback from the connected-nodes query; isWearAvailable reports availability
     * purely from whether this list is empty, and setWearAvailable(false) clears it.
     */
    private List<Node> wearNodes = new ArrayList<Node>(1);
    /**
     * Starts as the FLAG_DEBUGGABLE bit of the application info; when true, sendMessage attaches
     * logResult to each send.
     */
    private boolean debuggable = true;

    /**
     * Volatile because startLooperThread assigns it on the new looper thread while connectWear
     * polls for it from the calling thread; null before that thread is running and again after
     * stopLooperThread.
     */
    private volatile Handler messageHandler;
    /**
     * Null until a HELLO or HELLOBACK is handled, which installs an empty list; updateSnapshot
     * sends an image only when this list exists and does not yet hold that file name, so each
     * image goes to the watch once per hello.
     */
    private ArrayList<String> snapshotFileNames;
    /**
     * "eventId-ipcamId" keys already seen in VIDEOGRAM_EVENT_MESSAGE requests from the watch.
     */
    private final ArrayList<String> eventKeys = new ArrayList<String>();
    /**
     * Pending "eventId-ipcamId" keys whose snapshot was not found locally; updateSnapshot adds
     * them under this list's monitor and snapshotRetryTask drains them one per run.
     */
    private final ArrayList<String> snapshotRetryKeys = new ArrayList<String>();
    /**
     * Event ids whose images the store does not fully hold; the videogram builders add them under
     * this list's monitor and eventRetryTask drains up to three per run.
     */
    private final ArrayList<String> eventRetryIds = new ArrayList<String>();

    /**
     * Time of the last GEM_KEEPALIVE; keepAliveTimeoutTask shuts down when it is older than
     * WearTimeouts.KEEP_ALIVE_TIMEOUT.
     */
    private long lastKeepAliveTime;
    /**
     * Stamped on each keep-alive round trip and read only for the log line in
     * onKeepAliveRoundTrip.
     */
    private long lastKeepAliveAckTime;
    /**
     * Last state reported to loginListener; pollStatusTask polls the device list only while this
     * is CONNECTED and otherwise asks for a watch login.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Farewell status that nodeOfflineTask uses for shutdown; a keep-alive round trip without a
     * usable watch sets it, and one with a watch sets it back to null so the delayed task does
     * nothing.
     */
    private DataKey pendingStatus;
    /**
     * Node whose id matches the source of the latest watch message, or null; used for logging
     * only.
     */
    private Node connectedNode;
    /**
     * snapshotBusy and eventBusy are true while the matching retry task is in the middle of
     * draining its queue, so code that enqueues work does not post a second run.
     */
    private boolean snapshotBusy = false;
    private boolean eventBusy = false;

    /**
     * The two request counters only feed log lines; the two retry times hold when a queue was last
     * fully drained and hold back the next drain until 2000 ms later.
     */
    private int snapshotRequestCount = 0;
    private long lastSnapshotRetryTime = 0;
    private int eventRequestCount = 0;
    private long lastEventRetryTime = 0;
    /**
     * Number of HELLOBACK resends done by helloTask, capped at 10 per series.
     */
    private int helloRetryCount = 0;
    /**
     * Cached lists returned by the getters below when their manager is unavailable; clearState
     * sets the three device lists to null.
     */
    private ArrayList<Device> opuDevices;
    private ArrayList<Device> videogramOpus;
    private ArrayList<Device> autoDevices;
    private ArrayList<OpuEventInfo> videogramList;

    private boolean wearAvailable = false;
    /**
     * False until a HELLO or HELLOBACK has been processed; while false the observer only logs,
     * helloTask keeps resending and a HELLOBACK triggers full setup rather than just a login.
     */
    private boolean wearApp = false;
    /**
     * Set from initServices' result in initFoundation and cleared by shutdown and resetState; most
     * senders and builders do nothing while it is false.
     */
    private boolean initialized = false;
    /**
     * Predicted moment, now plus the message request id in seconds, stored to drop repeated watch
     * messages; see the check in onMessageReceived.
     */
    private long keepAliveDeadline;
    /**
     * Stamped by shutdown; ensureInitialized refuses to initialize again within 2000 ms of it.
     */
    private long lastInitTime;
    /**
     * Counts pollStatusTask ticks; getIpdList is sent only while the incremented count is below
     * 10, so on ticks 1 to 9.
     */
    private int ackRetryCount = 0;
    /**
     * True once an IPDLIST packet has arrived; pollStatusTask then stops rescheduling and resets
     * ackRetryCount. CONNECT_STATUS, RENAME_DEVICE and the first HELLOBACK set it back to false
     * and restart polling.
     */
    private boolean paused = false;
    /**
     * Last value read by loadUserName; it keys the image cache and is sent with each image data
     * item.
     */
    private String userName = "";

    /**
     * These tasks are built once in the constructor and posted to messageHandler; stopLooperThread
     * during shutdown discards whatever is still queued, so a restart must post them again.
     */
    private Runnable nodeOfflineTask;
    private MessageApi.MessageListener messageListener;
    private DataApi.DataListener dataListener;
    private ResultCallback<DataApi.DeleteDataItemsResult> dataItemCallback;
    private ResultCallback<NodeApi.GetConnectedNodesResult> nodeCallback;
    private final CommandCallback loginListener;
    private final Observer dataObserver;
    private Runnable keepAliveTimeoutTask;
    private Runnable opuListTask;
    private Runnable pollStatusTask;
    private Runnable connectTask;
    private Runnable helloTask;
    private Runnable reconnectTask;
    private ResultListener connectionListener;
    private Runnable eventRetryTask;
    private Runnable snapshotRetryTask;

    /**
     * Only startService calls this, once. It reads the debuggable flag, registers with
     * MessageBroker and creates every callback, but starts no thread and no connection; those
     * begin when broker events call ensureInitialized or connectWear.
     */
    private WearableCore(Context context) {
        BoxLogger.setContext(context);
        this.context = context;

        context.getSharedPreferences(WearableCore.class.getSimpleName(), Context.MODE_PRIVATE);
        // A set FLAG_DEBUGGABLE bit gives a nonzero mask, so debuggable is true only for
        // debuggable builds.
        debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        mainHandler = new Handler(Looper.getMainLooper());

        if (messageBroker == null) {
            // Registered under the class's simple name so MessageBroker delivers its events to
            // onResult below.
            messageBroker = MessageBroker.getInstance();
            messageBroker.registerReceiver(WearableCore.class.getSimpleName(), this);
        }

        //instantiate eventStore
        eventStore = new SnapshotCache(context, loadUserName());

        // Runs on messageHandler. While the session is CONNECTED it reposts itself every 2000 ms
        // and requests the device list on ticks 1 to 9; an IPDLIST packet sets paused, so the next
        // tick resets the counter and the loop ends. While not connected it ensures the services
        // and, once the watch app is known, asks the session to log in for the watch, without
        // reposting.
        pollStatusTask = new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    if (connectionState == ConnectionState.CONNECTED) {
                        if (ViewUtils.isNonEmpty(deviceCommand)) {
                            ackRetryCount++;
                            if (ackRetryCount < 10) {
                                deviceCommand.getIpdList();
                            }
                        }
                        ViewUtils.postRunnableDelayed(messageHandler, pollStatusTask, 2000L);
                    } else {
                        if (!ViewUtils.isNonEmpty(homeController)) {
                            initServices();
                        }
                        if (wearApp) {
                            homeController.loginForWatch(context);
                        }
                    }
                } else {
                    ackRetryCount = 0;
                }
            }
        };

        // Runs on messageHandler so the client is built and connected on the looper thread. The
        // client is created and its wear listeners registered only while apiClient is still empty;
        // later runs only connect it if needed, refresh the user name and, when initialized with a
        // known watch app, log in again.
        connectTask = new Runnable() {
            @Override
            public void run() {
                log.setLogLevel(0);
                log.debug("getClient");
                if (!ViewUtils.isNonEmpty(apiClient)) {
                    log.setLogLevel(0);
                    log.debug("getClient");
                    //build client
                    apiClient = buildGoogleApiClient();
                    //register listeners
                    registerWearListeners();
                }
                if (!apiClient.isConnected()) {
                    log.setLogLevel(0);
                    log.debug("connectWear");
                    //connect client
                    apiClient.connect();
                }
                loadUserName();
                if (isInitialized()) {
                    if (!ViewUtils.isNonEmpty(homeController)) {
                        homeController = OGApplication.getInstance().getSessionManager();
                    }
                    if (wearApp) {
                        homeController.loginForWatch(context);
                    }
                }
            }
        };

        // Posted with a delay after watch traffic or a peer disconnect; it acts only if no
        // GEM_KEEPALIVE arrived within KEEP_ALIVE_TIMEOUT, then tells the session the watch is
        // gone and shuts down with the generic GEM_BYE, since the status passed is null.
        keepAliveTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastKeepAliveTime > WearTimeouts.KEEP_ALIVE_TIMEOUT) {
                    if (!ViewUtils.isNonEmpty(homeController)) {
                        initServices();
                    }
                    homeController.setWatch(false);
                    shutdown(null, "");
                }
            }
        };

        messageListener = new MessageApi.MessageListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onMessageReceived(final MessageEvent event) {
                // Each incoming message posts a timeout check twice KEEP_ALIVE_TIMEOUT ahead,
                // giving the watch that long to keep sending before the link is treated as lost.
                ViewUtils.postRunnableDelayed(messageHandler, keepAliveTimeoutTask, WearTimeouts.KEEP_ALIVE_TIMEOUT * 2);

                String payload = "";
                final int requestId = event.getRequestId();
                if (ViewUtils.isNonEmpty(event)) {
                    connectedNode = findNode(event.getSourceNodeId());
                }
                // Drops repeats: a message whose predicted deadline lies within 1000 ms of the
                // stored one is ignored. Example: request id 5 at 10000 ms gives 15000; the same
                // id again at 10400 ms gives 15400, only 400 ms off, so it returns here; id 7 at
                // that moment gives 17400 and passes.
                if (Math.abs(keepAliveDeadline - (System.currentTimeMillis() + requestId * 1000)) < 1000L) {
                    return;
                }
                keepAliveDeadline = System.currentTimeMillis() + requestId * 1000;
                // isWearAvailable first syncs the flag with the node list, then the flag is forced
                // to true because a message just arrived; the node list itself is left as it is.
                isWearAvailable();
                setWearAvailable(true);

                if (ViewUtils.isNonEmpty(event.getData())) {
                    // The payload bytes are decoded with the platform default charset, matching
                    // the getBytes call used for outgoing text.
                    payload = new String(event.getData());
                } else {
                    payload = "";
                }
                // The message path names the DataKey; a path with no matching key leaves key unset
                // and the whole switch is skipped.
                final DataKey key = DataKey.fromName(event.getPath());
                log.setLogLevel(0);
                log.debug("START");
                log.debug("<Node Message> " + hashCode());
                log.debug("Path         :" + key);
                log.debug("RequestIexced    :" + requestId);
                log.debug("Data     :" + payload);
                log.debug("SourceNodeId :" + (ViewUtils.isNonEmpty(connectedNode) ? connectedNode.getDisplayName() + " (" + event.getSourceNodeId() + ")" : event.getSourceNodeId()));
                log.debug("END");

                if (ViewUtils.isNonEmpty(key)) {
                    // Only the automation cases and AUTO_DEVICE_LIST break out of this switch, so
                    // only they reach sendAutoDeviceList below it; every other case returns.
                    switch (key) {
                        case AUTO_DEVICE_SWITCH:
                        case AUTO_DEVICE_SWITCH_IPCAM:
                        case AUTO_DEVICE_CURTAIN:
                        case AUTO_DEVICE_DIMMER:
                        case AUTO_DEVICE_DOOR_LOCK:
                        case AUTO_DEVICE_DOOR_OPENER:
                        case AUTO_DEVICE_UNKNOWN: {
                            try {
                                // A payload that is not valid JSON is logged and the automation
                                // list is still sent afterwards.
                                handleAutoDeviceCommand(new JSONObject(payload));
                            } catch (JSONException ex) {
                                log.logException(ex, "wearMessageListener");
                            }
                        }
                        break;
                        case GEM_HELLO: {
                            String languageTag = "";
                            // Builds the reply "languageTag#userName", e.g. "en-US#" followed by
                            // the stored user name. Newer builds take the language tag of the
                            // configuration locale; API 20 and lower join the default locale's
                            // language and country with a dash.
                            if (Build.VERSION.SDK_INT > 20) {
                                log.printBox("System Locale:" + Locale.getDefault().getLanguage() + " | " + Locale.getDefault().getCountry() + " | " + Locale.getDefault().getDisplayCountry() + " | " + Locale.getDefault().getDisplayLanguage() + " | " + Locale.getDefault().getDisplayName() + " | " + context.getResources().getConfiguration().locale.toLanguageTag());
                                languageTag = context.getResources().getConfiguration().locale.toLanguageTag();
                            } else {
                                log.printBox("System Locale:" + Locale.getDefault().getLanguage() + " | " + Locale.getDefault().getCountry() + " | " + Locale.getDefault().getDisplayCountry() + " | " + Locale.getDefault().getDisplayLanguage() + " | " + Locale.getDefault().getDisplayName());
                                languageTag = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
                            }
                            String UserName = loadUserName();
                            sendMessage(DataKey.GEM_HELLOBACK, getPeerNodeId(), languageTag + "#" + UserName);
                            helloNodeId = event.getSourceNodeId();
                            // Clearing wearApp makes the HELLOBACK handling below do the full
                            // setup even if a watch app had been known before.
                            wearApp = false;
                        }
                        // falls through: a HELLO is answered and then handled like a HELLOBACK
                        case GEM_HELLOBACK: {
                            // A first hello clears session data, gathers services, registers
                            // listeners, starts polling and stops helloTask; later ones only log
                            // in for the watch. Both paths then reset snapshotFileNames, mark the
                            // watch app as known and request fresh event lists.
                            log.printBox("isWearApp:" + wearApp + " isInit:" + isInitialized() + " ogaDeviceCommand:" + ViewUtils.isNonEmpty(deviceCommand));
                            if (!ViewUtils.isNonEmpty(homeController)) {
                                initServices();
                            }
                            if (!wearApp) {
                                clearState(event);
                                initServices();
                                registerListeners();
                                paused = false;
                                ViewUtils.postRunnable(messageHandler, pollStatusTask);
                                ViewUtils.removeCallbacks(messageHandler, helloTask);
                            } else {
                                homeController.loginForWatch(context);
                            }
                            // A new empty list means every snapshot is offered to the watch again
                            // after this hello.
                            snapshotFileNames = new ArrayList<String>();
                            wearApp = true;
                            getVideogramEventList();
                        }
                        return;
                        case GEM_KEEPALIVE: {
                            // Only a keep-alive updates lastKeepAliveTime, and it also
                            // re-initializes when needed, subject to the 2000 ms throttle in
                            // ensureInitialized.
                            lastKeepAliveTime = System.currentTimeMillis();
                            ensureInitialized();
                        }
                        return;
                        case GEM_BYE: {
                            if (ViewUtils.isNonEmpty(homeController)) {
                                homeController.setWatch(false);
                            }
                            // The session is told first, then shutdown sends GEM_BYEBACK as the
                            // farewell while the client is still connected.
                            shutdown(DataKey.GEM_BYEBACK, "");
                        }
                        return;
                        case ARM_STATUS: {
                            sendArmStatus();
                        }
                        return;
                        case ARM_BUTTON: {
                            sendArmButton();
                        }
                        return;
                        case ARM_BUTTON_ARMED: {
                            // The payload is the device address; findOpuById returns null for an
                            // unknown address and requestArm then does nothing. The first argument
                            // picks the call in applyArmMode: 0 from ARM_BUTTON_ARMED, 1 from
                            // ARM_BUTTON_STAY, 2 from ARM_BUTTON_DISARMED.
                            requestArm(0, findOpuById(getOpuList(), payload));
                        }
                        return;
                        case ARM_BUTTON_STAY: {
                            requestArm(1, findOpuById(getOpuList(), payload));
                        }
                        return;
                        case ARM_BUTTON_DISARMED: {
                            requestArm(2, findOpuById(getOpuList(), payload));
                        }
                        return;
                        case AUTO_STATUS: {
                            sendAutoStatus();
                        }
                        return;
                        case AUTO_DEVICE_LIST:
                            break;
                        case VIDEOGRAM_DEVICE_LIST: {
                            // The payload is a device id; an empty payload sends nothing.
                            if ("".equals(payload)) {
                                return;
                            }
                            sendVideogramDevices(payload);
                        }
                        return;
                        case VIDEOGRAM_EVENT_MESSAGE: {
                            // Payload layout is "eventId-ipcamId" with an optional "-time":
                            // "E1-C2-77" gives E1, C2 and time 77, "E1-C2" leaves time empty, and
                            // a payload without a dash is ignored. Ids containing a dash split
                            // into more parts, and with four or more parts time stays empty.
                            String[] arr = payload.split("-");
                            if (ViewUtils.isNonEmpty(arr) && arr.length > 1) {
                                String eventId = arr[0];
                                String ipcamId = arr[1];
                                String time = "";
                                if (arr.length == 3) {
                                    time = arr[2];
                                }
                                String uniqueEventId = eventId + "-" + ipcamId;
                                log.setLogLevel(0);
                                log.debug("VIDEOGRAM_EVENT_MESSAGE:eventId:" + eventId + "  ipcamId:" + ipcamId + "  eventTime:" + time + "  key:" + uniqueEventId);
                                //request snapshot
                                if (!eventKeys.contains(uniqueEventId)) {
                                    // Both branches ask updateSnapshot for the image; only the
                                    // first sighting of a key also records it in eventKeys.
                                    updateSnapshot(eventId, ipcamId);
                                    eventKeys.add(uniqueEventId);
                                    return;
                                }
                                updateSnapshot(eventId, ipcamId);
                            }
                        }
                        return;
                        case GEM_OPULIST: {
                            // The reply is sent by opuListTask on the looper thread, which retries
                            // until the device list is non-empty.
                            ViewUtils.postRunnable(messageHandler, opuListTask);
                        }
                        return;
                        case VIDEOGRAM_STATUS: {
                            sendVideogramStatus();
                        }
                        return;
                        default:
                            return;
                    }
                    sendAutoDeviceList();
                }
            }
        };

        // Data item changes from the watch are not handled; the listener is only added and removed
        // together with messageListener.
        dataListener = new DataApi.DataListener() {
            @Override
            public void onDataChanged(DataEventBuffer dataEventBuffer) {
            }
        };

        // Result of clearing old notification data items when the client connects; a failure is
        // only logged.
        dataItemCallback = new ResultCallback<DataApi.DeleteDataItemsResult>() {
            @Override
            public void onResult(DataApi.DeleteDataItemsResult result) {
                if (!result.getStatus().isSuccess()) {
                    log.setLogLevel(0);
                    log.debug("dismissWearableNotification(): failed to delete DataItem");
                }
            }
        };

        nodeCallback = new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                // The query result replaces the node list wholesale; a null list becomes an empty
                // one so later isEmpty and iteration calls stay valid.
                wearNodes = getConnectedNodesResult.getNodes();
                if (null == wearNodes) {
                    wearNodes = new ArrayList<Node>(1);
                }

                if (wearNodes.isEmpty()) {
                    // With no node, shutdown's farewell is not delivered: isWearAvailable is false
                    // for an empty list, so sendMessage returns early.
                    shutdown(DataKey.GEM_BYE_NODE_UNAVAILABLE, "");
                } else {
                    log.setLogLevel(0);
                    log.debug("START");
                    log.debug("<Node>");
                    // Errors while logging the nodes are swallowed so the availability update
                    // below still happens.
                    try {
                        for (Node node : Collections.synchronizedList(wearNodes)) {
                            log.debug("Node ID: " + node.getId() + " DisplayName:" + node.getDisplayName() + " node:" + node);
                        }
                    } catch (Exception ex) {

                    }
                    log.debug("END");
                    setWearAvailable(true);
                    // A present node is enough to start initialization here, still subject to the
                    // 2000 ms throttle.
                    if (!isInitialized()) {
                        ensureInitialized();
                    }
                }
            }
        };

        // Receives login state from the session; onEvent stores the state and relays it to the
        // watch, CONNECTING as GEM_BYE_LOGINING, CONNECTED as GEM_HELLO_LOGINED and DISCONNECTED
        // as GEM_BYE_DISCONNECTED, with the session message as text. Other states are only stored.
        loginListener = new CommandCallback() {
            @Override
            public void onStateChanged(boolean isVisible, boolean isLogin, String msg) {
                log.setLogLevel(0);
                log.debug("loginListener:" + msg + "  isVisible:" + isVisible + "  isLogin:" + isLogin);
            }

            @Override
            public void onEvent(String eventName, ConnectionState state, String msg) {
                connectionState = state;
                switch (state) {
                    case CONNECTING: {
                        sendMessage(DataKey.GEM_BYE_LOGINING, getPeerNodeId(), msg);
                    }
                    break;
                    case CONNECTED: {
                        sendMessage(DataKey.GEM_HELLO_LOGINED, getPeerNodeId(), msg);
                    }
                    break;
                    case DISCONNECTED: {
                        sendMessage(DataKey.GEM_BYE_DISCONNECTED, getPeerNodeId(), msg);
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        // Shared by the event, device and sensor managers; each notification object is cast to
        // Packet and dispatched by group name. Until the watch app is known it only logs, and any
        // exception is caught and the packet logged again.
        dataObserver = new Observer() {
            @Override
            public void update(Observable observable, Object obj) {
                try {
                    Packet packet = (Packet) obj;
                    String groupName = packet.getGroupName();
                    log.setLogLevel(0);
                    log.debug("START");
                    log.debug("<Observer>");
                    log.debug("FromStr    :" + packet.getFromString());
                    log.debug("From       :" + packet.getFrom());
                    log.debug("GroupName  :" + packet.getGroupName());
                    log.debug("ToStr      :" + packet.getToString());
                    log.debug("KeyValue   :" + packet.getKeyValues().getItems());
                    log.debug("loginStatus:" + connectionState);
                    log.debug("END");
                    if (!wearApp) {
                        log.printBox("isWearAvailable:" + isWearAvailable());
                    } else {
                        // Every arm related group, acknowledgements included, re-sends both the
                        // status summary and the per-device button flags.
                        if (groupName.equals("ARM_ON") || groupName.equals("ARM_OFF") || groupName.equals("ARMSTAY_ON") || groupName.equals("ARM_OFF_BY") || groupName.equals("ARM_ON_BY") || groupName.equals("ARMSTAY_ON_BY") || groupName.equals("SET_ARM_OFF") || groupName.equals("SET_ARM_ON") || groupName.equals("SET_ARM_ON_ACK_BY") || groupName.equals("SET_ARM_ON_ACK") || groupName.equals("SET_ARM_OFF_ACK") || groupName.equals("SET_ARMSTAY_ON_ACK_BY") || groupName.equals("SET_ARMSTAY_ON_ACK")) {
                            sendArmStatus();
                            sendArmButton();
                        } else if (groupName.equals("CONNECT_STATUS")) {
                            // A connection status change or a rename resumes polling so the device
                            // list is fetched again.
                            paused = false;
                            ViewUtils.postRunnable(messageHandler, pollStatusTask);
                        } else if (groupName.equals("RENAME_DEVICE")) {
                            paused = false;
                            ViewUtils.postRunnable(messageHandler, pollStatusTask);
                        } else if (groupName.equals("IPDLIST")) {
                            // The device list has arrived, so polling is paused and the watch
                            // receives the device list, arm status, arm buttons and automation
                            // status; event lists and sensor values are then requested on the
                            // phone side.
                            paused = true;
                            opuDevices = getOpuList();
                            sendOpuList();
                            sendArmStatus();
                            sendArmButton();
                            sendAutoStatus();
                            getVideogramEventList();
                            refreshAutomationSensorData();
                        } else if (groupName.equals("OPU_EVENT_LIST")) {
                            // The builder is called for its effect on eventStore and the event
                            // retry queue; its returned string is not sent here.
                            if (ViewUtils.isNonEmpty(eventManager)) {
                                getVideogramList();
                                sendVideogramStatus();
                                buildVideogramDevicesJson();
                            }
                        } else if (groupName.equals("SENSORDATAPARAM")) {
                            sendAutoDeviceList();
                        } else if (groupName.equals("SNAPSHOT_LIST")) {
                            String eventId = null;
                            String ipcamId = null;
                            String storageId = null;
                            ArrayList<Pair<String, String>> addListUid = new ArrayList<Pair<String, String>>();
                            for (int i = 0; i < packet.getKeyValues().getItems().size(); i++) {
                                if (packet.getKeyValues().getItems().get(i).getKey().equals("EVENT_ID")) {
                                    eventId = packet.getKeyValues().getItems().get(i).getValue();
                                } else if (packet.getKeyValues().getItems().get(i).getKey().equals("DUID")) {
                                    // the item after a DUID belongs to it
                                    ipcamId = packet.getKeyValues().getItems().get(i + 1).getValue();
                                    storageId = packet.getKeyValues().getItems().get(i).getValue();
                                    Pair<String, String> uidPair = new Pair<String, String>(storageId, ipcamId);
                                    if (!addListUid.contains(uidPair)) {
                                        addListUid.add(uidPair);
                                    }
                                }
                            }

                            if (ViewUtils.isNonEmpty(eventId)) {
                                eventStore.setEventSnapshots(eventId, addListUid);
                            }
                        } else if (groupName.equals("VIEW_SNAPSHOT_ACK")) {
                            String eventId = null;
                            String ipcamId = null;
                            String key = eventId + "-" + ipcamId;
                            if (eventKeys.contains(key)) {
                                eventKeys.remove(key);
                            }
                            // The last EVENT_ID and DUID values in the packet select the snapshot
                            // that updateSnapshot refreshes.
                            for (int i = 0; i < packet.getKeyValues().getItems().size(); i++) {
                                KeyValueItem item = packet.getKeyValues().getItems().get(i);
                                if (item.getKey().equals("EVENT_ID")) {
                                    eventId = item.getValue();
                                } else if (item.getKey().equals("DUID")) {
                                    ipcamId = item.getValue();
                                }
                                if (item.getKey().equals("STANDARD_DATETIME")) {
                                    item.getValue().substring(0, item.getValue().length() - 3);
                                }
                            }
                            updateSnapshot(eventId, ipcamId);
                        } else if (packet.getGroupName().equals("DEL_EVENT_ACK")) {

                        }
                    }
                } catch (Exception ex) {
                    log.logException(ex, "eventListener");
                    Packet packet = (Packet) obj;
                    log.setLogLevel(0);
                    log.debug("START");
                    log.debug("<Observer>");
                    log.debug("FromStr    :" + packet.getFromString());
                    log.debug("From       :" + packet.getFrom());
                    log.debug("GroupName  :" + packet.getGroupName());
                    log.debug("ToStr      :" + packet.getToString());
                    log.debug("KeyValue   :" + packet.getKeyValues().getItems());
                    log.debug("END");
                }
            }
        };

        // Posted KEEP_ALIVE_TIMEOUT after a keep-alive round trip without a usable watch; a later
        // round trip with a watch clears pendingStatus and removes this task, otherwise it shuts
        // down with that status.
        nodeOfflineTask = new Runnable() {
            @Override
            public void run() {
                if (ViewUtils.isNonEmpty(pendingStatus)) {
                    shutdown(pendingStatus, "");
                }
            }
        };

        connectionListener = new ResultListener() {
            @Override
            public void onKeepAliveRoundTrip(long keepAliveTime) {
                // The && binds tighter than ||, so this reads (initialized and no watch app yet)
                // or the node list checks fail; in that case a reconnect follows in 3000 ms and an
                // offline shutdown after KEEP_ALIVE_TIMEOUT unless a later round trip cancels it.
                if (isInitialized() && !wearApp || !ViewUtils.isNonEmpty(wearNodes) || !ViewUtils.isNonEmpty(wearNodes.size())) {
                    log.setLogLevel(0);
                    log.debug("onKeepAliveAck isInit:" + isInitialized() + " isWearApp:" + wearApp + " nodes:" + wearNodes + " interval:" + (System.currentTimeMillis() - lastKeepAliveAckTime));
                    pendingStatus = DataKey.GEM_BYE_WEAR_UNAVAILABLE;
                    ViewUtils.postRunnableDelayed(messageHandler, reconnectTask, 3000L);
                    ViewUtils.postRunnableDelayed(messageHandler, nodeOfflineTask, WearTimeouts.KEEP_ALIVE_TIMEOUT);
                } else {
                    pendingStatus = null;
                    ViewUtils.removeCallbacks(messageHandler, nodeOfflineTask);
                }
                lastKeepAliveAckTime = System.currentTimeMillis();
            }

            @Override
            public void onNamedPair(String callId, String duid) {
                log.printBox("C4miConnectionListener onAudioErr");
            }

            @Override
            public void onMediaLinkChanged(String id, int data) {
                log.printBox("C4miConnectionListener onConnectedExt");
            }

            @Override
            public void onLoggedIn() {
                log.printBox("C4miConnectionListener onConnected");
            }

            @Override
            public void onConnectionError(int reason) {
                log.printBox("C4miConnectionListener onDisconnected");
                // The connection error code is passed as the farewell text, e.g. reason 7 sends
                // "7" with GEM_BYE_DISCONNECTED.
                shutdown(DataKey.GEM_BYE_DISCONNECTED, Integer.toString(reason));
                ViewUtils.postRunnableDelayed(messageHandler, reconnectTask, 3000L);
            }

            @Override
            public void onMediaError(String callId, String duid) {
                log.printBox("C4miConnectionListener onVideoErr");
            }
        };

        // Resends HELLOBACK with "languageTag#userName" every 1000 ms until the watch app is known
        // or 10 sends were made; the run after the tenth send resets the counter, so a later post
        // starts a fresh series. The first HELLOBACK setup removes pending runs.
        helloTask = new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                if (helloRetryCount < 10 && !wearApp) {
                    String languageTag = "";
                    if (Build.VERSION.SDK_INT > 20) {
                        log.printBox("System Locale:" + Locale.getDefault().getLanguage() + " | " + Locale.getDefault().getCountry() + " | " + Locale.getDefault().getDisplayCountry() + " | " + Locale.getDefault().getDisplayLanguage() + " | " + Locale.getDefault().getDisplayName() + " | " + context.getResources().getConfiguration().locale.toLanguageTag());
                        languageTag = context.getResources().getConfiguration().locale.toLanguageTag();
                    } else {
                        log.printBox("System Locale:" + Locale.getDefault().getLanguage() + " | " + Locale.getDefault().getCountry() + " | " + Locale.getDefault().getDisplayCountry() + " | " + Locale.getDefault().getDisplayLanguage() + " | " + Locale.getDefault().getDisplayName());
                        languageTag = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
                    }
                    String UserName = loadUserName();
                    sendMessage(DataKey.GEM_HELLOBACK, getPeerNodeId(), languageTag + "#" + UserName);
                    ViewUtils.postRunnableDelayed(messageHandler, helloTask, 1000L);
                    helloRetryCount++;
                } else {
                    helloRetryCount = 0;
                }
            }
        };

        // Sends the device list when it is already cached; otherwise refreshes it and tries again
        // 3000 ms later, as long as the instance stays initialized.
        opuListTask = new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    if (ViewUtils.isNonEmpty(opuDevices)) {
                        sendOpuList();
                    } else {
                        opuDevices = getOpuList();
                        ViewUtils.postRunnableDelayed(messageHandler, opuListTask, 3000L);
                    }
                }
            }
        };

        new Runnable() {
            @Override
            public void run() {
                sendVideogramDeviceList();
            }
        };

        // Drains snapshotRetryKeys from the end, requesting one well-formed "eventId-ipcamId" key
        // per run and reposting itself 2000 ms later; keys that do not split into exactly two
        // parts are dropped without a request. Example with [a-b, bad, c-d]: run 1 requests c-d,
        // run 2 drops bad and requests a-b, run 3 finds the list empty, stamps
        // lastSnapshotRetryTime and clears snapshotBusy.
        snapshotRetryTask = new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    // A run starting within 2000 ms of the last complete drain does nothing but
                    // try again 2000 ms later.
                    if (System.currentTimeMillis() - lastSnapshotRetryTime > 2000L) {
                        synchronized (snapshotRetryKeys) {
                            for (int i = snapshotRetryKeys.size() - 1; i >= 0; i--) {
                                snapshotBusy = true;
                                String snapshotKey = snapshotRetryKeys.get(i);
                                String[] arr = snapshotKey.split("-");
                                ArrayList<String> requestedKeys = new ArrayList<String>();
                                if (arr.length == 2) {
                                    if (ViewUtils.isNonEmpty(videogramClient)) {
                                        // The reply to the request is not awaited here; the key is
                                        // removed as soon as the request is issued.
                                        videogramClient.requestSnapshot(arr[0], arr[1], 1, 1);
                                    }
                                    if (ViewUtils.isNonEmpty(snapshotRetryKeys.size())) {
                                        requestedKeys.add(snapshotRetryKeys.get(i));
                                        snapshotRetryKeys.remove(i);
                                    } else {
                                        return;
                                    }
                                } else {
                                    snapshotRetryKeys.remove(i);
                                    continue;
                                }
                                snapshotRequestCount++;
                                log.printBox("getSnapshot:" + snapshotRequestCount + " sendViewSnapshot:" + requestedKeys);
                                ViewUtils.postRunnableDelayed(messageHandler, snapshotRetryTask, 2000L);
                                return;
                            }
                            lastSnapshotRetryTime = System.currentTimeMillis();
                            log.printBox("getSnapshot:" + snapshotRequestCount);
                            snapshotBusy = false;
                        }
                    } else {
                        ViewUtils.postRunnableDelayed(messageHandler, snapshotRetryTask, 2000L);
                    }
                }
            }
        };

        // Drains eventRetryIds from the end, asking for the snapshot list of up to three events
        // per run and then reposting itself 2000 ms later; empty ids are dropped without counting.
        // Example with e1 to e5: run 1 handles e5, e4 and e3; run 2 handles e2 and e1, then stamps
        // lastEventRetryTime and clears eventBusy.
        eventRetryTask = new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    if (System.currentTimeMillis() - lastEventRetryTime > 2000L) {
                        synchronized (eventRetryIds) {
                            int sentCount = 0;
                            for (int i = eventRetryIds.size() - 1; i >= 0; i--) {
                                eventBusy = true;
                                String eventId = eventRetryIds.get(i);
                                if (ViewUtils.isNonEmpty(eventId)) {
                                    String ipcamId = eventStore.findDeviceForEvent(eventId);
                                    if (ViewUtils.isNonEmpty(videogramClient)) {
                                        videogramClient.requestSnapshotList(null, eventId);
                                    }
                                    if (!ViewUtils.isNonEmpty(eventRetryIds.size())) {
                                        return;
                                    }
                                    eventRetryIds.remove(i);
                                    // at most three requests per run, the rest follows later
                                    if (++sentCount > 2) {
                                        eventRequestCount++;
                                        log.printBox("getSnapshot:" + eventRequestCount);
                                        ViewUtils.postRunnableDelayed(messageHandler, eventRetryTask, 2000L);
                                        return;
                                    }
                                } else {
                                    eventRetryIds.remove(i);
                                }
                            }
                            lastEventRetryTime = System.currentTimeMillis();
                            log.printBox("getSnapshot:" + eventRequestCount);
                            eventBusy = false;
                        }
                    } else {
                        ViewUtils.postRunnableDelayed(messageHandler, eventRetryTask, 2000L);
                    }
                }
            }
        };

        // Posted after connection losses to re-enter initialization through the usual 2000 ms
        // throttle.
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                ensureInitialized();
            }
        };
    }

    /**
     * Initializes only when not initialized and more than 2000 ms have passed since the last
     * shutdown. Example: a shutdown at 10000 ms blocks a call at 11500 ms, while a call at 12100
     * ms runs initFoundation. lastInitTime starts at 0, so the first call is not held back.
     */
    public void ensureInitialized() {
        if (!isInitialized()) {
            //throttle initialization calls
            if (System.currentTimeMillis() - lastInitTime > 2000L) {
                log.printBox("init");
                initFoundation();
            }
        }
    }

    /**
     * Local "HH:mm:ss" time of the call, passed as the from argument of the notification senders.
     */
    private String formatTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * The teardown runs only when initialized: stopping the looper first discards tasks still
     * queued on it, then the farewell is sent and the client disconnected, and finally listeners
     * and service references are dropped. The state reset and the lastInitTime stamp happen in
     * every case, which also starts the 2000 ms block in ensureInitialized.
     */
    public void shutdown(DataKey status, String msg) {
        if (isInitialized()) {
            setInitialized(false);
            log.printBox("uninit:" + status);
            stopLooperThread();
            disconnectWear(false, status, msg);
            unregisterListeners();
            releaseDevices();
        }
        resetState(null);
        lastInitTime = System.currentTimeMillis();
    }

    /**
     * The farewell goes out before the listeners are removed and the client disconnected, since
     * sendMessage needs apiClient.isConnected() to be true. With a null status the generic GEM_BYE is sent.
     * With all set to true no message is sent.
     */
    private void disconnectWear(boolean all, DataKey status, String msg) {
        log.printBox("disconnectWear:" + isWearAvailable());
        if (ViewUtils.isNonEmpty(apiClient)) {
            if (!all) {
                if (ViewUtils.isNonEmpty(status)) {
                    sendMessage(status, getPeerNodeId(), msg);
                } else {
                    sendMessage(DataKey.GEM_BYE, getPeerNodeId(), "");
                }
            }
            // Listeners are removed whether or not the client is connected; the client object
            // itself is kept for reuse.
            Wearable.MessageApi.removeListener(apiClient, messageListener);
            Wearable.DataApi.removeListener(apiClient, dataListener);
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    /**
     * Clears session data and every connection flag. wearAvailable is set directly, so wearNodes
     * is kept and the next isWearAvailable call recomputes the flag from it.
     */
    private void resetState(MessageEvent e) {
        clearState(e);
        connectionState = ConnectionState.DISCONNECTED;
        helloRetryCount = 0;
        wearAvailable = false;
        wearApp = false;
        initialized = false;
    }

    /**
     * Clears the cached device lists, the event store, both retry queues with their counters and
     * busy flags, and unpauses polling; initialized, wearApp, snapshotFileNames and the node list
     * are left unchanged.
     */
    private void clearState(MessageEvent e) {
        autoDevices = null;
        opuDevices = null;
        videogramOpus = null;
        eventStore.clear();
        eventKeys.clear();
        snapshotRetryKeys.clear();
        eventRetryIds.clear();
        snapshotBusy = false;
        eventBusy = false;
        paused = false;
        snapshotRequestCount = 0;
        lastSnapshotRetryTime = 0;
        eventRequestCount = 0;
        lastEventRetryTime = 0;
        ackRetryCount = 0;
    }

    /**
     * Returns the known node whose id equals the given id ignoring case, or null. When no node is
     * known, it shuts down with GEM_BYE_WEAR_UNAVAILABLE, schedules reconnectTask 3000 ms later
     * and returns null; onMessageReceived calls it for each incoming message.
     */
    private Node findNode(String id) {
        if (isWearAvailable()) {
            for (Node node : wearNodes) {
                if (ViewUtils.isNonEmpty(id) && id.equalsIgnoreCase(node.getId())) {
                    log.setLogLevel(0);
                    log.debug("START");
                    log.debug("<Connected Node>");
                    log.debug("DisplayName  :" + node.getDisplayName());
                    log.debug("ID           :" + node.getId());
                    log.debug("isConnected  :" + apiClient.isConnected());
                    log.debug("END");
                    return node;
                }
            }
        } else {
            log.setLogLevel(0);
            log.debug("getNode isInit:" + isInitialized() + " isWearAvailable:" + wearAvailable);
            shutdown(DataKey.GEM_BYE_WEAR_UNAVAILABLE, "");
            ViewUtils.postRunnableDelayed(messageHandler, reconnectTask, 3000L);
            wearNodes.clear();
        }
        return null;
    }

    /**
     * Acts only when initialized and the device exists. Without a logged-in session it starts a
     * watch login and drops the command. For a device whose isEnabled is true it asks on the phone
     * for a code of at most 4 characters and applies the mode only when one was entered; otherwise
     * it applies the mode with a null code.
     */
    private void requestArm(final int status, final Device info) {
        if (isInitialized() && ViewUtils.isNonEmpty(info)) {
            if (!AppSession.isLoggedIn()) {
                homeController.loginForWatch(OGApplication.getInstance().getAppContext());
            } else {
                if (!info.isEnabled()) {
                    applyArmMode(status, info, null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage(context.getString(R.string.pass_code));
                    final EditText input = new EditText(context);
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    builder.setView(input);
                    builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String value = input.getText().toString();
                            if (!value.isEmpty()) {
                                applyArmMode(status, info, value);
                            }
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Maps the mode to a call on ApiClient.getInstance(): 0 sends setArmMode with "1", 1 sends
     * setArmMode with "2", 2 calls disarmDevice, and any other value does nothing. Exceptions from
     * these calls are logged, not thrown.
     */
    private void applyArmMode(final int status, final Device info, String ownCode) {
        if (isInitialized()) {
            try {
                switch (status) {
                    case 0: {
                        ApiClient.getInstance().setArmMode(info.getAddress(), "1", ownCode);
                    }
                    break;
                    case 1: {
                        ApiClient.getInstance().setArmMode(info.getAddress(), "2", ownCode);
                    }
                    break;
                    case 2: {
                        ApiClient.getInstance().disarmDevice(info.getAddress(), ownCode);
                    }
                    break;
                }
            } catch (Exception e) {
                log.logException(e, "setArmStatus");
            }
        }
    }

    private void sendArmStatus() {
        if (ViewUtils.isNonEmpty(deviceManager)) {
            // The list state is sent in its string form; without a device manager nothing is sent.
            String armStatus = "" + deviceManager.getOpuListState();
            Log.d(TAG, "sendArmStatus opu:" + armStatus);
            sendMessage(DataKey.ARM_STATUS, getPeerNodeId(), armStatus);
        } else {
            log.printBox("sendArmStatus ogaDeviceManager is null");
        }
    }

    private void sendArmButton() {
        // See buildArmButtonJson for the per-device flags carried by this message.
        JSONObject json = buildArmButtonJson();
        sendMessage(DataKey.ARM_BUTTON, getPeerNodeId(), json.toString());
    }

    /**
     * For each channel that is a SensorInfo reporting isDeviceOn, requests fresh sensor data by
     * device address and sensor id; other channels are skipped and any exception ends the scan
     * with a log entry.
     */
    private void refreshAutomationSensorData() {
        try {
            ArrayList<Device> devices = getAutoDeviceList();
            for (Device info : devices) {
                for (Object object : info.getChannels()) {
                    boolean sendRequest = false;
                    String sensorId = "";
                    if (object instanceof SensorInfo) {
                        SensorInfo sensorInfo = (SensorInfo) object;
                        sensorId = sensorInfo.getSensorId();
                        sensorInfo.isSwitch();
                        sendRequest = sensorInfo.isDeviceOn();
                    }
                    if (sendRequest) {
                        DeviceCommandSender.getInstance().getSensorDataCtrl(info.getAddress(), sensorId);
                    }
                }
            }
        } catch (Exception ex) {
            log.logException(ex, "getAutomationSensorData");
        }
    }

    private void sendAutoStatus() {
        // Sends the per-device summary built by buildOpuIdAutoJson.
        JSONObject json = buildOpuIdAutoJson();
        sendMessage(DataKey.AUTO_STATUS, getPeerNodeId(), json.toString());
    }

    private void sendAutoDeviceList() {
        // The refresh fills autoDevices before the JSON is built from it.
        getAutoDeviceList();
        JSONObject json = buildAutoDeviceJson();
        sendMessage(DataKey.AUTO_DEVICE_LIST, getPeerNodeId(), json.toString());
    }

    private void sendOpuList() {
        JSONObject json = buildOpuIdJson();
        sendMessage(DataKey.GEM_OPULIST, getPeerNodeId(), json.toString());
    }

    /**
     * Returns the source node of the last GEM_HELLO, or "" before any hello; sendMessage then
     * addresses the key name instead.
     */
    private String getPeerNodeId() {
        return (ViewUtils.isNonEmpty(helloNodeId) ? helloNodeId : "");
    }

    /**
     * Fills every missing service reference from its singleton and registers the listeners. The
     * bitwise & evaluates all nine checks; the result is true only when every reference is
     * non-empty, and initFoundation stores it as the initialized flag.
     */
    private boolean initServices() {
        if (!ViewUtils.isNonEmpty(application)) {
            application = OGApplication.getInstance();
        }
        if (!ViewUtils.isNonEmpty(homeController)) {
            homeController = OGApplication.getInstance().getSessionManager();
        }
        if (!ViewUtils.isNonEmpty(eventManager)) {
            eventManager = EventManager.getInstance();
        }
        if (!ViewUtils.isNonEmpty(deviceManager)) {
            deviceManager = DeviceManager.getInstance();
        }
        if (!ViewUtils.isNonEmpty(connectionHub)) {
            connectionHub = MessageSender.getInstance();
        }
        if (!ViewUtils.isNonEmpty(sensorController)) {
            sensorController = SensorDataManager.getInstance();
        }
        if (!ViewUtils.isNonEmpty(videogramClient)) {
            videogramClient = ApiClient.getInstance();
        }
        if (!ViewUtils.isNonEmpty(deviceCommand)) {
            deviceCommand = DeviceCommandSender.getInstance();
        }
        if (!ViewUtils.isNonEmpty(deviceHub)) {
            deviceHub = ServerConnector.getInstance();
        }
        registerListeners();
        return ViewUtils.isNonEmpty(application) & ViewUtils.isNonEmpty(homeController) & ViewUtils.isNonEmpty(eventManager) & ViewUtils.isNonEmpty(deviceManager) & ViewUtils.isNonEmpty(connectionHub) & ViewUtils.isNonEmpty(sensorController) & ViewUtils.isNonEmpty(videogramClient) & ViewUtils.isNonEmpty(deviceCommand) & ViewUtils.isNonEmpty(deviceHub);
    }

    /**
     * One dataObserver is shared by the event, device and sensor managers, and the connection
     * listener is keyed by the class's simple name; unregisterListeners undoes each step.
     */
    private void registerListeners() {
        if (ViewUtils.isNonEmpty(homeController)) {
            homeController.setListener(loginListener);
        }
        if (ViewUtils.isNonEmpty(eventManager)) {
            eventManager.addObserver(dataObserver);
        }
        if (ViewUtils.isNonEmpty(deviceManager)) {
            deviceManager.addObserver(dataObserver);
        }
        if (ViewUtils.isNonEmpty(sensorController)) {
            sensorController.addObserver(dataObserver);
        }
        if (ViewUtils.isNonEmpty(connectionHub)) {
            connectionHub.addListener(WearableCore.class.getSimpleName(), connectionListener);
        }
    }

    /**
     * Availability follows the node list: a non-empty list sets the flag and an empty one clears
     * it.
     */
    public boolean isWearAvailable() {
        if (!wearNodes.isEmpty()) {
            setWearAvailable(true);
        } else {
            setWearAvailable(false);
        }
        return wearAvailable;
    }

    /**
     * Passing false also clears wearNodes, so availability stays off until nodeCallback delivers
     * nodes again.
     */
    public void setWearAvailable(boolean wearAvailable) {
        if (!wearAvailable) {
            wearNodes.clear();
        }
        this.wearAvailable = wearAvailable;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The argument is stored as the initialized flag.
     */
    public void setInitialized(boolean resetService) {
        initialized = resetService;
    }

    /**
     * Listeners are removed before the references are dropped, since unregistering needs them;
     * afterwards initServices must run again before any service is used.
     */
    private void releaseDevices() {
        unregisterListeners();
        if (ViewUtils.isNonEmpty(application)) {
            application = null;
        }
        if (ViewUtils.isNonEmpty(homeController)) {
            homeController = null;
        }
        if (ViewUtils.isNonEmpty(eventManager)) {
            eventManager = null;
        }
        if (ViewUtils.isNonEmpty(deviceManager)) {
            deviceManager = null;
        }
        if (ViewUtils.isNonEmpty(connectionHub)) {
            connectionHub = null;
        }
        if (ViewUtils.isNonEmpty(sensorController)) {
            sensorController = null;
        }
        if (ViewUtils.isNonEmpty(videogramClient)) {
            videogramClient = null;
        }
        if (ViewUtils.isNonEmpty(deviceCommand)) {
            deviceCommand = null;
        }
        if (ViewUtils.isNonEmpty(deviceHub)) {
            deviceHub = null;
        }
    }

    private void unregisterListeners() {
        if (ViewUtils.isNonEmpty(homeController)) {
            homeController.setListener(null);
        }
        if (ViewUtils.isNonEmpty(eventManager)) {
            eventManager.deleteObserver(dataObserver);
        }
        if (ViewUtils.isNonEmpty(deviceManager)) {
            deviceManager.deleteObserver(dataObserver);
        }
        if (ViewUtils.isNonEmpty(sensorController)) {
            sensorController.deleteObserver(dataObserver);
        }
        if (ViewUtils.isNonEmpty(connectionHub)) {
            connectionHub.removeListener(WearableCore.class.getSimpleName());
        }
    }

    /**
     * Starts a connected-nodes query, answered by nodeCallback, and adds the message and data
     * listeners. connectTask calls it after building the client and onConnected calls it again.
     */
    private void registerWearListeners() {
        if (ViewUtils.isNonEmpty(apiClient)) {
            Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(nodeCallback);
            Wearable.MessageApi.addListener(apiClient, messageListener);
            Wearable.DataApi.addListener(apiClient, dataListener);
        }
    }

    /**
     * Starts a thread that prepares its own Looper and creates messageHandler on it. The handler
     * appears asynchronously, so code that posts to it must wait for it, as connectWear does.
     */
    private void startLooperThread() {
        if (!ViewUtils.isNonEmpty(messageHandler)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    messageHandler = new Handler();
                    Looper.loop();
                }
            }).start();
        }
    }

    private void stopLooperThread() {
        try {
            if (ViewUtils.isNonEmpty(messageHandler)) {
                // Quitting the looper discards tasks still queued on it, and the null handler lets
                // startLooperThread start a new thread next time.
                messageHandler.getLooper().quit();
                messageHandler.getLooper().getThread().interrupt();
                messageHandler = null;
            }
        } catch (Exception ex) {
            log.logException(ex, "wearMessageListener");
        }
    }

    /**
     * While no client exists, blocks the calling thread in 100 ms steps until messageHandler
     * exists and then posts connectTask; count records the polls, e.g. 4 after three sleeps. Once
     * a client exists it reconnects directly instead.
     */
    private void connectWear() {
        int count = 1;
        if (!ViewUtils.isNonEmpty(apiClient)) {
            // wait until the looper thread has created its handler
            while (!ViewUtils.isNonEmpty(messageHandler)) {
                try {
                    Thread.sleep(100);
                    count++;
                } catch (InterruptedException ex) {
                    log.logException(ex, "connectWear");
                }
            }
            log.setLogLevel(0);
            log.debug("connectWear count:" + count);
            ViewUtils.postRunnable(messageHandler, connectTask);
        } else {
            reconnectWear();
        }
    }

    /**
     * Disconnects first when connected, then connects again; apiClient must already exist.
     */
    private void reconnectWear() {
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        apiClient.connect();
    }

    /**
     * Maps each device address to four 0/1 flags: ARM_BUTTON_OFFLINE is 1 when hasSchedule is
     * false, ARM_BUTTON_ARMED follows isConnected, ARM_BUTTON_STAY follows isOffline, and
     * ARM_BUTTON_DISARMED is 1 only when neither is true. Example: hasSchedule true, isConnected
     * false, isOffline false gives 0, 0, 0, 1. An exception stops the loop and the partial object
     * is returned.
     */
    private JSONObject buildArmButtonJson() {
        JSONObject json = new JSONObject();
        try {
            ArrayList<Device> opuList = getOpuList();
            for (Device info : opuList) {
                JSONObject jsonIn = new JSONObject();
                if (!info.hasSchedule()) {
                    jsonIn.put(DataKey.ARM_BUTTON_OFFLINE.name(), 1);
                } else {
                    jsonIn.put(DataKey.ARM_BUTTON_OFFLINE.name(), 0);
                }
                if (info.isConnected()) {
                    jsonIn.put(DataKey.ARM_BUTTON_ARMED.name(), 1);
                } else {
                    jsonIn.put(DataKey.ARM_BUTTON_ARMED.name(), 0);
                }
                if (info.isOffline()) {
                    jsonIn.put(DataKey.ARM_BUTTON_STAY.name(), 1);
                } else {
                    jsonIn.put(DataKey.ARM_BUTTON_STAY.name(), 0);
                }
                if (!info.isConnected() && !info.isOffline()) {
                    jsonIn.put(DataKey.ARM_BUTTON_DISARMED.name(), 1);
                } else {
                    jsonIn.put(DataKey.ARM_BUTTON_DISARMED.name(), 0);
                }
                json.put(info.getAddress(), jsonIn);
            }
        } catch (Exception ex) {
            log.logException(ex, "getArmButton");
        }
        return json;
    }

    /**
     * Maps each device address to an object holding AUTO_BUTTON_OFFLINE, 1 when hasSchedule is
     * false, and one entry per sensor id. Channels that are not SensorInfo and sensors of type
     * "LockState" are skipped, and putOpt leaves out null values. A JSONException stops the whole
     * build and the partial result is returned.
     */
    private JSONObject buildAutoDeviceJson() {
        JSONObject jsonOut = new JSONObject();
        try {
            ArrayList<Device> autoDeviceList = getAutoDeviceList();
            for (Device info : autoDeviceList) {
                JSONObject jsonIn = new JSONObject();
                if (!info.hasSchedule()) {
                    jsonIn.put(DataKey.AUTO_BUTTON_OFFLINE.name(), 1);
                } else {
                    jsonIn.put(DataKey.AUTO_BUTTON_OFFLINE.name(), 0);
                }
                for (Object object : info.getChannels()) {
                    SensorInfo sensor = null;
                    if (object instanceof SensorInfo) {
                        sensor = (SensorInfo) object;
                    }

                    DataKey sensorType;
                    if (ViewUtils.isNonEmpty(sensor) && !"LockState".equals(sensor.getTypeName())) {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.putOpt(DataKey.GEM_OPU_ID.name(), info.getAddress());
                        jsonResult.putOpt(DataKey.AUTO_SENSOR_NAME.name(), sensor.getDisplayName());
                        jsonResult.putOpt(DataKey.AUTO_SENSOR_ID.name(), sensor.getSensorId());
                        jsonResult.putOpt(DataKey.AUTO_SENSOR_VALUE.name(), sensor.getValue());
                        jsonResult.putOpt(DataKey.AUTO_SENSOR_TYPENAME.name(), sensor.getTypeName());
                        jsonResult.putOpt(DataKey.AUTO_SENSOR_ONLINE.name(), sensor.isLineStateActive());
                        // The first matching test wins, so a sensor reporting both isSwitch and
                        // isDimmer is sent as AUTO_DEVICE_SWITCH; anything unmatched becomes
                        // AUTO_DEVICE_UNKNOWN.
                        if (sensor.isSwitch()) {
                            sensorType = DataKey.AUTO_DEVICE_SWITCH;
                        } else if (sensor.isDimmer()) {
                            sensorType = DataKey.AUTO_DEVICE_DIMMER;
                        } else if (sensor.isCurtain()) {
                            sensorType = DataKey.AUTO_DEVICE_CURTAIN;
                        } else if (sensor.isDoorLock()) {
                            sensorType = DataKey.AUTO_DEVICE_DOOR_LOCK;
                        } else if (sensor.isWifiGarageOpener()) {
                            sensorType = DataKey.AUTO_DEVICE_DOOR_OPENER;
                        } else {
                            sensorType = DataKey.AUTO_DEVICE_UNKNOWN;
                        }
                        jsonResult.putOpt(DataKey.AUTO_SENSOR_TYPE.name(), sensorType.name());
                        jsonIn.put(sensor.getSensorId(), jsonResult);
                    }
                }
                jsonOut.put(info.getAddress(), jsonIn);
            }
        } catch (JSONException ex) {
            log.logException(ex, "getAutoDevices");
        }
        return jsonOut;
    }

    /**
     * Maps each device address to its id, its getFirmware value as name, hasSchedule as the online
     * flag and whether its category is VIRTUAL; a JSONException skips only that device.
     */
    private JSONObject buildOpuIdAutoJson() {
        JSONObject jsonOut = new JSONObject();
        ArrayList<Device> opuList = getOpuList();
        for (Device info : opuList) {
            try {
                JSONObject json = new JSONObject();
                json.put(DataKey.GEM_OPU_ID.name(), info.getAddress());
                json.put(DataKey.GEM_OPU_NAME.name(), info.getFirmware());
                json.put(DataKey.GEM_OPU_ONLINE.name(), info.hasSchedule());
                json.put(DataKey.GEM_OPU_IS_VIRTUAL.name(), Device.Category.VIRTUAL == info.getCategory());
                jsonOut.put(info.getAddress(), json);
            } catch (JSONException ex) {
                log.logException(ex, "getOpuIdAutoList");
            }
        }
        return jsonOut;
    }

    /**
     * Same shape as buildOpuIdAutoJson; sent as the GEM_OPULIST reply.
     */
    private JSONObject buildOpuIdJson() {
        JSONObject json = new JSONObject();
        ArrayList<Device> opuList = getOpuList();
        for (Device info : opuList) {
            try {
                JSONObject jsonIn = new JSONObject();
                jsonIn.put(DataKey.GEM_OPU_ID.name(), info.getAddress());
                jsonIn.put(DataKey.GEM_OPU_NAME.name(), info.getFirmware());
                jsonIn.put(DataKey.GEM_OPU_ONLINE.name(), info.hasSchedule());
                jsonIn.put(DataKey.GEM_OPU_IS_VIRTUAL.name(), Device.Category.VIRTUAL == info.getCategory());
                json.put(info.getAddress(), jsonIn);
            } catch (JSONException ex) {
                log.logException(ex, "getOpuIdList");
            }
        }
        return json;
    }

    /**
     * Same shape again; sent as the VIDEOGRAM_STATUS reply.
     */
    private JSONObject buildOpuIdVideogramJson() {
        JSONObject json = new JSONObject();
        ArrayList<Device> opuList = getOpuList();
        for (Device info : opuList) {
            try {
                JSONObject jsonIn = new JSONObject();
                jsonIn.put(DataKey.GEM_OPU_ID.name(), info.getAddress());
                jsonIn.put(DataKey.GEM_OPU_NAME.name(), info.getFirmware());
                jsonIn.put(DataKey.GEM_OPU_ONLINE.name(), info.hasSchedule());
                jsonIn.put(DataKey.GEM_OPU_IS_VIRTUAL.name(), Device.Category.VIRTUAL == info.getCategory());
                json.put(info.getAddress(), jsonIn);
            } catch (JSONException ex) {
                log.logException(ex, "getOpuIdVideogramList");
            }
        }
        return json;
    }

    /**
     * Refreshes the cached device list from deviceManager when it is available, otherwise keeps
     * the last list; a list that ViewUtils.isNonEmpty rejects is replaced by a new empty one so
     * callers can iterate it.
     */
    private ArrayList<Device> getOpuList() {
        if (ViewUtils.isNonEmpty(deviceManager)) {
            opuDevices = deviceManager.getFilteredOpus();
        }
        if (!ViewUtils.isNonEmpty(opuDevices)) {
            opuDevices = new ArrayList<Device>();
        }
        return opuDevices;
    }

    private ArrayList<Device> getAutoDeviceList() {
        if (ViewUtils.isNonEmpty(sensorController)) {
            autoDevices = deviceManager.getFilteredOpus();
        }
        if (!ViewUtils.isNonEmpty(autoDevices)) {
            autoDevices = new ArrayList<Device>();
        }
        return autoDevices;
    }

    /**
     * Same pattern for the event groups held by eventManager.
     */
    private ArrayList<OpuEventInfo> getVideogramList() {
        if (ViewUtils.isNonEmpty(eventManager)) {
            videogramList = eventManager.getEventGroups();
        }
        if (!ViewUtils.isNonEmpty(videogramList)) {
            videogramList = new ArrayList<OpuEventInfo>();
        }
        return videogramList;
    }

    private ArrayList<Device> getVideogramOpuList() {
        if (ViewUtils.isNonEmpty(eventManager)) {
            videogramOpus = deviceManager.getFilteredOpus();
        }
        if (!ViewUtils.isNonEmpty(videogramOpus)) {
            videogramOpus = new ArrayList<Device>();
        }
        return videogramOpus;
    }

    /**
     * Issues one event-list request per non-null device, with fixed arguments and the device
     * address; nothing here waits for the replies.
     */
    private void getVideogramEventList() {
        log.setLogLevel(0);
        log.debug("getVideogramEventList:" + getOpuList() + " isInit():" + isInitialized());
        for (Device info : getOpuList()) {
            if (info != null) {
                log.setLogLevel(0);
                log.debug("getVideogramEventList:" + info.getFirmware());
                if (ViewUtils.isNonEmpty(videogramClient)) {
                    videogramClient.requestEventList(30, 1, info.getAddress(), "-1");
                }
            }
        }
    }

    /**
     * Syncs eventStore with the current device ids and, per event group, with that group's event
     * ids, marks the group offline when its device is unknown or has no schedule, and writes each
     * event's fields. Events whose images are incomplete are queued for eventRetryTask, which is
     * posted unless already draining. Returns eventStore.toString() even when not initialized.
     */
    private String buildVideogramDevicesJson() {
        if (isInitialized()) {
            try {
                eventStore.syncOpu(toIdList(getVideogramOpuList()));

                log.setLogLevel(0);
                log.debug("getVideogramDevices opuList:" + toIdList(getVideogramOpuList()));
                int requestCount = 0;
                ArrayList<OpuEventInfo> videogramList = eventManager.getEventGroups();
                for (OpuEventInfo video : videogramList) {
                    String opuId = video.getOpuId();
                    eventStore.syncEvent(opuId, toIdList(video.getEvents()));
                    log.setLogLevel(0);
                    log.debug("getVideogramDevices eventList:" + toIdList(video.getEvents()));
                    log.setLogLevel(0);
                    log.debug("getVideogramDevices opuInfo id:" + opuId + "\n" + findOpuById(getOpuList(), opuId));
                    Device opuInfo = findOpuById(getOpuList(), opuId);
                    if (opuInfo == null || !opuInfo.hasSchedule()) {
                        eventStore.setOpu(opuId, DataKey.VIDEOGRAM_BUTTON_OFFLINE, true);
                    } else {
                        eventStore.setOpu(opuId, DataKey.VIDEOGRAM_BUTTON_OFFLINE, false);
                    }
                    for (OpuDevice device : video.getEvents()) {
                        String eventId = device.getUid();
                        if (ViewUtils.isNonEmpty(device)) {
                            if (!eventStore.hasAllImages(opuId, eventId)) {
                                requestCount++;
                                synchronized (eventRetryIds) {
                                    if (!eventRetryIds.contains(eventId)) {
                                        eventRetryIds.add(eventId);
                                    }
                                }
                                if (!eventBusy) {
                                    ViewUtils.postRunnable(messageHandler, eventRetryTask);
                                }
                            }

                            eventStore.setEvent(opuId, eventId, DataKey.GEM_OPU_ID, video.getOpuId());
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_ID, device.getUid());
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_TIME, device.getAddress());
                            // Alert labels are resource strings joined with commas, so labels "A"
                            // and "B" give "A,B" and an empty label list stores "".
                            ArrayList<Integer> stringResIds = DragonUiHelper.getAlertTypeLabels(device.getSerial());
                            StringBuilder builder = new StringBuilder();
                            for (Integer resId : stringResIds) {
                                if (builder.length() > 0) {
                                    builder.append(",");
                                }
                                builder.append(context.getResources().getString(resId));
                            }
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_VALUENAME, builder.toString());
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_SENSOR, device.getDescription());
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_STATUS, device.getRoom());
                            // The dismiss flag is true only when getLocation is exactly "1".
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_STATUS_DISMISS, (ViewUtils.isNonEmpty(device.getLocation()) && device.getLocation().equals("1")));
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_DISPLAY, device.getLabel());
                            eventStore.setEvent(opuId, eventId, DataKey.VIDEOGRAM_EVENT_MESSAGE, device.getName());
                        }
                    }
                }
                log.setLogLevel(0);
                log.debug("request times:" + requestCount);
            } catch (Exception ex) {
                log.logException(ex, "getVideogramDevices");
            }
        }
        return eventStore.toString();
    }

    private boolean isReady() {
        return true;
    }

    /**
     * Returns the first device whose address equals the given one, or null when none matches.
     */
    private Device findOpuById(ArrayList<Device> opuList, String address) {
        Device result = null;
        for (Device info : opuList) {
            if (info.getAddress().equals(address)) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Reads type, device id, sensor id and value from the watch JSON, with "" for missing keys.
     * Switches and door locks toggle: a current value "0" sends "255", anything else sends "0". A
     * dimmer passes the value through, an ipcam switch sends "GPIO" with "255" and a door opener
     * "TOGGLE" with "1"; curtains and unknown types send nothing.
     */
    private void handleAutoDeviceCommand(JSONObject json) {
        if (isInitialized() && ViewUtils.isNonEmpty(json)) {
            DataKey sensorType = DataKey.fromName(json.optString(DataKey.AUTO_SENSOR_TYPE.name()));
            String opuId = json.optString(DataKey.GEM_OPU_ID.name());
            String sensorId = json.optString(DataKey.AUTO_SENSOR_ID.name());
            String value = json.optString(DataKey.AUTO_SENSOR_VALUE.name());
            switch (sensorType) {
                case AUTO_DEVICE_SWITCH:
                    if (ViewUtils.isNonEmpty(sensorController)) {
                        sensorController.sendControl(opuId, sensorId, "SWITCH", value.equals("0") ? "255" : "0");
                    }
                    break;
                case AUTO_DEVICE_SWITCH_IPCAM:
                    if (ViewUtils.isNonEmpty(sensorController)) {
                        sensorController.sendControl(opuId, sensorId, "GPIO", "255");
                    }
                    break;
                case AUTO_DEVICE_DIMMER:
                    if (ViewUtils.isNonEmpty(sensorController)) {
                        sensorController.sendControl(opuId, sensorId, "SWITCH", value);
                    }
                    break;
                case AUTO_DEVICE_DOOR_LOCK:
                    if (ViewUtils.isNonEmpty(sensorController)) {
                        sensorController.sendControl(opuId, sensorId, "LOCK", value.equals("0") ? "255" : "0");
                    }
                    break;
                case AUTO_DEVICE_DOOR_OPENER:
                    if (ViewUtils.isNonEmpty(sensorController)) {
                        sensorController.sendControl(opuId, sensorId, "TOGGLE", "1");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves the event time, then looks for the image first in eventStore and then in
     * eventManager's JPEG, which is copied and saved; when neither has it the key is queued for
     * snapshotRetryTask. A found image goes to the watch only if snapshotFileNames exists and does
     * not hold the file name yet.
     */
    private void updateSnapshot(String eventId, String ipcamId) {
        if (isInitialized()) {
            log.setLogLevel(0);
            log.debug("updateSnapshot:" + eventId + "  ipcamId:" + ipcamId);
            OpuDevice device = new OpuDevice();
            device.setUid(eventId);
            String time = "";
            if (ViewUtils.isNonEmpty(eventManager)) {
                for (OpuEventInfo videoEvent : eventManager.getEventGroups()) {
                    ArrayList<OpuDevice> list = videoEvent.getEvents();
                    // The lookup uses indexOf with a probe OpuDevice that carries only the event
                    // uid.
                    int index = list.indexOf(device);
                    if (index >= 0) {
                        OpuDevice opuDevice = list.get(index);
                        time = String.valueOf(com.ralvovo.utils.DateUtils.parseDateTime(opuDevice.getAddress()));
                        // drop the milliseconds
                        time = time.substring(0, time.length() - 3);
                        break;
                    }
                }
            }
            // Example: eventId E1, ipcamId C2 and time 12345 give key "E1-C2-12345" and file
            // "E1-C2-12345.jpeg"; when no group holds the event, time stays "" and the key ends
            // with a dash.
            String key = eventId + "-" + ipcamId + "-" + time;
            byte[] bytes = eventStore.getOrLoadImage(userName, eventId, ipcamId, time);
            boolean isJpeg = ViewUtils.isNonEmpty(bytes) && ViewUtils.isNonEmpty(bytes.length);
            if (!isJpeg) {
                byte[] jpeg = ViewUtils.isNonEmpty(eventManager) ? eventManager.getJpeg(eventId, ipcamId) : null;
                if (null != jpeg && 0 < jpeg.length) {
                    // The saved and sent bytes are a clone, separate from the array eventManager
                    // returned, and the save runs under the eventStore monitor.
                    byte[] jpegClone = jpeg.clone();

                    synchronized (eventStore) {
                        if (eventStore.saveImage(userName, eventId, ipcamId, time, jpegClone)) {
                            bytes = jpegClone;
                            isJpeg = true;
                        }
                    }
                } else {
                    //get snapshot
                    log.setLogLevel(0);
                    log.debug("updateSnapshot not found in ogaEventManager.getSnapshotJpeg");
                    String retryKey = eventId + "-" + ipcamId;
                    synchronized (snapshotRetryKeys) {
                        if (!snapshotRetryKeys.contains(retryKey)) {
                            snapshotRetryKeys.add(retryKey);
                        }
                    }
                    if (!snapshotBusy) {
                        ViewUtils.postRunnable(messageHandler, snapshotRetryTask);
                    }
                }
            }
            String fileName = key + ".jpeg";
            log.setLogLevel(0);
            log.debug("isJpeg:" + isJpeg + " fileName:" + fileName);
            // Only logged; the send decision below checks the list directly.
            Boolean watchSnapshotList = ViewUtils.isNonEmpty(snapshotFileNames) ? Boolean.valueOf(snapshotFileNames.contains(fileName)) : null;
            log.setLogLevel(0);
            log.debug("watchSnapshotList:" + watchSnapshotList + " list:" + snapshotFileNames);
            if (isJpeg && null != snapshotFileNames && !snapshotFileNames.contains(fileName)) {
                snapshotFileNames.add(fileName);
                sendVideogramEventData(DataKey.VIDEOGRAM_EVENT_MESSAGE, eventId, ipcamId, time, bytes);
            }
        }
    }

    /**
     * Reads "uname" from the default shared preferences, which may be null, and keeps it in
     * userName for the image cache and outgoing data items.
     */
    private String loadUserName() {
        userName = PreferenceManager.getDefaultSharedPreferences(OGApplication.getInstance().getAppContext()).getString("uname", null);
        return userName;
    }

    /**
     * Builds "name(id), " for each node, keeping the trailing separator; returns "" when no node
     * is known. Used for log lines only.
     */
    private String describeNodes() {
        String ids = "";
        if (!wearNodes.isEmpty()) {
            for (Node node : wearNodes) {
                ids += node.getDisplayName() + "(" + node.getId() + "), ";
            }
        }
        return ids;
    }

    /**
     * Lollipop and later get the _l variant of the status bar icon.
     */
    private int notificationIcon() {
        boolean isLollipopOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (isLollipopOrGreater) {
            return R.drawable.ic_stat_notify_msg_l;
        }
        return R.drawable.ic_stat_notify_msg;
    }

    /**
     * While logged in with the origin visible, a bundle without IDENTIFIER or with one of the six
     * listed identifiers posts nothing. Otherwise the alert count is raised and shown as content
     * info, and a tap opens a URL for OPEN_WEB, a blank intent when the app is already running, or
     * the main activity. With an IMAGE location the notification waits for the Picasso load;
     * otherwise it posts at once in big text style.
     */
    private void showNotification(final String from, final int what, final boolean isPersistent, Bundle data) {
        final Bundle resultData = data;

        String barInfo = DragonUiHelper.bundleToString(resultData);
        Log.i(TAG, "StatusBar:" + barInfo);

        final String message = DragonUiHelper.getNotificationText(context, resultData);
        boolean notificationOpen = DragonUiHelper.isDragonRunning();

        if (AppSession.isLoggedIn() && AppSession.isOriginVisible()) {
            String identifier = resultData.getString("IDENTIFIER");
            if (identifier == null) {
                return;
            }

            boolean suppressed = identifier.equalsIgnoreCase("EVENT_NOTICE")
                    || identifier.equalsIgnoreCase("BREAK_NOTICE")
                    || identifier.equalsIgnoreCase("PUSH_NOTICE")
                    || identifier.equalsIgnoreCase("TO_TAKE_PILL")
                    || identifier.equalsIgnoreCase("PILL_TAKEN")
                    || identifier.equalsIgnoreCase("PILLBOX_SCHEDULE_UPDATE");
            if (suppressed) {
                return;
            }
        }
        EventManager.getInstance().incrementAlertCount();
        int alertCount = EventManager.getInstance().getAlertCount();

        final String title = resultData.getString("TITLE", context.getString(R.string.app_name));
        Intent intent = new Intent(context, OGFamilyAppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if ("OPEN_WEB".equalsIgnoreCase(resultData.getString("IDENTIFIER"))) {
            String url = resultData.getString("URL");
            if (!TextUtils.isEmpty(url)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } else if (notificationOpen) {
            intent = new Intent();
            Log.i(TAG, "Dragon Running, intent not specify activity");
        }
        String opuId = resultData.getString("OPU_UID");
        if (opuId != null) {
            intent.putExtra("OPU_UID", opuId);
        }

        log.setLogLevel(0);
        log.debug("buildPhoneOnlyNotification resultData:" + resultData);

        intent.putExtras(resultData);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by this notification's bundle.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigTextStyle builder = new NotificationCompat.BigTextStyle();
        builder.bigText(message);
        builder.setBigContentTitle(title);

        final NotificationCompat.Builder notificationBuilder;
        // When applyEventSummary returns true, Ignore and View actions are added below and the
        // Ignore action is also added to the wearable extender.
        boolean imageNotification = DragonUiHelper.applyEventSummary(context, builder, resultData.getString("IDENTIFIER"));
        // Android O and later need a channel id; this uses "DefaultChannel".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, "DefaultChannel");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder.setSmallIcon(notificationIcon());
        notificationBuilder.setColor(context.getResources().getColor(R.color.home_title_color));
        notificationBuilder.setContentTitle(title);

        notificationBuilder.setContentText(message);
        notificationBuilder.setContentInfo((CharSequence) String.valueOf(alertCount));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setContentIntent(pendingIntent);
        if (imageNotification) {

            Intent dismissIntent = new Intent(context, NotificationReceiver.class);
            dismissIntent.putExtras(resultData);
            dismissIntent.putExtra(DragonUiHelper.dismissAction, true);
            final PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action dismiss = new NotificationCompat.Action.Builder(R.drawable.close, context.getString(R.string.ignore), dismissPendingIntent).build();
            NotificationCompat.Action viewDetails = new NotificationCompat.Action.Builder(R.drawable.event_normal, context.getString(R.string.view), pendingIntent).build();

            notificationBuilder.addAction(dismiss);
            notificationBuilder.addAction(viewDetails);
            final NotificationCompat.WearableExtender wearableStyle = new NotificationCompat.WearableExtender();
            wearableStyle.addAction(dismiss);
            notificationBuilder.extend(wearableStyle);
        }

        final String imageLocation = resultData.getString("IMAGE", "");
        if (!TextUtils.isEmpty(imageLocation)) {
            final NotificationCompat.BigTextStyle fallbackStyle = builder;
            // Both result callbacks remove the target from imageTargets, play the bundle's sound
            // and post; a successful load switches to a big picture style, a failure keeps the big
            // text style.
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    util.log.Logger.log("onBitmapLoaded");
                    imageTargets.remove(this);
                    NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                    bigStyle.setBigContentTitle(title);

                    bigStyle.setSummaryText(message);
                    bigStyle.bigPicture(bitmap);
                    DragonUiHelper.playSoundFromBundle(context, resultData);
                    notificationBuilder.setStyle(bigStyle);
                    postNotification(notificationBuilder);
                }

                @Override
                public void onBitmapFailed(Exception errorDrawable, Drawable placeHolderDrawable) {
                    util.log.Logger.log("onBitmapFailed");
                    imageTargets.remove(this);
                    DragonUiHelper.playSoundFromBundle(context, resultData);
                    notificationBuilder.setStyle(fallbackStyle);
                    postNotification(notificationBuilder);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    util.log.Logger.log("onPrepareLoad");
                }
            };
            // The target is added to imageTargets and the load started on the main thread, in that
            // order, so the target is held before any callback can run.
            mainHandler.post(() -> {
                imageTargets.add(target);
                Picasso.get()
                        .load(imageLocation)
                        .into(target);
            });
        } else {
            DragonUiHelper.playSoundFromBundle(context, resultData);
            notificationBuilder.setStyle(builder);
            postNotification(notificationBuilder);
        }
    }

    /**
     * Cancels every notification of the app before posting with id 1, so only the newest one is
     * shown; errors are printed and swallowed.
     */
    private void postNotification(final NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancelAll();
            notificationManager.notify(1, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the text into resultData under NOTIFY_CONTENT, so the caller's bundle is changed.
     * When apiClient.isConnected() is false a connection is started, but the put is still issued. Nothing
     * happens without a client.
     */
    private void sendWatchNotification(final String from, final String path, final Bundle resultData) {
        if (ViewUtils.isNonEmpty(apiClient)) {
            if (!apiClient.isConnected()) {
                connectWear();
                log.setLogLevel(0);
                log.debug("buildWatchOnlyNotification connect");
            }

            String message = DragonUiHelper.getNotificationText(context, resultData);
            resultData.putString(DataKey.NOTIFY_CONTENT.getValue(), message);

            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path);
            DataMap config = putDataMapRequest.getDataMap();
            // The whole bundle, NOTIFY_CONTENT included, is converted by bundleToDataMap and
            // stored as a nested DataMap under NOTIFY_BUNDLE at the caller's path.
            config.putDataMap(DataKey.NOTIFY_BUNDLE.getValue(), bundleToDataMap(resultData));
            final PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(final DataApi.DataItemResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.e(TAG, "buildWatchOnlyNotification(): Failed to set the data, status: " + result.getStatus().getStatusCode());
                    }
                }
            });
        }
    }

    /**
     * Puts the notification data item under NOTIFY_BOTH_PATH when a client exists, then shows the
     * phone notification whether or not it does.
     */
    private void sendBothNotification(final String from, final Bundle resultData) {
        if (ViewUtils.isNonEmpty(apiClient)) {
            if (!apiClient.isConnected()) {
                connectWear();
                log.setLogLevel(0);
                log.debug("buildWatchOnlyNotification connect");
            }
            sendWatchNotification(from, DataKey.NOTIFY_BOTH_PATH.getValue(), resultData);
        }
        showNotification(from, DataKey.NOTIFY_BOTH.index(), true, resultData);
    }

    /**
     * Sends the full videogram store built for every device.
     */
    private void sendVideogramDeviceList() {
        getVideogramOpuList();
        sendMessage(DataKey.VIDEOGRAM_DEVICE_LIST, getPeerNodeId(), buildVideogramDevicesJson());
    }

    /**
     * Sends the store after refreshing only the group of the given device id.
     */
    private void sendVideogramDevices(String opuId) {
        getVideogramOpuList();
        sendMessage(DataKey.VIDEOGRAM_DEVICE_LIST, getPeerNodeId(), buildVideogramDevicesJsonFor(opuId));
    }

    private void sendVideogramStatus() {
        JSONObject json = buildOpuIdVideogramJson();
        sendMessage(DataKey.VIDEOGRAM_STATUS, getPeerNodeId(), json.toString());
    }

    /**
     * Like buildVideogramDevicesJson but updates only the event group whose id equals opuId; a
     * null id returns "" without touching the store. The whole store is still serialized and
     * returned.
     */
    private String buildVideogramDevicesJsonFor(String opuId) {
        if (opuId == null) {
            return "";
        }
        if (isInitialized()) {

            try {
                eventStore.syncOpu(toIdList(getVideogramOpuList()));

                log.setLogLevel(0);
                log.debug("getVideogramDevices opuList:" + toIdList(getVideogramOpuList()));
                int requestCount = 0;
                ArrayList<OpuEventInfo> videogramList = eventManager.getEventGroups();
                for (OpuEventInfo video : videogramList) {  //ipcams
                    String groupOpuId = video.getOpuId();
                    if (!opuId.equals(groupOpuId)) {
                        continue;
                    }

                    eventStore.syncEvent(groupOpuId, toIdList(video.getEvents()));

                    Device opuInfo = findOpuById(getOpuList(), groupOpuId);
                    if (opuInfo == null || !opuInfo.hasSchedule()) {
                        eventStore.setOpu(groupOpuId, DataKey.VIDEOGRAM_BUTTON_OFFLINE, true);
                    } else {
                        eventStore.setOpu(groupOpuId, DataKey.VIDEOGRAM_BUTTON_OFFLINE, false);
                    }

                    for (OpuDevice device : video.getEvents()) {  //events
                        String eventId = device.getUid();
                        if (ViewUtils.isNonEmpty(device)) {
                            if (!eventStore.hasAllImages(groupOpuId, eventId)) {
                                requestCount++;
                                synchronized (eventRetryIds) {
                                    if (!eventRetryIds.contains(eventId)) {
                                        eventRetryIds.add(eventId);
                                    }
                                }
                                if (!eventBusy) {
                                    ViewUtils.postRunnable(messageHandler, eventRetryTask);
                                }
                            }

                            eventStore.setEvent(groupOpuId, eventId, DataKey.GEM_OPU_ID, video.getOpuId());
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_ID, device.getUid());
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_TIME, device.getAddress());
                            ArrayList<Integer> stringResIds = DragonUiHelper.getAlertTypeLabels(device.getSerial());
                            StringBuilder builder = new StringBuilder();
                            for (Integer resId : stringResIds) {
                                if (builder.length() > 0) {
                                    builder.append(",");
                                }
                                builder.append(context.getResources().getString(resId));
                            }
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_VALUENAME, builder.toString());
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_SENSOR, device.getDescription());
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_STATUS, device.getRoom());
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_STATUS_DISMISS, (ViewUtils.isNonEmpty(device.getLocation()) && device.getLocation().equals("1")));
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_DISPLAY, device.getLabel());
                            eventStore.setEvent(groupOpuId, eventId, DataKey.VIDEOGRAM_EVENT_MESSAGE, device.getName());
                        }
                    }
                }
                log.setLogLevel(0);
                log.debug("request times:" + requestCount);
            } catch (Exception ex) {
                log.logException(ex, "getVideogramDevices");
            }
        }
        return eventStore.toString();
    }

    /**
     * Takes the uid of an OpuDevice, the opu id of an OpuEventInfo, the address of a Device and ""
     * for anything else; duplicates are kept once in first-seen order, so devices with addresses
     * A, A, B give [A, B].
     */
    private ArrayList<String> toIdList(ArrayList list) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Object object : list) {
            String id;
            if (object instanceof OpuDevice) {
                id = ((OpuDevice) object).getUid();
            } else if (object instanceof OpuEventInfo) {
                id = ((OpuEventInfo) object).getOpuId();
            } else if (object instanceof Device) {
                id = ((Device) object).getAddress();
            } else {
                id = "";
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    // Connect to the Google API service
    private GoogleApiClient buildGoogleApiClient() {
        // Builds the client with the Wearable API. On connect it registers the wear listeners
        // again, posts helloTask and deletes the data items at the NOTIFY_BOTH_PATH path; a
        // suspension reconnects and a failure shuts down with GEM_BYE_CONNECTED_FAILED.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                log.printBox("onConnected: " + bundle);
                registerWearListeners();
                ViewUtils.postRunnable(messageHandler, helloTask);
                Uri uri = new Uri.Builder()
                        .scheme("wear")
                        .path(DataKey.NOTIFY_BOTH_PATH.getValue())
                        .build();

                log.setLogLevel(0);
                log.debug("Deleting Uri: " + uri.toString());
                Wearable.DataApi.deleteDataItems(apiClient, uri)
                        .setResultCallback(dataItemCallback);
            }

            @Override
            public void onConnectionSuspended(int i) {
                log.printBox("onConnectionSuspended: " + i);
                reconnectWear();
            }
        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                log.setLogLevel(0);
                log.debug("onConnectionFailed: " + "ErrorCode     :" + connectionResult.getErrorCode() + "\n" + "isSuccess     :" + connectionResult.isSuccess() + "\n");
                // The client is not connected at this point, so sendMessage skips the farewell
                // while shutdown still resets all state.
                shutdown(DataKey.GEM_BYE_CONNECTED_FAILED, "");
            }
        });
        builder.addApi(Wearable.API);
        return builder.build();
    }

    /**
     * Text is encoded with the platform default charset and null text becomes a null payload;
     * nothing is logged or sent while no watch node is known.
     */
    private void sendMessage(final DataKey key, final String node, String text) {
        if (isWearAvailable()) {
            sendMessage(key, node, null != text ? text.getBytes() : null);
        }
    }

    /**
     * Logs even when wear is unavailable. The send itself needs an available node and
     * apiClient.isConnected() to be true. In debuggable builds the send result is logged through logResult.
     */
    private void sendMessage(final DataKey key, final String node, byte[] bytes) {
        log.setLogLevel(0);
        log.debug("START");
        log.debug("<sendMessage>  " + key);
        log.debug("Node           :" + describeNodes());
        log.debug("Message        :" + (ViewUtils.isNonEmpty(bytes) ? new String(bytes) : ""));
        log.debug("Client         :" + ViewUtils.isNonEmpty(apiClient) + "  Connected:" + apiClient.isConnected());
        log.debug("isWearAvailable:" + isWearAvailable());
        log.debug("isWearApp      :" + wearApp);
        log.debug("END");
        if (isWearAvailable()) {
            // An empty node id falls back to the key name, so "" with ARM_STATUS addresses node
            // "ARM_STATUS"; the message path is the bare key name.
            String id = (ViewUtils.isNonEmpty(node) ? node : key.name());
            if (ViewUtils.isNonEmpty(apiClient) && apiClient.isConnected()) {
                if (debuggable) {
                    log.printBox("sendMessage checkMessageResult");
                    logResult(Wearable.MessageApi.sendMessage(apiClient, id, key.name(), bytes));
                } else {
                    log.printBox("sendMessage");
                    Wearable.MessageApi.sendMessage(apiClient, id, key.name(), bytes);
                }
            } else {
                log.printBox("sendMessage failed");
            }
        }
    }

    /**
     * Stores an image as a data item at "/" plus the key name, e.g. "/VIDEOGRAM_EVENT_MESSAGE",
     * with ids, time and user name as strings and the bytes under "eventId-ipcamId-time". Writing
     * to the same path replaces the item stored there before. The put needs a known node and a
     * connected client, and empty bytes send nothing.
     */
    private void sendVideogramEventData(DataKey key, String eventId, String ipcamId, String eventTime, byte[] bytes) {
        if (ViewUtils.isNonEmpty(bytes) && ViewUtils.isNonEmpty(bytes.length)) {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/" + key.name());
            DataMap config = putDataMapRequest.getDataMap();
            config.putString(DataKey.VIDEOGRAM_EVENT_ID.name(), eventId);
            config.putString(DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name(), ipcamId);
            config.putString(DataKey.VIDEOGRAM_EVENT_TIME.name(), eventTime);
            config.putString(DataKey.VIDEOGRAM_USER_NAME.name(), userName);
            config.putByteArray(eventId + "-" + ipcamId + "-" + eventTime, bytes);

            log.setLogLevel(0);
            log.debug("START");
            log.debug("<sendData>  " + key);
            log.debug("Node           :" + describeNodes());
            log.debug("Message        :" + putDataMapRequest.asPutDataRequest());
            log.debug("Data Length    :" + bytes.length);
            log.debug("isWearAvailable:" + isWearAvailable());
            log.debug("isWearApp      :" + wearApp);
            log.debug("END");
            if (isWearAvailable() && ViewUtils.isNonEmpty(apiClient) && apiClient.isConnected()) {
                Wearable.DataApi.putDataItem(apiClient, putDataMapRequest.asPutDataRequest());
            }
        }
    }

    /**
     * Copies each entry through putBundleValue; nested bundles recurse into nested DataMaps.
     */
    public static DataMap bundleToDataMap(Bundle bundle) {
        DataMap result = new DataMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            putBundleValue(result, key, value);
        }
        return result;
    }

    /**
     * Test order matters: String is checked before CharSequence, a Short becomes an int, a
     * Character a one-character string and a Parcel its marshalled bytes; values of other types,
     * such as int[] or null, are not written. ArrayLists follow dataTypeOf: Integer lists stay
     * integer lists, DataMap lists stay DataMap lists, Short lists are widened to integers with
     * nulls kept, and empty, all-null, String and CharSequence lists become string lists. Code 5,
     * for Bundle lists, has no case and writes nothing.
     */
    private static void putBundleValue(DataMap dataMap, String key, Object value) {
        if (value instanceof String) {
            dataMap.putString(key, (String) value);
        } else if (value instanceof Character) {
            dataMap.putString(key, "" + ((Character) value).charValue());
        } else if (value instanceof char[]) {
            dataMap.putString(key, new String((char[]) value));
        } else if (value instanceof CharSequence) {
            dataMap.putString(key, value.toString());
        } else if (value instanceof CharSequence[]) {
            dataMap.putStringArray(key, toStringArray((CharSequence[]) value));
        } else if (value instanceof Parcel) {
            dataMap.putByteArray(key, ((Parcel) value).marshall());
        } else if (value instanceof Short) {
            dataMap.putInt(key, ((Short) value).intValue());
        } else if (value instanceof Bundle) {
            dataMap.putDataMap(key, bundleToDataMap((Bundle) value));
        } else if (value instanceof Integer) {
            dataMap.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            dataMap.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Double) {
            dataMap.putDouble(key, ((Double) value).doubleValue());
        } else if (value instanceof Float) {
            dataMap.putFloat(key, ((Float) value).floatValue());
        } else if (value instanceof Boolean) {
            dataMap.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            dataMap.putByte(key, ((Byte) value).byteValue());
        } else if (value instanceof byte[]) {
            dataMap.putByteArray(key, (byte[]) value);
        } else if (value instanceof String[]) {
            dataMap.putStringArray(key, (String[]) value);
        } else if (value instanceof long[]) {
            dataMap.putLongArray(key, (long[]) value);
        } else if (value instanceof float[]) {
            dataMap.putFloatArray(key, (float[]) value);
        } else if (value instanceof ArrayList) {
            ArrayList list = (ArrayList) value;
            int dataType = dataTypeOf(list);
            switch (dataType) {
                case 0:
                    dataMap.putStringArrayList(key, list);
                    break;
                case 1:
                    dataMap.putStringArrayList(key, list);
                    break;
                case 2:
                    dataMap.putIntegerArrayList(key, list);
                    break;
                case 3:
                    dataMap.putStringArrayList(key, list);
                    break;
                case 4:
                    dataMap.putDataMapArrayList(key, (ArrayList<DataMap>) list);
                    break;
                case 6:
                    ArrayList<Integer> ints = new ArrayList<Integer>();
                    for (Object item : list) {
                        ints.add(null != item ? Integer.valueOf(((Short) item).intValue()) : null);
                    }
                    dataMap.putIntegerArrayList(key, ints);
                    break;
                case 7:
                    dataMap.putStringArrayList(key, list);
                    break;
            }
        }
    }

    /**
     * Converts each element with toString, keeping positions.
     */
    private static String[] toStringArray(CharSequence[] charSequences) {
        String[] arr = new String[charSequences.length];
        for (int i = 0; i < charSequences.length; i++) {
            arr[i] = charSequences[i].toString();
        }
        return arr;
    }


    /**
     * The first non-null element of a recognized type decides: Integer 2, String 3, other
     * CharSequence 7, DataMap 4, Bundle 5, Short 6. Empty lists give 0, and lists holding only
     * nulls or unrecognized types give 1. Example: [null, 5, "a"] gives 2, and [3L, "a"] passes
     * over the Long and gives 3.
     */
    private static int dataTypeOf(ArrayList<?> list) {
        if (list.isEmpty()) {
            return 0;
        }

        for (Object value : list) {
            if (null == value) {
                continue;
            } else if (value instanceof Integer) {
                return 2;
            } else if (value instanceof String) {
                return 3;
            } else if (value instanceof CharSequence) {
                return 7;
            } else if (value instanceof DataMap) {
                return 4;
            } else if (value instanceof Bundle) {
                return 5;
            } else if (value instanceof Short) {
                return 6;
            }
        }
        return 1;
    }

    /**
     * Logs the request id and status once the send completes; a null pending result is ignored.
     */
    private void logResult(PendingResult<MessageApi.SendMessageResult> pendingResult) {
        if (ViewUtils.isNonEmpty(pendingResult)) {
            pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(final MessageApi.SendMessageResult sendMessageResult) {
                    if (ViewUtils.isNonEmpty(sendMessageResult) && ViewUtils.isNonEmpty(sendMessageResult.getStatus())) {
                        log.setLogLevel(0);
                        log.debug("START");
                        log.debug("RequestId: " + sendMessageResult.getRequestId());
                        log.debug("Status   : " + sendMessageResult.getStatus());
                        log.debug("END");
                    }
                }
            });
        }
    }

    /**
     * Handles MessageBroker events, whose result code is an EventType ordinal. PEER_CONNECTED
     * initializes through the throttle; PEER_DISCONNECTED schedules the keep-alive check, starts
     * the looper thread and connects, blocking until the handler exists when no client has been
     * built yet. The notify events route the bundle to the watch, the phone or both, with the
     * current time as from.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        EventType eventType = EventType.fromOrdinal(resultCode);

        log.setLogLevel(0);
        log.debug("START");
        log.debug("<MessageBroker>" + hashCode());
        log.debug("resultCode:" + eventType.name());
        log.debug("resultData:" + resultData);
        log.debug("END");
        switch (eventType) {
            case PEER_CONNECTED: {
                ensureInitialized();
            }
            break;
            case PEER_DISCONNECTED: {
                ViewUtils.postRunnableDelayed(messageHandler, keepAliveTimeoutTask, WearTimeouts.KEEP_ALIVE_TIMEOUT);
                startLooperThread();
                connectWear();
            }
            break;
            case NOTIFY_WATCH: {
                sendWatchNotification(formatTime(), DataKey.NOTIFY_WATCH_PATH.getValue(), resultData);
            }
            break;
            case NOTIFY_PHONE: {
                showNotification(formatTime(), DataKey.NOTIFY_ID.index(), true, resultData);
            }
            break;
            case NOTIFY_BOTH: {
                sendBothNotification(formatTime(), resultData);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Null until startService has run.
     */
    public static WearableCore getInstance() {
        return instance;
    }

    /**
     * Creates the instance once: starts a HandlerThread named "Thread" plus the tag plus
     * sessionCounter, e.g. "ThreadWearableCore0", and builds the instance with the given context.
     * Later calls return the existing instance and ignore their context.
     */
    public static WearableCore startService(Context context) {
        if (instance == null) {
            synchronized (WearableCore.class) {
                handlerThread = new HandlerThread("Thread" + TAG + sessionCounter);
                handlerThread.start();
                workerHandler = new Handler(handlerThread.getLooper());
                instance = new WearableCore(context);
                if (!instance.isReady()) {
                    return null;
                }
                workerHandler.post(instance);
                sessionCounter++;
                instance.run();
            }
            log.setLogLevel(0);
            log.debug("Start New WearableCore Service");
        } else {
            log.setLogLevel(0);
            log.debug("Continue WearableCore Service");
        }
        return instance;
    }

    @Override
    public void run() {
    }

    /**
     * The looper thread is started first so connectWear has a handler to wait for, and initialized
     * already holds initServices' result before the client begins connecting.
     */
    public void initFoundation() {
        startLooperThread();
        setInitialized(initServices());
        log.setLogLevel(0);
        log.debug("initFoundation isInit:" + isInitialized());
        connectWear();
    }
}
