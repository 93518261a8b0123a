/*
 * Runs a watch screen that exchanges messages with a connected Wearable node and shows the replies
 * as layered menus for arm, auto and videogram data. The lifecycle callbacks start a private
 * Looper thread. Its handler runs runnables that post themselves again to poll the node (hello,
 * OPU list, statuses, keepalive) until messageListener stores the matching reply in a field.
 * Display runnables then redraw on the UI thread once layoutReady is true. The screen is built
 * only after a shape is known and a HELLO carrying data has set localeApplied. The watchScreen tag
 * holds the selected OPU id for every screen, and changeViewOnConnection swaps full-screen status
 * views to show connection and login progress.
 */
package com.ralvovo.dragon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.ralvovo.dragon.core.config.KeepAliveInterval;
import com.ralvovo.dragon.core.task.CreateOpuItemTask;
import com.ralvovo.dragon.core.task.CreateVideogramDetailTask;
import com.ralvovo.dragon.core.task.CreateVideogramItemTask;
import com.ralvovo.dragon.core.task.UpdateAutoItemTask;
import com.ralvovo.dragon.core.task.UpdateVideogramDetailTask;
import com.ralvovo.dragon.core.task.UpdateVideogramItemTask;
import com.ralvovo.dragon.data.VideogramStore;
import com.ralvovo.dragon.listener.SnapshotListener;
import com.ralvovo.dragon.util.BundleUtil;
import com.ralvovo.dragon.util.EventType;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.MessageBroker;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.ShapeDetector;
import com.ralvovo.dragon.widget.AutoSizeTextView;
import com.ralvovo.dragon.widget.InvalidateListener;
import com.ralvovo.dragon.widget.ItemClickListener;
import com.ralvovo.dragon.widget.ItemPanel;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.LayerSpacing;
import com.ralvovo.dragon.widget.LayerView;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.dragon.widget.RoundMetrics;
import com.ralvovo.dragon.widget.ScreenLayout;
import com.ralvovo.dragon.widget.StatusPanel;
import com.ralvovo.dragon.widget.TaskListener;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once onCreate has registered this activity, MessageBroker calls onResult with peer lifecycle
 * events, and those events restart the connection and the node lookup.
 */
public class DragonWearActivity extends Activity implements MessageBroker.ResultListener {
    private static final String logTag = DragonWearActivity.class.getSimpleName();
    /**
     * NAVIGATOR_RATIO and BODY_RATIO split every layer between the navigator strip and the body
     * and add up to 1 (0.17 + 0.83). Each screen setup and each getOrCreate menu method registers
     * this pair for its own LayerId in layerSpacing.
     */
    private static final Float NAVIGATOR_RATIO = 0.17f;
    private static final Float BODY_RATIO = 0.83f;
    /**
     * CENTER_RATIO sizes the center icon of the home items and the center column of the OPU list.
     * LEFT_RATIO gives the back-button region its share of the navigator on every layer except
     * HOME.
     */
    private static final Float CENTER_RATIO = 0.6f;
    private static final Float LEFT_RATIO = 0.7f;

    private static BoxLogger LOG = BoxLogger.getInstance(logTag, 3);

    private LayoutInflater layoutInflater;

    /**
     * Built on first use by connectRunnable and reused after that. sendMessage checks that it is
     * set and connected before sending, while registerListeners only checks that it is set.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    /**
     * Found during a HELLO by matching the message's source id against the connected nodes. It is
     * only read for log lines.
     */
    private Node connectedNode;

    private Button disarmedButton;
    private Button armedButton;
    private Button stayButton;
    private RelativeLayout armButtonEnableLayout;
    private RelativeLayout armButtonDisableLayout;
    private ImageView armedIcon;
    private ImageView disarmedIcon;
    private ImageView stayIcon;
    private TextView armOfflineText;

    /**
     * Handler of the private Looper thread. It is assigned on that thread, so it can still be null
     * right after startHandlerThread returns, and stopHandler sets it back to null.
     */
    private Handler handler;
    /**
     * Button states keyed by OPU id, each object holding ARM_BUTTON_* ints. It stays null until
     * the first ARM_BUTTON reply, and armButtonRunnable keeps requesting every 3 s while it is
     * null.
     */
    private JSONObject armButtonStates;
    /**
     * Set once setupLayers has built, attached and bound watchScreen. The display runnables retry
     * every 100 ms until it is true, and setupLayers skips the build once it is true.
     */
    private boolean layoutReady = false;
    /**
     * Three states: null before the node reports any login state, true after GEM_HELLO_LOGINED,
     * and false after GEM_BYE_LOGIN_TIMEOUT or GEM_BYE_LOGINING. periodicRefresh and the null-type
     * path of changeViewOnConnection act only when it is true.
     */
    private Boolean nodeLoggedInValue = null;

    /**
     * Start times for the 5-second guards in changeViewOnConnection. connectTimeoutStart is
     * stamped when the login-timeout view appears and holds back the logining view for 5 s.
     * loginTimeoutStart is stamped when the connect-timeout view appears and holds back the
     * connecting view for 5 s.
     */
    private long connectTimeoutStart = 0L;
    private long loginTimeoutStart = 0L;

    /**
     * Delay handed to postDelayed for keepAliveRunnable and the GEM_PENDING follow-up.
     * GEM_HELLO_LOGINED switches it to the LOGGED_IN interval, and the bye and login-failure
     * messages switch it to LOGGED_OUT.
     */
    private int keepAliveState = KeepAliveInterval.LOGGED_IN;
    /**
     * opuIds is opuList.names(), the OPU ids of the last GEM_OPULIST reply. opuList maps each id
     * to an object read for GEM_OPU_NAME, GEM_OPU_ONLINE and GEM_OPU_IS_VIRTUAL.
     */
    private JSONArray opuIds;
    private JSONObject opuList;
    /**
     * While true, updateArmButtons shows the arm buttons cleared and without listeners. It starts
     * true, is set again by a button press or a retry, and is cleared by an ARM_STATUS reply, by
     * resetState, or when ArmButtonRetryTask gives up.
     */
    private boolean armSyncPending = true;
    /**
     * Caps videogramDetailRunnable at 10 update passes. It is reset to 0 when a notification event
     * is handed to notificationVideogramTask, and by resetState.
     */
    private int autoRetryCount = 0;

    /**
     * Deduplication key of the last message that was accepted, computed as receive time plus
     * requestId * 1000 ms.
     */
    private long lastMessageTime;
    private ScreenLayout screenLayout;
    private ItemPanel mainMenu;
    private WatchMenuItem autoItem;
    private WatchMenuItem armItem;
    private WatchMenuItem videogramItem;
    private List<Node> nodes;
    /**
     * videogramMenus and autoMenus are keyed by OPU id. opuMenus is keyed by the LayerId of the
     * screen that opened the OPU list. The videogram detail menus and layouts are keyed by
     * videogram event id. Each entry is created once by its getOrCreate method and then reused.
     */
    private HashMap<String, ItemPanel> videogramMenus = new HashMap<String, ItemPanel>();
    private HashMap<String, ItemPanel> autoMenus = new HashMap<String, ItemPanel>();
    private HashMap<LayerId, ItemPanel> opuMenus = new HashMap<LayerId, ItemPanel>();
    private HashMap<String, ItemPanel> videogramDetailMenus = new HashMap<String, ItemPanel>();
    private HashMap<String, LinearLayout> videogramDetailLayouts = new HashMap<String, LinearLayout>();
    /**
     * The panel last synced for each screen. syncOpuMenu assigns these, and adjustPanel compares
     * their item counts with the reply to decide whether loading is finished.
     */
    private ItemPanel autoMenu;
    private ItemPanel videogramMenu;
    private ItemPanel opuMenu;
    private ItemPanel videogramDetailMenu;
    /**
     * Created only for round screens in setupLayers, and bindViews reads it only in the round
     * case.
     */
    private RoundMetrics roundMetrics;
    /**
     * Created by the first HELLO whose data carries a non-empty store id. Before that it is null,
     * so the videogram paths that read it depend on that HELLO having arrived.
     */
    private VideogramStore videogramStore;
    /**
     * Set by the first HELLO that carries data. waitForLayoutRunnable keeps re-checking it every
     * second and only builds the layers once it is true.
     */
    private boolean localeApplied = false;
    private StatusPanel homePanel;
    private StatusPanel opuPanel;
    private StatusPanel autoPanel;
    private StatusPanel videogramPanel;
    private StatusPanel videogramDetailPanel;
    private TextView opuTitle;
    private ImageView armTitleIcon;
    private TextView armTitle;
    private ImageView opuTitleIcon;
    private TextView autoTitle;
    private ImageView autoTitleIcon;
    private TextView videogramTitle;
    private ImageView videogramTitleIcon;
    private TextView videogramDetailTitleText;
    /**
     * Replies kept as parsed JSON. autoDeviceList maps an OPU id to its devices keyed by sensor
     * id. autoList and videogramList map an OPU id to that OPU's info. autoIds and videogramIds
     * hold their key names.
     */
    private JSONObject autoDeviceList;
    private JSONObject videogramList;
    private JSONArray autoIds;
    private JSONObject autoList;
    private JSONArray videogramIds;
    /**
     * When true, sendMessage attaches registerResultCallback to each send so that the outcome is
     * logged.
     */
    private boolean checkMessageResult;
    /**
     * Set to true by every message that passes the deduplication check in messageListener.
     */
    private boolean active;
    private MessageBroker messageBroker;
    /**
     * Last shape reported by ShapeDetector; setupLayers picks the round or rectangular layout from
     * it.
     */
    private ShapeDetector.ShapeType screenShape;
    /**
     * Source node id of the latest received message. currentNodeId prefers it over the node list,
     * so replies go back to whichever node spoke last.
     */
    private String nodeId;

    /**
     * Root view of the six layers. Its tag carries the id string of the selected OPU, and the arm,
     * auto and videogram screens all read it.
     */
    private LayerView watchScreen;
    /**
     * Holds the videogram event id opened by videogramItemListener or NotificationVideogramTask.
     * syncOpuMenu builds or updates detail items only when this value equals the detail menu's
     * tag.
     */
    private String currentOpuId;
    /**
     * -1 when the ARM_STATUS payload is empty, otherwise the parsed integer. armStatusRunnable
     * maps it to an arm menu state.
     */
    private Integer armStatus;
    /**
     * Full-screen status overlays for connection and login progress. showOnlyView keeps at most
     * one of them visible.
     */
    private ViewGroup connectTimeoutView;
    private ViewGroup connectingView;
    private ViewGroup loginTimeoutView;
    private ViewGroup loginingView;
    private ViewGroup loggedInView;
    private ViewGroup connectedView;
    private ViewGroup logoutView;

    private LayerSpacing layerSpacing;

    /**
     * False until the first GEM_HELLO or GEM_HELLOBACK arrives. It then stops helloRunnable and
     * makes the first-contact part of that branch run only once.
     */
    private boolean isPhoneApp = false;

    /**
     * Number of hello attempts made; helloRunnable stops after 10 and resets it to 0.
     */
    private int helloRetryTime = 0;

    /**
     * Result of the most recent task. taskListener overwrites these fields, so when several tasks
     * finish within 500 ms, only the last result reaches adjustPanel.
     */
    private MenuState pendingMenuState;
    private JSONObject pendingTaskResult;

    /**
     * Event and OPU ids taken from a notification intent or broadcast. They wait here for the next
     * VIDEOGRAM_DEVICE_LIST reply, which hands them to notificationVideogramTask and clears them.
     */
    String pendingEventId = null;
    String pendingOpuUid = null;

    /**
     * True after the detail screen was opened from a notification. The next back tap in
     * layerClickListener then goes straight to HOME and clears the flag.
     */
    boolean pendingNotification = false;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * activity is started.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.ralvovo.dragon.broadcast")){
                Bundle bundle = intent.getExtras();
                // Earlier pending values are cleared first, so a broadcast without an event id
                // cannot reopen an older event.
                pendingOpuUid = null;

                pendingEventId = null;

                pendingNotification = false;

                if(bundle != null){
                    String eventID = bundle.getString("EVENT_ID");
                    // Only a non-empty EVENT_ID is kept. The device-list request for its OPU is
                    // what later opens the event, from the VIDEOGRAM_DEVICE_LIST case of
                    // messageListener.
                    if(eventID!= null && !"".equals(eventID)){
                        pendingOpuUid = bundle.getString("OPU_UID");
                        pendingEventId = eventID;
                        requestVideogramDeviceList(pendingOpuUid);
                    }
                }
                // Cancels notification id 1 for every matching broadcast, whether or not it
                // carried an event.
                NotificationManager nMgrSecond = null;
                nMgrSecond = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgrSecond.cancel(1);

            }
        }
    };

    public DragonWearActivity() {
        // These two runnables are built but never stored or scheduled.
        new Runnable() {
            @Override
            public void run() {
                requestVideogramStatus();
            }
        };
        new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BundleUtil.post(handler, videogramEventsRunnable);
                        BundleUtil.postDelayed(handler, videogramDetailRunnable, 3000);
                    }
                });
            }
        };
        // BoxLogger is given this activity as its context before any lifecycle callback writes a
        // log line.
        BoxLogger.setContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the activity appear over the keyguard and switch the screen on
        // when it is launched.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        layoutInflater = getLayoutInflater();
        if (checkMessageResult) {
            System.currentTimeMillis();
        }
        // Registration happens only once per instance, under the class's simple name; peer events
        // then arrive in onResult.
        if (!BundleUtil.isSet(messageBroker)) {
            messageBroker = MessageBroker.getInstance();
            messageBroker.registerReceiver(DragonWearActivity.class.getSimpleName(), this);
        }
        // shapeListener records the detected shape and posts waitForLayoutRunnable, which is one
        // of the two paths that lead to setupLayers.
        ShapeDetector.addListener(shapeListener);
        ShapeDetector.start(this);
        // The handler is created on the new thread, so it may not exist yet when startConnecting
        // posts a few lines below. That post goes through BundleUtil, and onStart posts
        // connectRunnable again.
        startHandlerThread();
        // Each status view is inflated once and hidden here. It becomes visible only through
        // showOnlyView.
        connectingView = (ViewGroup) inflateView(R.layout.template_miva_connecting);
        connectingView.setVisibility(View.INVISIBLE);
        connectTimeoutView = (ViewGroup) inflateView(R.layout.template_miva_connect_timeout);
        connectTimeoutView.setVisibility(View.INVISIBLE);

        loginTimeoutView = (ViewGroup) inflateView(R.layout.template_miva_login_timeout);
        loginTimeoutView.setVisibility(View.INVISIBLE);
        loginingView = (ViewGroup) inflateView(R.layout.template_miva_logining);
        loginingView.setVisibility(View.INVISIBLE);
        loggedInView = (ViewGroup) inflateView(R.layout.template_miva_logined);
        loggedInView.setVisibility(View.INVISIBLE);
        logoutView = (ViewGroup) inflateView(R.layout.template_miva_logout);
        logoutView.setVisibility(View.INVISIBLE);
        connectedView = (ViewGroup) inflateView(R.layout.template_miva_connected);
        connectedView.setVisibility(View.INVISIBLE);

        // All overlays share match-parent params, so each covers the whole content area. A view
        // added later draws above the ones added before it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addLayer(connectingView, params);
        addLayer(connectTimeoutView, params);
        addLayer(loginTimeoutView, params);
        addLayer(loginingView, params);
        addLayer(loggedInView, params);
        addLayer(logoutView, params);
        addLayer(connectedView, params);
        // First connection attempt; connectRunnable builds the client on the handler thread.
        startConnecting();
    }

    @Override
    protected void onDestroy() {
        LOG.setLevel(0);
        LOG.info("onDestroy");
        // The bye message is sent before the handler stops. sendMessage only sends while apiClient
        // is connected and otherwise just logs.
        sendMessageText(DataKey.GEM_BYE, currentNodeId(), "");
        stopHandler();
        super.onDestroy();
        // Ends the whole process after the activity is destroyed, which also stops the Looper
        // thread and drops any posts still queued.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        LOG.setLevel(0);
        LOG.info("onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        LOG.setLevel(0);
        LOG.info("onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LOG.setLevel(0);
        LOG.info("onResume");
        // Picks up an event id and OPU uid from the intent that launched or resumed the activity.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            String eventID = bundle.getString("EVENT_ID");

            if(eventID!= null && !"".equals(eventID)){
                pendingOpuUid = bundle.getString("OPU_UID");
                pendingEventId = eventID;
                // The extras are blanked and the intent is stored back, so a later onResume with
                // the same intent does not open the event again. onStart clears the pending
                // fields, but onResume runs after it, so the values read here survive.
                intent.putExtra("EVENT_ID", "");
                intent.putExtra("OPU_UID", "");
                setIntent(intent);
            }
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        LOG.setLevel(0);
        LOG.info("onStart");
        super.onStart();
        // The "active" preference is true while the activity is started; onStop writes false.
        saveActivePreference(true);
        // These are cleared before onResume reads the intent, so only the current launch can set
        // them.
        pendingOpuUid = null;
        pendingEventId = null;
        pendingNotification = false;
        registerReceiver(notificationReceiver, new IntentFilter("com.ralvovo.dragon.broadcast"));

        // Runs on every start. connectRunnable reuses an existing client and only calls connect
        // when it is not already connected.
        startConnecting();
    }

    @Override
    protected void onStop() {
        LOG.setLevel(0);
        LOG.info("onStop");
        super.onStop();
        saveActivePreference(false);
        unregisterReceiver(notificationReceiver);
    }

    /**
     * Builds the three home items. Each one redirects to the OPU layer and routes taps to
     * homeItemListener.
     */
    private void createMenuItems() {
        if (!BundleUtil.isSet(layerSpacing)) {
            layerSpacing = new LayerSpacing(getApplicationContext());
            // The spacing is twice waterfall_cell_spacing, rounded up: 3.2 px gives ceil(6.4) = 7.
            layerSpacing
                .setSpacing((int) Math.ceil(getDimensionValue(R.dimen.waterfall_cell_spacing) * 2.0f));
        }
        LayerSpacing layerSpacing1 = layerSpacing;
        // On HOME, the text center region takes the full ratio 1 and the center icon takes
        // CENTER_RATIO (0.6).
        layerSpacing1.putRatio(LayerId.HOME, getString(R.string.tag_menu_center), 1f);
        layerSpacing1.putRatio(LayerId.HOME, getString(R.string.tag_menu_center_icon), CENTER_RATIO);

        autoItem = new WatchMenuItem(getApplicationContext());
        autoItem.setItemId(LayerId.AUTO)
            .setItemRedirect(LayerId.OPU).setLayerSpacing(LayerId.HOME, layerSpacing)
            .putState(MenuState.MENU_AUTO, inflateView(R.layout.template_miva_auto_home),
                R.drawable.menu_automation_button, homeItemListener)
            .putLabel(MenuState.MENU_AUTO, R.id.menu_title_auto_layout,
                createDeviceLabel(getResources().getText(R.string.automation)), 10, 0, 10, 0)
            .setState(MenuState.MENU_AUTO, true, true);

        // The arm item carries five visual states. It starts in MENU_ARMED_ZERO until
        // armStatusRunnable maps a received status to one of the others.
        armItem = new WatchMenuItem(getApplicationContext());
        armItem.setItemId(LayerId.ARM)
            .setItemRedirect(LayerId.OPU).setLayerSpacing(LayerId.HOME, layerSpacing)
            .putState(MenuState.MENU_ARMED, inflateView(R.layout.template_miva_arm_home),
                R.drawable.menu_arm_button, homeItemListener)
            .putState(MenuState.MENU_DISARMED, inflateView(R.layout.template_miva_disarm_home),
                R.drawable.menu_disarm_button, homeItemListener)
            .putState(MenuState.MENU_ARMED_PARTIAL, inflateView(R.layout.template_miva_arm_partial_home),
                R.drawable.menu_arm_partial_button, homeItemListener)
            .putState(MenuState.MENU_ARMED_ZERO, inflateView(R.layout.template_miva_arm_zero_home),
                R.drawable.menu_arm_zero_button, homeItemListener)
            .putState(MenuState.MENU_ARMED_OFFLINE, inflateView(R.layout.template_miva_arm_offline_home),
                R.drawable.menu_arm_offline_button, homeItemListener)
            .putLabel(MenuState.MENU_ARMED, R.id.menu_title_arm_layout,
                createDeviceLabel(getResources().getText(R.string.armed)), 10, 0, 10, 0)
            .putLabel(MenuState.MENU_DISARMED, R.id.menu_title_disarm_layout,
                createDeviceLabel(getResources().getText(R.string.disarmed)), 10, 0, 10, 0)
            .putLabel(MenuState.MENU_ARMED_PARTIAL, R.id.menu_title_arm_partial_layout,
                createDeviceLabel(getResources().getText(R.string.armed)), 10, 0, 10, 0)
            .putLabel(MenuState.MENU_ARMED_ZERO, R.id.menu_title_arm_zero_layout,
                createDeviceLabel(getResources().getText(R.string.no_opu)), 10, 0, 10, 0)
            .putLabel(MenuState.MENU_ARMED_OFFLINE, R.id.menu_title_arm_offline_layout,
                createDeviceLabel(getResources().getText(R.string.offline)), 10, 0, 10, 0)
            .setState(MenuState.MENU_ARMED_ZERO, true, true);

        videogramItem = new WatchMenuItem(getApplicationContext());
        videogramItem.setItemId(LayerId.VIDEOGRAM)
            .setItemRedirect(LayerId.OPU).setLayerSpacing(LayerId.HOME, layerSpacing)
            .putState(MenuState.MENU_VIDEO_GRAM, inflateView(R.layout.template_miva_video_gram_home),
                R.drawable.menu_videogram_button, homeItemListener)
            .putLabel(MenuState.MENU_VIDEO_GRAM, R.id.menu_title_videogram_layout,
                createDeviceLabel(getResources().getText(R.string.video_gram)), 10, 0, 10, 0)
            .setState(MenuState.MENU_VIDEO_GRAM, true, true);
    }

    /**
     * The thread stays in Looper.loop until stopHandler quits the looper, and every handler post
     * in this class runs on it.
     */
    private void startHandlerThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Quits the looper, interrupts its thread and drops the handler. Any failure is logged instead
     * of thrown, so onDestroy always goes on to super.onDestroy.
     */
    private void stopHandler(){
        try{
            if(BundleUtil.isSet(handler)){
                handler.getLooper().quit();
                handler.getLooper().getThread().interrupt();
                handler = null;
            }
        }catch(Exception ex){
            LOG.error(ex, "stopHandler");
        }
    }

    /**
     * Each request method sends a message whose path is the DataKey name to currentNodeId(). The
     * reply comes back through messageListener under the same key and is stored in the matching
     * field.
     */
    private void requestAutoDeviceList() {
        sendMessageText(DataKey.AUTO_DEVICE_LIST, currentNodeId(), "");
    }

    /**
     * The client uses the Wearable API. A connect turns on keep-screen-on, registers the listeners
     * and starts the hello loop. A suspension or failure goes to reconnectApi.
     */
    private com.google.android.gms.common.api.GoogleApiClient buildApiClient() {
        com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(
            this);
        builder.addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                LOG.setLevel(0);
                LOG.info("onConnected: " + bundle);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Listeners are registered again on every connect, because connectRunnable may
                // have called registerListeners before the client finished connecting.
                registerListeners();
                BundleUtil.post(handler, helloRunnable);
            }

            @Override
            public void onConnectionSuspended(int i) {
                LOG.setLevel(0);
                LOG.info("onConnectionSuspended: " + i);
                // Keep-screen-on is cleared while the link is down, and set again when onConnected
                // runs.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                reconnectApi();
            }
        });
        builder.addOnConnectionFailedListener(new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                LOG.setLevel(0);
                LOG.info(
                    "onConnectionFailed: "
                        + "ErrorCode     :" + connectionResult.getErrorCode() + "\n"
                        + "isSuccess     :" + connectionResult.isSuccess() + "\n"
                );
                reconnectApi();
            }
        });
        builder.addApi(Wearable.API);
        return builder.build();
    }

    /**
     * Prefers the source of the last message, then the first connected node, and returns an empty
     * string when neither is known.
     */
    private String currentNodeId() {
        return BundleUtil.isSet(nodeId) ? nodeId : (isNodeAvailable() ? nodes.get(0).getId() : "");
    }

    /**
     * Built once. It holds the auto, arm and videogram items in two columns, and its body tag and
     * ratios are registered on HOME.
     */
    private ItemPanel createMainMenu() {
        if (!BundleUtil.isSet(mainMenu)) {
            mainMenu = new ItemPanel(getApplicationContext());
            LayerSpacing spacing = layerSpacing;
            spacing.putTag(LayerId.HOME, getString(R.string.tag_body));
            spacing.putRatio(LayerId.HOME, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
            spacing.putRatio(LayerId.HOME, getString(R.string.tag_body), BODY_RATIO);
            mainMenu.setLayerSpacing(layerSpacing).setColumns(2)
                .addItems(autoItem, armItem, videogramItem);
        }
        return mainMenu;
    }

    /**
     * Builds a "name(id), " list of the connected nodes, used only by the sendMessage log.
     */
    private String nodeNames() {
        String names = "";
        if (BundleUtil.isSet(nodes)) {
            for( Node node : nodes) {
                names += node.getDisplayName() + "(" + node.getId() + "), ";
            }
        }
        return names;
    }

    private void requestAutoStatus() {
        sendMessageText(DataKey.AUTO_STATUS, currentNodeId(), "");
    }

    private void requestOpuList() {
        sendMessageText(DataKey.GEM_OPULIST, currentNodeId(), "");
    }

    private void requestVideogramStatus() {
        sendMessageText(DataKey.VIDEOGRAM_STATUS, currentNodeId(), "");
    }

    private ViewGroup contentView() {
        return ((ViewGroup) findViewById(android.R.id.content));
    }

    private void requestVideogramEvents() {
        sendMessageText(DataKey.VIDEOGRAM_DEVICE_LIST, currentNodeId(), "");
    }

    /**
     * Removes activation, the DataKey tags and the click listeners from all three arm buttons. It
     * is used while armSyncPending waits for a status reply.
     */
    private void clearArmButtons(){
        armedButton.setActivated(false);
        disarmedButton.setActivated(false);
        stayButton.setActivated(false);
        armedButton.setTag(null);
        disarmedButton.setTag(null);
        stayButton.setTag(null);
        armedButton.setOnClickListener(null);
        disarmedButton.setOnClickListener(null);
        stayButton.setOnClickListener(null);
    }

    /**
     * Builds the six layers once. It is reached from waitForLayoutRunnable only after
     * localeApplied, so string resources resolve in the received locale. If screenShape is still
     * unset, watchScreen stays null and layoutReady stays false, and a later shape or node
     * callback tries again.
     */
    private void setupLayers() {
        if (!layoutReady) {
            createMenuItems();
            LOG.setLevel(0);
            LOG.info("shape:" + String.valueOf(screenShape));
            if(BundleUtil.isSet(screenShape)){
                switch (screenShape) {
                    // Round screens get an inset from RoundMetrics. Top and bottom insets are
                    // taken from it after the navigator ratio is registered.
                    case MOTO_ROUND:
                    case ROUND: {
                        watchScreen = new LayerView(this,
                            R.layout.main_activity_round);
                        screenLayout = ScreenLayout.ROUND;
                        layerSpacing.putRatio(LayerId.HOME, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
                        roundMetrics = new RoundMetrics(getApplicationContext(), layerSpacing);
                        LayerSpacing spacing = layerSpacing;
                        spacing.setTopInset(roundMetrics.getTopInset());
                        spacing.setBottomInset(roundMetrics.getBottomInset());
                        break;
                    }
                    case RECTANGLE: {
                        watchScreen = new LayerView(this,
                            R.layout.main_activity_rect);
                        screenLayout = ScreenLayout.RECT;
                        break;
                    }
                    // An undetected shape gets the rectangular layout.
                    case UNDETECTED: {
                        watchScreen = new LayerView(this,
                            R.layout.main_activity_rect);
                        screenLayout = ScreenLayout.RECT;
                        break;
                    }
                    default:{
                        watchScreen =
                                new LayerView(this, R.layout.main_activity_rect);
                        break;
                    }
                }
            }
            // Each panel is built from an optional content view, a title view from createTitleView
            // and two inflated layouts. Panels created with null content get their view later
            // through setEnableView.
            homePanel = new StatusPanel(getApplicationContext(), createMainMenu(),
                createTitleView(R.string.no_device_available),
                inflateView(R.layout.template_miva_home_disable),
                inflateView(R.layout.template_miva_home_progress));
            opuPanel = new StatusPanel(getApplicationContext(), null,
                createTitleView(R.string.no_opu), inflateView(R.layout.template_miva_opu_disable),
                inflateView(R.layout.template_miva_home_progress));
            new StatusPanel(getApplicationContext(), null,
                createTitleView(R.string.no_device_available),
                inflateView(R.layout.template_miva_arm_disable),
                inflateView(R.layout.template_miva_home_progress));
            autoPanel = new StatusPanel(getApplicationContext(), null,
                createTitleView(R.string.no_device_available),
                inflateView(R.layout.template_miva_auto_disable),
                inflateView(R.layout.template_miva_home_progress));
            videogramPanel = new StatusPanel(getApplicationContext(), null,
                createTitleView(R.string.no_recorded_event),
                inflateView(R.layout.template_miva_videogram_disable),
                inflateView(R.layout.template_miva_home_progress));
            videogramDetailPanel = new StatusPanel(getApplicationContext(), null,
                createTitleView(R.string.cda_code_408),
                inflateView(R.layout.template_miva_videogram_detail_disable),
                inflateView(R.layout.template_miva_home_progress));

            // Both layout variants are registered on watchScreen, then each layer is configured in
            // its own try block, so a failure in one layer is logged and the others are still
            // built.
            if (BundleUtil.isSet(watchScreen)) {
                watchScreen.registerLayout(ScreenLayout.RECT, R.layout.template_miva_rect);
                watchScreen.registerLayout(ScreenLayout.ROUND, R.layout.template_miva_round);
                watchScreen.setDefaultLayer(LayerId.HOME);
                // Home screen
                try {
                    // HOME splits its navigator 0.3 / 0.3 / 0.4 (left, right, center), which adds
                    // up to 1. It has a logo in the center and no back region.
                    LayerSpacing spacing = layerSpacing;
                    spacing.putRatio(LayerId.HOME, getString(R.string.tag_navigator_left), 0.3f);
                    spacing.putRatio(LayerId.HOME, getString(R.string.tag_navigator_right), 0.3f);
                    spacing.putRatio(LayerId.HOME, getString(R.string.tag_navigator_center), 0.4f);
                    spacing.putRatio(LayerId.HOME, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
                    spacing.putRatio(LayerId.HOME, getString(R.string.tag_body), BODY_RATIO);
                    watchScreen.configure(screenLayout, LayerId.HOME)
                        .setNavigator(inflateView(R.layout.template_miva_navigator),
                            null, homePanel, null, null)
                        .addRegion(LayerRegion.center, inflateView(R.layout.template_miva_logo),
                            14, null, LayerId.HOME, null)
                        .setBackgroundRes(R.color.background_general_black)
                        .setLayerSpacing(layerSpacing);

                    watchScreen.getLayer(LayerId.HOME).getRegion(LayerRegion.content)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.HOME).getRegion(LayerRegion.left)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.HOME).getRegion(LayerRegion.center)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.HOME).getRegion(LayerRegion.right)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.HOME).getBodyContent()
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                } catch (Exception e) {
                    LOG.error(e, "LayerItem.HOME");
                }
                // OPU screen
                try {
                    // On the OPU layer, both the back region and the title region lead back to
                    // HOME.
                    LayerSpacing spacing = layerSpacing;
                    spacing.putRatio(LayerId.OPU, getString(R.string.tag_navigator),  NAVIGATOR_RATIO);
                    spacing.putRatio(LayerId.OPU, getString(R.string.tag_body),  BODY_RATIO);
                    spacing.putRatio(LayerId.OPU, getString(R.string.tag_navigator_left), LEFT_RATIO);

                    watchScreen.configure(screenLayout, LayerId.OPU)
                        .setNavigator(inflateView(R.layout.template_miva_navigator), null, opuPanel,
                            null, null)
                        .addRegion(LayerRegion.left, inflateView(R.layout.template_miva_back),
                            5, LayerId.HOME, LayerId.OPU, layerClickListener)
                        .addRegion(LayerRegion.center, inflateView(R.layout.template_miva_title_opu),
                            5, LayerId.OPU, LayerId.HOME, layerClickListener)
                        .setBackgroundRes(R.color.background_general_black)
                        .setLayerSpacing(layerSpacing);

                    watchScreen.getLayer(LayerId.OPU).getRegion(LayerRegion.content)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.OPU).getRegion(LayerRegion.left)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.OPU).getRegion(LayerRegion.center)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.OPU).getBodyContent()
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                } catch (Exception e) {
                    LOG.error(e, "LayerItem.OPU");
                }
                // ARM screen
                try {
                    // The ARM layer gives zero space to header and footer, so the arm buttons fill
                    // the whole body. Its back region leads to the OPU list.
                    LayerSpacing spacing = layerSpacing;
                    spacing.putRatio(LayerId.ARM, getString(R.string.tag_navigator),  NAVIGATOR_RATIO);
                    spacing.putRatio(LayerId.ARM, getString(R.string.tag_body),  BODY_RATIO);
                    spacing.putRatio(LayerId.ARM, getString(R.string.tag_header), 0.0f);
                    spacing.putRatio(LayerId.ARM, getString(R.string.tag_footer), 0.0f);
                    spacing.putRatio(LayerId.ARM, getString(R.string.tag_navigator_left), LEFT_RATIO);

                    watchScreen.configure(screenLayout, LayerId.ARM)
                        .setNavigator(inflateView(R.layout.template_miva_navigator), null,
                            inflateView(R.layout.template_miva_arm), null, null)
                        .addRegion(LayerRegion.left, inflateView(R.layout.template_miva_back),
                            5, LayerId.OPU, LayerId.ARM, layerClickListener)
                        .addRegion(LayerRegion.center, inflateView(R.layout.template_miva_title_arm),
                            5, LayerId.OPU, LayerId.ARM, layerClickListener)
                        .setBackgroundRes(R.color.background_general_black)
                        .setLayerSpacing(layerSpacing);

                    watchScreen.getLayer(LayerId.ARM).getRegion(LayerRegion.content)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.ARM).getRegion(LayerRegion.left)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.ARM).getRegion(LayerRegion.center)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.ARM).getBodyContent()
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));

                } catch (Exception e) {
                    LOG.error(e, "LayerItem.ARM");
                }
                // AUTO screen
                try {
                    // The AUTO and VIDEOGRAM layers return to the OPU list.
                    LayerSpacing spacing = layerSpacing;
                    spacing.putRatio(LayerId.AUTO, getString(R.string.tag_navigator),  NAVIGATOR_RATIO);
                    spacing.putRatio(LayerId.AUTO, getString(R.string.tag_body),  BODY_RATIO);
                    spacing.putRatio(LayerId.AUTO, getString(R.string.tag_navigator_left), LEFT_RATIO);

                    watchScreen.configure(screenLayout, LayerId.AUTO)
                        .setNavigator(inflateView(R.layout.template_miva_navigator), null, autoPanel,
                            null, null)
                        .addRegion(LayerRegion.left, inflateView(R.layout.template_miva_back),
                            5, LayerId.OPU, LayerId.AUTO, layerClickListener)
                        .addRegion(LayerRegion.center, inflateView(R.layout.template_miva_title_auto),
                            5, LayerId.OPU, LayerId.AUTO, layerClickListener)
                        .setBackgroundRes(R.color.background_general_black)
                        .setLayerSpacing(layerSpacing);

                    watchScreen.getLayer(LayerId.AUTO).getRegion(LayerRegion.content)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.AUTO).getRegion(LayerRegion.left)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.AUTO).getRegion(LayerRegion.center)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.AUTO).getBodyContent()
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                } catch (Exception e) {
                    LOG.error(e, "LayerItem.AUTO");
                }
                // VIDEOGRAM screen
                try {
                    LayerSpacing spacing = layerSpacing;
                    spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
                    spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_body), BODY_RATIO);
                    spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_navigator_left), LEFT_RATIO);

                    watchScreen.configure(screenLayout, LayerId.VIDEOGRAM)
                        .setNavigator(inflateView(R.layout.template_miva_navigator), null,
                            videogramPanel, null, null)
                        .addRegion(LayerRegion.left, inflateView(R.layout.template_miva_back),
                            5, LayerId.OPU, LayerId.VIDEOGRAM,
                            layerClickListener)
                        .addRegion(LayerRegion.center,
                            inflateView(R.layout.template_miva_title_videogram),
                            5, LayerId.OPU, LayerId.VIDEOGRAM,
                            layerClickListener)
                        .setBackgroundRes(R.color.background_general_black)
                        .setLayerSpacing(layerSpacing);
                    watchScreen.getLayer(LayerId.VIDEOGRAM).getRegion(LayerRegion.content)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.VIDEOGRAM).getRegion(LayerRegion.left)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.VIDEOGRAM).getRegion(LayerRegion.center)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.VIDEOGRAM).getBodyContent()
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));

                } catch (Exception e) {
                    LOG.error(e, "LayerItem.VIDEOGRAM");
                }
                // VIDEOGRAM_DETAIL screen
                try {
                    // The detail layer returns to VIDEOGRAM rather than to the OPU list.
                    LayerSpacing spacing = layerSpacing;
                    spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_navigator),  NAVIGATOR_RATIO);
                    spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_body),  BODY_RATIO);
                    spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_navigator_left), LEFT_RATIO);

                    watchScreen.configure(screenLayout, LayerId.VIDEOGRAM_DETAIL)
                        .setNavigator(inflateView(R.layout.template_miva_navigator), null,
                            videogramDetailPanel, null, null)
                        .addRegion(LayerRegion.left, inflateView(R.layout.template_miva_back),
                            5, LayerId.VIDEOGRAM, LayerId.VIDEOGRAM_DETAIL,
                            layerClickListener)
                        .addRegion(LayerRegion.center,
                            inflateView(R.layout.template_miva_title_videogram_detail),
                            5, LayerId.VIDEOGRAM, LayerId.VIDEOGRAM_DETAIL,
                            layerClickListener)
                        .setBackgroundRes(R.color.background_general_black)
                        .setLayerSpacing(layerSpacing);
                    watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).getRegion(LayerRegion.content)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).getRegion(LayerRegion.left)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).getRegion(LayerRegion.center)
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));
                    watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).getBodyContent()
                        .setBackgroundColor(getResources().getColor(R.color.background_general_black));

                } catch (Exception e) {
                    LOG.error(e, "LayerItem.VIDEOGRAM_DETAIL");
                }
                watchScreen.setDefaultLayer(LayerId.HOME);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // watchScreen is added first, then three status views are re-added. addLayer
                // removes and re-adds them, which moves them after watchScreen in the content
                // view, so they draw above it.
                addLayer(watchScreen, params);
                addLayer(connectingView, params);
                addLayer(loginTimeoutView, params);
                addLayer(loginingView, params);

                // bindViews looks its views up through the activity's findViewById, so it has to
                // run after watchScreen is attached to the content view.
                bindViews();
                layoutReady = true;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // periodicRefresh starts polling one second later. The following call shows the layers at
        // once when the node is already logged in.
        BundleUtil.postDelayed(handler, periodicRefresh, 1000);
        changeViewOnConnection(null, null);
    }

    /**
     * True only when the node list is set and BundleUtil.isSet accepts its size.
     */
    private boolean isNodeAvailable() {
        return BundleUtil.isSet(nodes) ? BundleUtil.isSet(nodes.size()) : false;
    }

    /**
     * Resolves the title and arm-button views, clears their titles, and sizes the arm icons and
     * buttons from the screen size minus the round padding. It finishes by refreshing the home
     * panel.
     */
    private void bindViews() {
        opuTitle = (TextView) watchScreen.findViewById(R.id.wear_opu_title);

        armTitleIcon = (ImageView) findViewById(R.id.wear_arm_title_icon);
        armTitle = (TextView) findViewById(R.id.wear_arm_title);
        opuTitleIcon = (ImageView) findViewById(R.id.wear_opu_title_icon);
        armButtonEnableLayout = (RelativeLayout) findViewById(R.id.armButtonLayoutEnable);
        armButtonDisableLayout = (RelativeLayout) findViewById(R.id.armButtonLayoutDisable);
        armedIcon = (ImageView) findViewById(R.id.armButtonArmedIcon);
        disarmedIcon = (ImageView) findViewById(R.id.armButtonDisarmedIcon);
        stayIcon = (ImageView) findViewById(R.id.armButtonStayIcon);
        armOfflineText = (TextView) findViewById(R.id.armButtonOfflineText);
        armedButton = (Button) findViewById(R.id.armButtonArmed);
        disarmedButton = (Button) findViewById(R.id.armButtonDisarmed);
        stayButton = (Button) findViewById(R.id.armButtonStay);

        autoTitle = (TextView) findViewById(R.id.wear_auto_title);
        autoTitleIcon = (ImageView) findViewById(R.id.wear_auto_title_icon);
        videogramTitle = (TextView) findViewById(R.id.wear_videogram_title);
        videogramTitleIcon = (ImageView) findViewById(R.id.wear_videogram_title_icon);
        videogramDetailTitleText = (TextView) findViewById(R.id.wear_videogram_detail_title);
        ImageView videogramDetailTitleIcon = (ImageView) findViewById(R.id.wear_videogram_detail_title_icon);

        if(BundleUtil.isSet(armTitle)){
            armTitle.setText(null);
        }
        if (BundleUtil.isSet(opuTitle)){
            opuTitle.setText(null);
            // Tapping the OPU title returns to HOME from any OPU list.
            opuTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    watchScreen.showLayer("layout", LayerId.HOME);
                }
            });
        }
        if (BundleUtil.isSet(autoTitle)){
            autoTitle.setText(null);
        }
        if (BundleUtil.isSet(videogramTitle)){
            videogramTitle.setText(null);
        }
        if (BundleUtil.isSet(videogramDetailTitleText)){
            videogramDetailTitleText.setText(null);
        }

        // On round screens the padding is subtracted before sizing. A 320 x 320 screen with
        // horizontal padding 20 and top and bottom padding 30 leaves dWidth 280 and dHeight 260.
        int dWidth = BundleUtil.screenWidth(getApplicationContext());
        int dHeight = BundleUtil.screenHeight(getApplicationContext());
        if(BundleUtil.isSet(screenShape))
            switch (screenShape) {
                case MOTO_ROUND:
                case ROUND: {
                    int wPadding = roundMetrics.getHorizontalPadding();
                    LOG.setLevel(0);
                    LOG.info("wPadding:" + wPadding);
                    (watchScreen.getLayer(LayerId.HOME).findViewById(R.id.layerRound)).setPadding(wPadding, roundMetrics.getTopPadding(), wPadding, roundMetrics.getBottomPadding());
                    (watchScreen.getLayer(LayerId.OPU).findViewById(R.id.layerRound)).setPadding(wPadding, roundMetrics.getTopPadding(), wPadding, roundMetrics.getBottomPadding());
                    (watchScreen.getLayer(LayerId.ARM).findViewById(R.id.layerRound)).setPadding(wPadding, roundMetrics.getTopPadding(), wPadding, roundMetrics.getBottomPadding());
                    (watchScreen.getLayer(LayerId.AUTO).findViewById(R.id.layerRound)).setPadding(wPadding, roundMetrics.getTopPadding(), wPadding, roundMetrics.getBottomPadding());
                    (watchScreen.getLayer(LayerId.VIDEOGRAM).findViewById(R.id.layerRound)).setPadding(wPadding, roundMetrics.getTopPadding(), wPadding, roundMetrics.getBottomPadding());
                    (watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).findViewById(R.id.layerRound)).setPadding(wPadding, roundMetrics.getTopPadding(), wPadding, roundMetrics.getBottomPadding());
                    (watchScreen.getLayer(LayerId.HOME).findViewById(R.id.layerPanelNavigator)).setPadding(roundMetrics.getNavigatorPadding(), 0, roundMetrics.getNavigatorPadding(), 0);
                    (watchScreen.getLayer(LayerId.OPU).findViewById(R.id.layerPanelNavigator)).setPadding(roundMetrics.getNavigatorPadding(), 0, roundMetrics.getNavigatorPadding(), 0);
                    (watchScreen.getLayer(LayerId.ARM).findViewById(R.id.layerPanelNavigator)).setPadding(roundMetrics.getNavigatorPadding(), 0, roundMetrics.getNavigatorPadding(), 0);
                    (watchScreen.getLayer(LayerId.AUTO).findViewById(R.id.layerPanelNavigator)).setPadding(roundMetrics.getNavigatorPadding(), 0, roundMetrics.getNavigatorPadding(), 0);
                    (watchScreen.getLayer(LayerId.VIDEOGRAM).findViewById(R.id.layerPanelNavigator)).setPadding(roundMetrics.getNavigatorPadding(), 0, roundMetrics.getNavigatorPadding(), 0);
                    (watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).findViewById(R.id.layerPanelNavigator)).setPadding(roundMetrics.getNavigatorPadding(), 0, roundMetrics.getNavigatorPadding(), 0);

                    (watchScreen.getLayer(LayerId.HOME).findViewById(R.id.layerRound)).setBackgroundColor(watchScreen.getLayer(LayerId.HOME).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.OPU).findViewById(R.id.layerRound)).setBackgroundColor(watchScreen.getLayer(LayerId.OPU).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.ARM).findViewById(R.id.layerRound)).setBackgroundColor(watchScreen.getLayer(LayerId.ARM).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.AUTO).findViewById(R.id.layerRound)).setBackgroundColor(watchScreen.getLayer(LayerId.AUTO).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.VIDEOGRAM).findViewById(R.id.layerRound)).setBackgroundColor(watchScreen.getLayer(LayerId.VIDEOGRAM).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).findViewById(R.id.layerRound)).setBackgroundColor(watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).findViewById(R.id.layerPanel).getSolidColor());

                    (watchScreen.getLayer(LayerId.HOME).findViewById(R.id.layerPanelNavigator)).setBackgroundColor(watchScreen.getLayer(LayerId.HOME).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.OPU).findViewById(R.id.layerPanelNavigator)).setBackgroundColor(watchScreen.getLayer(LayerId.OPU).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.ARM).findViewById(R.id.layerPanelNavigator)).setBackgroundColor(watchScreen.getLayer(LayerId.ARM).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.AUTO).findViewById(R.id.layerPanelNavigator)).setBackgroundColor(watchScreen.getLayer(LayerId.AUTO).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.VIDEOGRAM).findViewById(R.id.layerPanelNavigator)).setBackgroundColor(watchScreen.getLayer(LayerId.VIDEOGRAM).findViewById(R.id.layerPanel).getSolidColor());
                    (watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).findViewById(R.id.layerPanelNavigator)).setBackgroundColor(watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).findViewById(R.id.layerPanel).getSolidColor());

                    dWidth = dWidth - wPadding * 2;
                    dHeight = dHeight - roundMetrics.getTopPadding() - roundMetrics.getBottomPadding();
                    break;
                }
                default:
                    break;
            }
        // All sizes use integer division and truncate. With the 280 x 260 example and an 18 px
        // font, sideMargin is 6, icons are 64 x 59, buttons are 140 x 46, and buttonMargin is 260
        // * 4 / 100 + 6 = 16.
        int fontSize = (int) getResources().getDimension(R.dimen.fontsize_18);
        int sideMargin = fontSize / 3;
        int iconWidth = dWidth * 23 / 100;
        int iconHeight = dHeight * 23 / 100;
        RelativeLayout.LayoutParams armedPar = BundleUtil.layout(armedIcon, iconWidth, iconHeight, fontSize, 0, sideMargin, sideMargin);
        // The icons form a left column with armed above disarmed, disarmed centered vertically and
        // stay below it. The buttons form the same column on the right.
        armedPar.addRule(RelativeLayout.ABOVE, disarmedIcon.getId());
        armedPar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams disarmedPar = BundleUtil.layout(disarmedIcon, iconWidth, iconHeight, fontSize, 0, sideMargin, sideMargin);
        disarmedPar.addRule(RelativeLayout.CENTER_VERTICAL);
        disarmedPar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams stayPar = BundleUtil.layout(stayIcon, iconWidth, iconHeight, fontSize, 0, sideMargin, sideMargin);
        stayPar.addRule(RelativeLayout.BELOW, disarmedIcon.getId());
        stayPar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int buttonWidth = dWidth * 50 / 100;
        int buttonHeight = dHeight * 18 / 100;
        int buttonMargin = dHeight * 4 / 100 + sideMargin;
        RelativeLayout.LayoutParams armedButtonPar = BundleUtil.layout(armedButton, buttonWidth, buttonHeight, 0, 0, fontSize, buttonMargin);
        armedButtonPar.addRule(RelativeLayout.ABOVE, disarmedButton.getId());
        armedButtonPar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams disarmedButtonPar = BundleUtil.layout(disarmedButton, buttonWidth, buttonHeight, 0, 0, fontSize, buttonMargin);
        disarmedButtonPar.addRule(RelativeLayout.CENTER_VERTICAL);
        disarmedButtonPar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams stayButtonPar = BundleUtil.layout(stayButton, buttonWidth, buttonHeight, 0, 0, fontSize, buttonMargin);
        stayButtonPar.addRule(RelativeLayout.BELOW, disarmedButton.getId());
        stayButtonPar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Each title takes a text color that contrasts with its layer's background resource, and
        // only when both the resource id and the title view are set.
        if (BundleUtil.isSet(watchScreen.getLayer(LayerId.ARM).getBackgroundColorResourceId()) && BundleUtil.isSet(armTitle)) {
            armTitle.setTextColor(getColorForBackground(watchScreen.getLayer(LayerId.ARM)
                .getBackgroundColorResourceId()));
        }
        if (BundleUtil.isSet(watchScreen.getLayer(LayerId.OPU).getBackgroundColorResourceId()) && BundleUtil.isSet(opuTitle)) {
            opuTitle.setTextColor(getColorForBackground(watchScreen.getLayer(LayerId.OPU)
                .getBackgroundColorResourceId()));
        }
        if (BundleUtil.isSet(watchScreen.getLayer(LayerId.AUTO).getBackgroundColorResourceId()) && BundleUtil.isSet(autoTitle)) {
            autoTitle.setTextColor(getColorForBackground(watchScreen.getLayer(LayerId.AUTO)
                .getBackgroundColorResourceId()));
        }
        if (BundleUtil.isSet(watchScreen.getLayer(LayerId.VIDEOGRAM).getBackgroundColorResourceId()) && BundleUtil.isSet(videogramTitle)) {
            videogramTitle.setTextColor(getColorForBackground(watchScreen.getLayer(LayerId.VIDEOGRAM)
                .getBackgroundColorResourceId()));
        }
        if (BundleUtil.isSet(watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL).getBackgroundColorResourceId()) && BundleUtil.isSet(videogramDetailTitleText)) {
            videogramDetailTitleText.setTextColor(getColorForBackground(watchScreen.getLayer(LayerId.VIDEOGRAM_DETAIL)
                .getBackgroundColorResourceId()));
        }
        invalidateHomePanel();
    }

    /**
     * Forces a fresh connection: a connected client is disconnected first, then connect is called.
     */
    private void reconnectApi() {
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        apiClient.connect();
    }

    /**
     * Asks for the connected nodes (the answer goes to nodeListener) and attaches the message and
     * data listeners. Without a client it does nothing.
     */
    private void registerListeners() {
        if(BundleUtil.isSet(apiClient)){
            Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(nodeListener);
            Wearable.MessageApi.addListener(apiClient, messageListener);
            Wearable.DataApi.addListener(apiClient, dataListener);
        }
    }

    /**
     * Shows the arm screen for the OPU in the watchScreen tag. The enabled layout appears only
     * when an OPU list with ids exists; otherwise the disabled layout shows the no-OPU text.
     */
    private void updateArmButtons() {
        if (BundleUtil.isSet(opuList) && BundleUtil.isSet(opuList.length()) && BundleUtil.isSet(opuIds)) {

            if(BundleUtil.isSet(armButtonEnableLayout)) armButtonEnableLayout.setVisibility(View.VISIBLE);
            if(BundleUtil.isSet(armButtonDisableLayout))  armButtonDisableLayout.setVisibility(View.INVISIBLE);
        } else {
            if(BundleUtil.isSet(armButtonEnableLayout)) armButtonEnableLayout.setVisibility(View.INVISIBLE);
            if(BundleUtil.isSet(armButtonDisableLayout))  armButtonDisableLayout.setVisibility(View.VISIBLE);
            if(BundleUtil.isSet(armOfflineText))  armOfflineText.setText(getString(R.string.no_opu));
        }

        // Per-button state is applied only when armButtonStates has an entry for the selected OPU.
        if (BundleUtil.isSet(armButtonStates) && armButtonStates.length() > 0 && BundleUtil.isSet(watchScreen) && BundleUtil.isSet(watchScreen.getTag())) {
            String currentOpuId = (String) watchScreen.getTag();
            if (BundleUtil.isSet(currentOpuId) && BundleUtil.isSet(armButtonStates.optJSONObject(currentOpuId))) {
                JSONObject button = armButtonStates.optJSONObject(currentOpuId);
                // An OPU counts as online when ARM_BUTTON_OFFLINE is 0, which includes a missing
                // key, since optInt returns 0. Each button counts as set when its key is 1.
                boolean onlineStatus = button.optInt(DataKey.ARM_BUTTON_OFFLINE.name()) == 0 ? true: false;
                boolean isArmed = button.optInt(DataKey.ARM_BUTTON_ARMED.name()) == 1 ? true : false;
                boolean isDisarmed = button.optInt(DataKey.ARM_BUTTON_DISARMED.name()) == 1 ? true : false;
                boolean isStay = button.optInt(DataKey.ARM_BUTTON_STAY.name()) == 1 ? true : false;
                int armedVis = isArmed ? View.VISIBLE : View.INVISIBLE;
                int disarmedVis = isDisarmed ? View.VISIBLE : View.INVISIBLE;
                int stayVis = isStay ? View.VISIBLE : View.INVISIBLE;
                LOG.setLevel(0);
                LOG.info("setupArm:"+button +" onlineStatus:"+onlineStatus+" isArmed:"+isArmed+" isDisarmed:"+isDisarmed+" isStay:"+isStay );
                if(BundleUtil.isSet(armButtonEnableLayout)) armButtonEnableLayout.setVisibility(View.VISIBLE);
                if(BundleUtil.isSet(armButtonDisableLayout))  armButtonDisableLayout.setVisibility(View.INVISIBLE);
                // While a command or status is still pending, the buttons are cleared so they
                // cannot be pressed twice.
                if (armSyncPending) {
                    clearArmButtons();
                }else{
                    if(onlineStatus) {
                        setArmButtonListener(armButtonClickListener);
                    }else{
                        setArmButtonListener(null);
                        armedButton.setEnabled(false);
                        disarmedButton.setEnabled(false);
                        stayButton.setEnabled(false);
                        armedButton.setClickable(false);
                        disarmedButton.setClickable(false);
                        stayButton.setClickable(false);

                        armedIcon.setVisibility(armedVis);
                        disarmedIcon.setVisibility(disarmedVis);
                        stayIcon.setVisibility(stayVis);

                        armedIcon.setActivated(!isArmed);
                        disarmedIcon.setActivated(!isDisarmed);
                        stayIcon.setActivated(!isStay);
                    }
                    // The pressed state mirrors the state reported for each button, online or
                    // offline.
                    armedButton.setPressed(isArmed);
                    disarmedButton.setPressed(isDisarmed);
                    stayButton.setPressed(isStay);
                }

            }
        }
    }

    /**
     * Enables the auto panel when a non-empty auto list with ids exists. When no OPU is selected
     * yet, the first auto id is adopted as the watchScreen tag.
     */
    private void updateAutoView() {
        if(BundleUtil.isSet(autoPanel)) {
            String defaultOpuId = null;
            if (BundleUtil.isSet(autoList) && BundleUtil.isSet(autoList.length()) && BundleUtil.isSet(autoIds)) {
                if (BundleUtil.isSet(watchScreen)) {
                    if (!BundleUtil.isSet(watchScreen.getTag())) {
                        defaultOpuId = autoIds.optString(0);
                        if (BundleUtil.isSet(defaultOpuId)) {
                            autoMenu = autoMenus.get(defaultOpuId);
                            watchScreen.setTag(defaultOpuId);
                        }
                    }
                }
                autoPanel.setEnable(true);
                LOG.setLevel(0);
                LOG.info("setupAuto enable. opuAutoList:" + autoList + " opuAutoListId:" + autoIds + " watchScreen.getTag():" + watchScreen.getTag() + " defaultOpuId:" + defaultOpuId);
            } else {
                autoPanel.setEnable(false);
                LOG.setLevel(0);
                LOG.info("setupAuto disable.");
            }
            if(BundleUtil.isSet(watchScreen)) {
                if (BundleUtil.isSet(watchScreen.getTag())) {
                    String currentOpuId = (String) watchScreen.getTag();
                    // Without any device list an empty object stands in, so the menu is still
                    // built for the selected OPU. With a list, the entry for that OPU is used.
                    JSONObject opu = null;
                    if(!BundleUtil.isSet(autoDeviceList)){
                        opu = new JSONObject();
                    }else{
                        opu = autoDeviceList.optJSONObject(currentOpuId);
                    }
                    LOG.setLevel(0);
                    LOG.info("setupAuto opu:" + opu + " currentOpuId:" + currentOpuId);
                    if (BundleUtil.isSet(currentOpuId) && BundleUtil.isSet(opu)) {
                        LayerSpacing spacing = layerSpacing;
                        spacing.putRatio(LayerId.AUTO, getString(R.string.tag_menu_right), .20f);
                        spacing.putRatio(LayerId.AUTO, getString(R.string.tag_menu_center), .80f);
                        LOG.setLevel(0);
                        LOG.info("setupAuto opu2:" + opu + " currentOpuId:" + currentOpuId);
                        // getOrCreateAutoMenu returns the same cached panel for both calls. The
                        // rows are set to 3 after syncing, overriding the 2 set when the panel was
                        // created.
                        autoPanel.setEnableView(getOrCreateAutoMenu(currentOpuId));
                        syncOpuMenu(LayerId.AUTO, MenuState.ITEM_AUTO, getOrCreateAutoMenu(currentOpuId), opu);
                        autoMenus.get(currentOpuId).setLayerSpacing(layerSpacing).setColumns(1).setRows(3);
                    } else if (!BundleUtil.isSet(opu)) {
                        if (BundleUtil.isSet(currentOpuId)) autoList.remove(currentOpuId);
                        autoMenus.remove(currentOpuId);
                    }
                }
            }
        }
    }

    private void invalidateHomePanel() {
        homePanel.invalidate();
    }

    /**
     * Videogram counterpart of updateAutoView. The event data for the selected OPU comes from
     * videogramStore instead of a JSON field.
     */
    private boolean updateVideogramView() {
        if(BundleUtil.isSet(videogramPanel)) {
            String defaultOpuId = null;
            if (BundleUtil.isSet(videogramList) && BundleUtil.isSet(videogramList.length()) && BundleUtil.isSet(videogramIds)) {
                if (BundleUtil.isSet(watchScreen)) {
                    if (!BundleUtil.isSet(watchScreen.getTag())) {
                        defaultOpuId = videogramIds.optString(0);
                        if (BundleUtil.isSet(defaultOpuId)) {
                            videogramMenu = videogramMenus.get(defaultOpuId);
                            watchScreen.setTag(defaultOpuId);
                        }
                    }
                }
                videogramPanel.setEnable(true);
                LOG.setLevel(0);
                LOG.info("setupVideogram enable. opuVideogramList:" + videogramList + " watchScreen.getTag():" + watchScreen.getTag() + " defaultOpuId:" + defaultOpuId);
            } else {
                videogramPanel.setEnable(false);
                LOG.setLevel(0);
                LOG.info("setupVideogram disable");
            }
            if(BundleUtil.isSet(watchScreen)) {
                if (BundleUtil.isSet(watchScreen.getTag())) {
                    String currentOpuId = (String) watchScreen.getTag();
                    JSONObject opu = videogramStore.getOpuEvents(currentOpuId);
                    if (BundleUtil.isSet(currentOpuId) && BundleUtil.isSet(opu)) {
                        LayerSpacing spacing = layerSpacing;
                        // The videogram rows split 0.10 / 0.75 / 0.15 across left, center and
                        // right, which adds up to 1.
                        spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_menu_center), .75f);
                        spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_menu_left), .10f);
                        spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_menu_left_scale), 1.0f);
                        spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_menu_right), .15f);
                        spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_menu_right_scale), .9f);
                        videogramPanel.setEnableView(getOrCreateVideogramMenu(currentOpuId));
                        LOG.setLevel(0);
                        LOG.info("setupVideogram currentOpuId:" + currentOpuId + "\nvideogramData:"+videogramStore.dump());
                        syncOpuMenu(LayerId.VIDEOGRAM, MenuState.ITEM_VIDEO_GRAM, getOrCreateVideogramMenu(currentOpuId), opu);
                        videogramMenus.get(currentOpuId).setLayerSpacing(layerSpacing).setColumns(1).setRows(3);
                    } else if (!BundleUtil.isSet(opu)) {
                        // An OPU without stored events is removed from videogramList, and its
                        // cached menu is discarded.
                        if (BundleUtil.isSet(currentOpuId)) videogramList.remove(currentOpuId);

                        videogramMenus.remove(currentOpuId);
                    }
                }
            }
        }
        return false;
    }

    private void requestArmStatus() {
        sendMessageText(DataKey.ARM_STATUS, currentNodeId(), "");
    }

    /**
     * Fills the detail screen for one videogram event of the selected OPU. It returns true once
     * the event and its ipcam map are present and the menu is synced. Otherwise it asks the store
     * for the event, schedules videogramDetailTask one second later, shows progress and returns
     * false.
     */
    private boolean updateVideogramDetail(String videogramId) {
        if(BundleUtil.isSet(videogramDetailPanel)) {
            videogramStore.prepareEvent(videogramId);
            if (BundleUtil.isSet(videogramList) && BundleUtil.isSet(videogramList.length()) && BundleUtil.isSet(videogramIds)) {
                if (BundleUtil.isSet(watchScreen)) {
                    if (!BundleUtil.isSet(watchScreen.getTag())) {
                        String defaultOpuId = videogramIds.optString(0);
                        if (BundleUtil.isSet(defaultOpuId)) {
                            videogramMenu = videogramMenus.get(defaultOpuId);
                            watchScreen.setTag(defaultOpuId);
                        }
                    }
                }
                videogramDetailPanel.setEnable(true);
                LOG.setLevel(0);
                LOG.info("setupVideogramDetail enable" + videogramStore.getPendingEventIds());
            } else {
                LOG.setLevel(0);
                LOG.info("setupVideogramDetail disable");
                // The panel is enabled on both branches, so the detail screen can show progress
                // even before any videogram list has arrived.
                videogramDetailPanel.setEnable(true);
            }
            if(BundleUtil.isSet(watchScreen)){
                if (BundleUtil.isSet(watchScreen.getTag())) {
                    String currentOpuId = (String) watchScreen.getTag();
                    JSONObject opu = videogramStore.getOpuEvents(currentOpuId);
                    if (BundleUtil.isSet(opu)) {
                        // A missing event and a missing ipcam map take the same path: request,
                        // schedule a retry, show progress.
                        if (!BundleUtil.isSet(opu.optJSONObject(videogramId))) {
                            LOG.setLevel(0);
                            LOG.info("setupVideogramDetail: event not available");
                            videogramStore.requestEvent(videogramId);
                            videogramDetailTask.setPendingVideogramId(currentOpuId);
                            BundleUtil.postDelayed(handler, videogramDetailTask, 1000);
                            videogramDetailPanel.setInProgress(true);
                            return false;
                        }
                        if (!BundleUtil.isSet(opu.optJSONObject(videogramId).optJSONObject(DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name()))) {
                            LOG.setLevel(0);
                            LOG.info("setupVideogramDetail: ipcam list not available");
                            videogramStore.requestEvent(videogramId);
                            videogramDetailTask.setPendingVideogramId(currentOpuId);
                            BundleUtil.postDelayed(handler, videogramDetailTask, 1000);
                            videogramDetailPanel.setInProgress(true);
                            return false;
                        }
                        JSONObject ipcamList = opu.optJSONObject(videogramId).optJSONObject(DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name());
                        if (BundleUtil.isSet(currentOpuId) && BundleUtil.isSet(opu)) {
                            LayerSpacing spacing = layerSpacing;
                            spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_menu_left), .20f);
                            spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_menu_right), .20f);
                            spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_menu_center), .80f);
                            // The detail view is cached per event id and holds the text rows plus
                            // the detail menu, which syncOpuMenu then fills from the ipcam map.
                            videogramDetailPanel.setEnableView(createVideogramDetailView(videogramId));
                            syncOpuMenu(LayerId.VIDEOGRAM_DETAIL, MenuState.ITEM_VIDEO_GRAM_DETAIL, getOrCreateVideogramDetailMenu(videogramId), ipcamList);
                            videogramDetailMenus.get(videogramId).setLayerSpacing(layerSpacing).setColumns(1).setRows(1);
                            return true;
                        }
                        if (!BundleUtil.isSet(opu)) {
                            if (BundleUtil.isSet(currentOpuId)) videogramList.remove(currentOpuId);

                            videogramDetailMenus.remove(currentOpuId);
                            return false;
                        }
                    } else {
                        // No stored events for the OPU at all also leads to a request and a retry
                        // one second later.
                        LOG.setLevel(0);
                        LOG.info("setupVideogramDetail: opu not available");
                        videogramStore.requestEvent(videogramId);
                        videogramDetailTask.setPendingVideogramId(currentOpuId);
                        BundleUtil.postDelayed(handler, videogramDetailTask, 1000);
                        videogramDetailPanel.setInProgress(true);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every connection attempt runs on the handler thread through connectRunnable.
     */
    private void startConnecting() {
        BundleUtil.post(handler, connectRunnable);
    }

    private void requestArmButtonStatus() {
        sendMessageText(DataKey.ARM_BUTTON, currentNodeId(), "");
    }

    /**
     * One panel per OPU id, tagged with that id. Its VIDEOGRAM body tag and ratios are registered
     * when it is first created.
     */
    private ItemPanel getOrCreateVideogramMenu(String opuId) {
        if (!BundleUtil.isSet(videogramMenus.get(opuId))) {
            videogramMenus.put(opuId, new ItemPanel(getApplicationContext()));
            LayerSpacing spacing = layerSpacing;
            spacing.putTag(LayerId.VIDEOGRAM, getString(R.string.tag_body));
            spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
            spacing.putRatio(LayerId.VIDEOGRAM, getString(R.string.tag_body), BODY_RATIO);
            videogramMenus.get(opuId).setLayerSpacing(layerSpacing)
                .setColumns(1).setRows(4).setTag(opuId);
        }
        return videogramMenus.get(opuId);
    }

    /**
     * One panel per event id, tagged with that id. syncOpuMenu compares this tag with currentOpuId
     * before creating detail items.
     */
    private ItemPanel getOrCreateVideogramDetailMenu(String videogramId) {
        if (!BundleUtil.isSet(videogramDetailMenus.get(videogramId))) {
            videogramDetailMenus.put(videogramId, new ItemPanel(getApplicationContext()));
            LayerSpacing spacing = layerSpacing;
            spacing.putTag(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_body));
            spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
            spacing.putRatio(LayerId.VIDEOGRAM_DETAIL, getString(R.string.tag_body), BODY_RATIO);
            videogramDetailMenus.get(videogramId).setLayerSpacing(layerSpacing)
                .setColumns(1).setRows(4).setTag(videogramId);
        }
        return videogramDetailMenus.get(videogramId);
    }

    /**
     * Asks for the videogram devices of one OPU; the reply updates videogramStore in
     * messageListener.
     */
    private void requestVideogramDeviceList(String opuId) {
        sendMessageText(DataKey.VIDEOGRAM_DEVICE_LIST, currentNodeId(), opuId);
    }

    /**
     * Drops every cached list and OPU menu, so the polling runnables request them again, and
     * clears the store. armSyncPending becomes false so the arm buttons are no longer held
     * cleared.
     */
    private void resetState() {
        opuIds = null;
        opuList = null;
        armButtonStates = null;
        autoList = null;
        autoIds = null;
        autoDeviceList = null;
        videogramList = null;
        videogramIds = null;
        autoRetryCount = 0;
        currentOpuId = null;
        autoMenu = null;
        videogramMenu = null;
        opuMenu = null;
        videogramDetailMenu = null;
        armSyncPending = false;
        videogramStore.clear();
        opuMenus.clear();
    }

    /**
     * Returns the connected node whose id equals the message source, ignoring case, or null when
     * there is no match or no node list.
     */
    private Node findConnectedNode(String sourceNodeId) {
        if (isNodeAvailable()) {
            for (Node node : nodes) {
                if (BundleUtil.isSet(sourceNodeId) && sourceNodeId.equalsIgnoreCase(node.getId())) {
                    LOG.setLevel(0);
                    LOG.info("START");
                    LOG.info("<Connected Node>");
                    LOG.info("DisplayName  :" + node.getDisplayName());
                    LOG.info("ID           :" + node.getId());
                    LOG.info("isConnected  :" + apiClient.isConnected());
                    LOG.info("END");
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Inflates without a parent; the caller attaches the view later.
     */
    private View inflateView(int layoutId) {
        View view = layoutInflater.inflate(layoutId, null, false);
        if (BundleUtil.isSet(view)) {
            return view;
        }
        return null;
    }

    /**
     * Fills the OPU list for the screen in layer and returns createOpuItemsAndSync's result.
     * homeItemListener navigates only on true; false means a single OPU was opened directly or the
     * sync failed.
     */
    private boolean setupOpu(LayerId layer) {
        LOG.setLevel(0);
        LOG.info("setupOpu:" + layer);
        // When no OPU is selected yet, the first OPU id becomes the tag, or "1" when there are no
        // ids.
        if (BundleUtil.isSet(watchScreen) && !BundleUtil.isSet(watchScreen.getTag())) {
            String defaultOpuId;
            if (BundleUtil.isSet(opuIds) && opuIds.length() > 0) {
                defaultOpuId = opuIds.optString(0);
            } else {
                defaultOpuId = "1";
            }
            if (BundleUtil.isSet(defaultOpuId)) {
                opuMenu = opuMenus.get(defaultOpuId);
                watchScreen.setTag(defaultOpuId);
            }
        }
        opuMenu = getOrCreateOpuMenu(layer);
        JSONObject data = null;
        int noResultText = -1;
        // Each screen lists the OPUs of its own reply: videogramList, autoList or opuList.
        switch (layer) {
            case VIDEOGRAM: {
                data = videogramList;
                noResultText = R.string.no_recorded_event;
                LOG.setLevel(0);
                LOG.info("setupOpu VIDEOGRAM:" + videogramList);
                break;
            }
            case AUTO:
                data = autoList;
                noResultText = R.string.no_device_available;
                break;
            case ARM:
                data = opuList;
                noResultText = R.string.no_device_available;
                break;
            default:
                break;
        }
        LOG.setLevel(0);
        LOG.info("setupOpu:" + data);
        // A missing reply is replaced by an empty object, so the panel shows the screen's
        // no-result title instead of stale items.
        if (!BundleUtil.isSet(data)) {
            try {
                data = new JSONObject("{}");
            } catch (Exception e) {
            }
        }
        if (data.length() == 0) {
            opuPanel.setEnableNoResultView(createTitleView(noResultText));
        }
        if (BundleUtil.isSet(data) && data.length() >= 0) {
            LOG.setLevel(0);
            LOG.info("setupOpu:" + data);
            opuPanel.setEnableView(opuMenu);
            return createOpuItemsAndSync(opuMenu, layer, data);
        }
        return false;
    }

    @Override
    public void onResult(int resultCode, Bundle bundle) {
        EventType event = EventType.fromOrdinal(resultCode);
        LOG.setLevel(0);
        LOG.info("START");
        LOG.info("<MessageBroker>" + hashCode());
        LOG.info("resultCode:" + event.name());
        LOG.info("resultData:" + bundle);
        LOG.info("END");
        // PEER_CREATE and PEER_CONNECTED reconnect and re-query the node list after 2 s.
        // PEER_DISCONNECTED only reconnects.
        switch (event) {
            case PEER_CREATE:
                startConnecting();
                BundleUtil.postDelayed(handler, requestNodesRunnable, 2000);
                break;
            case PEER_CONNECTED:
                startConnecting();
                BundleUtil.postDelayed(handler, requestNodesRunnable, 2000);
                break;
            case PEER_DISCONNECTED:
                startConnecting();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the detail view of one event once: five tagged label rows, then the detail menu. On
     * every call it refreshes the texts from the store's event.
     */
    private View createVideogramDetailView(String videogramId) {
        JSONObject event = videogramStore.getEvent(videogramId);
        LinearLayout layout;
        if (!BundleUtil.isSet(videogramDetailLayouts.get(videogramId))) {
            layout = new LinearLayout(getApplicationContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) getResources().getDimension(R.dimen.standard_padding);
            BundleUtil.layout(layout, -1, -1, 0, 0, 0, 0);
            // Each row's TextView is tagged "<eventId>-<field>", for example "e7-timeText", so the
            // lookups below find the rows again when the layout is reused.
            RelativeLayout timeLayout = createLabelLayout("", 11, false, videogramId + "-timeText", -1, -2, padding, 0, padding, 0);
            RelativeLayout opuLayout = createLabelLayout("", 11, false, videogramId + "-opuText", -1, -2, padding, 0, padding, 0);
            RelativeLayout devicesLayout = createLabelLayout("", 11, false, videogramId + "-devicesText", -1, -2, padding, 0, padding, 0);
            RelativeLayout typeLayout = createLabelLayout("", 11, false, videogramId + "-typeText", -1, -2, padding, 0, padding, 0);
            RelativeLayout eventIdLayout = createLabelLayout("", 11, false, videogramId + "-eventIdText", -1, -2, padding, 0, padding, 0);
            layout.addView(timeLayout);
            layout.addView(opuLayout);
            layout.addView(devicesLayout);
            layout.addView(typeLayout);
            layout.addView(eventIdLayout);
            layout.addView(getOrCreateVideogramDetailMenu(videogramId));
            videogramDetailLayouts.put(videogramId, layout);
        } else {
            layout = videogramDetailLayouts.get(videogramId);
        }
        TextView timeText = (TextView) layout.findViewWithTag(videogramId + "-timeText");
        TextView opuText = (TextView) layout.findViewWithTag(videogramId + "-opuText");
        TextView devicesText = (TextView) layout.findViewWithTag(videogramId + "-devicesText");
        TextView typeText = (TextView) layout.findViewWithTag(videogramId + "-typeText");
        TextView eventIdText = (TextView) layout.findViewWithTag(videogramId + "-eventIdText");
        if (BundleUtil.isSet(event)) {
            if (BundleUtil.isSet(timeText)) {
                timeText.setText(event.optString(DataKey.VIDEOGRAM_EVENT_TIME.name()));
            }
            // The OPU row is filled only when opuList has an entry for the event's GEM_OPU_ID;
            // otherwise it keeps its previous text.
            if (BundleUtil.isSet(opuText) && BundleUtil.isSet(opuList)
                    && BundleUtil.isSet(opuList.optJSONObject(event.optString(DataKey.GEM_OPU_ID.name())))) {
                opuText.setText(getResources().getString(R.string.opu) + ": "
                        + opuList.optJSONObject(event.optString(DataKey.GEM_OPU_ID.name())).optString(DataKey.GEM_OPU_NAME.name()));
            }
            if (BundleUtil.isSet(devicesText)) {
                devicesText.setText(getResources().getString(R.string.trig_device) + ": "
                        + event.optString(DataKey.VIDEOGRAM_EVENT_DISPLAY.name()));
            }
            if (BundleUtil.isSet(typeText)) {
                typeText.setText(getResources().getString(R.string.trig_type) + ": "
                        + event.optString(DataKey.VIDEOGRAM_EVENT_VALUENAME.name()));
            }
            if (BundleUtil.isSet(eventIdText)) {
                eventIdText.setText(getResources().getString(R.string.event_id) + ": "
                        + event.optString(DataKey.VIDEOGRAM_EVENT_ID.name()));
            }
        }
        return videogramDetailLayouts.get(videogramId);
    }

    /**
     * Opens the detail screen of an event that came from a notification. messageListener fills it
     * and schedules it 1.5 s after the matching device list arrives.
     */
    class NotificationVideogramTask implements Runnable {
        public String pendingEventId = "";

        public String pendingOpuId = "";

        public void setPendingEvent(String videogramId, String opuId) {
            pendingEventId = videogramId;
            pendingOpuId = opuId;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // currentOpuId takes the event id, while the tag takes the OPU uid;
                        // syncOpuMenu relies on this pair when building the detail items.
                        currentOpuId = NotificationVideogramTask.this.pendingEventId;
                        watchScreen.setTag(NotificationVideogramTask.this.pendingOpuId);
                        videogramDetailTitleText.setText(videogramStore
                                .getEvent(currentOpuId)
                                .optString(DataKey.VIDEOGRAM_EVENT_VALUENAME.name()));
                        updateVideogramDetail(currentOpuId);
                        watchScreen.showLayer("from notification", LayerId.VIDEOGRAM_DETAIL);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Retry step for updateVideogramDetail. It asks again for the device list of the OPU id given
     * to setPendingVideogramId, then runs videogramDetailRunnable 3 s later to retry the pending
     * events.
     */
    class VideogramDetailTask implements Runnable {
        public String pendingVideogramId = "";

        public void setPendingVideogramId(String opuId) {
            pendingVideogramId = opuId;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestVideogramDeviceList(pendingVideogramId);
                    BundleUtil.postDelayed(handler, videogramDetailRunnable, 3000);
                }
            });
        }
    }

    /**
     * Retries the arm status after a button press. A press at t = 0 leads to requests at 2, 4 and
     * 6 s. At 8 s it gives up: armSyncPending is cleared and the buttons are redrawn. An
     * ARM_STATUS reply cancels the chain through resetRetries.
     */
    class ArmButtonRetryTask implements Runnable {
        public int retryCount = 0;

        public void resetRetries() {
            BundleUtil.removeCallbacks(handler, this);
            retryCount = 0;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (retryCount < 3) {
                        retryCount++;
                        requestArmStatus();
                        armSyncPending = true;
                        BundleUtil.postDelayed(handler, armButtonRetryTask, 2000);
                    } else {
                        armSyncPending = false;
                        BundleUtil.post(handler, armDisplayRunnable);
                    }
                }
            });
        }
    }

    /**
     * Runs on the handler thread. It builds the client once, connects only when not already
     * connected, and registers the listeners.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.setLevel(0);
            LOG.info("connectWear");
            if (!BundleUtil.isSet(apiClient)) {
                apiClient = buildApiClient();
            }
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
            registerListeners();
        }
    };

    /**
     * These timeouts fire 5 s after changeViewOnConnection schedules them, unless a later
     * connection state cancels them first.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            changeViewOnConnection(DataKey.GEM_BYE_CONNECT_TIMEOUT, null);
        }
    };

    private Runnable loginTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            changeViewOnConnection(DataKey.GEM_BYE_LOGIN_TIMEOUT, null);
        }
    };

    /**
     * Polls every 500 ms until the videogram item exists, then sets its state on the UI thread.
     * The Retry variant does the same as a separate Runnable, so posting or removing one chain
     * does not touch the other.
     */
    private Runnable showVideogramMenuWhenReady = new Runnable() {
        @Override
        public void run() {
            if (BundleUtil.isSet(videogramItem)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videogramItem.setState(MenuState.MENU_VIDEO_GRAM, true, true);
                    }
                });
            } else {
                BundleUtil.postDelayed(handler, showVideogramMenuWhenReady, 500);
            }
        }
    };

    private Runnable showVideogramMenuWhenReadyRetry = new Runnable() {
        @Override
        public void run() {
            if (BundleUtil.isSet(videogramItem)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videogramItem.setState(MenuState.MENU_VIDEO_GRAM, true, true);
                    }
                });
            } else {
                BundleUtil.postDelayed(handler, showVideogramMenuWhenReadyRetry, 500);
            }
        }
    };

    /**
     * The same waiting pattern for the auto item. AUTO_STATUS posts the plain variant after a
     * parsed reply and the Retry variant on its other branch.
     */
    private Runnable showAutoMenuWhenReady = new Runnable() {
        @Override
        public void run() {
            if (BundleUtil.isSet(autoItem)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        autoItem.setState(MenuState.MENU_AUTO, true, true);
                    }
                });
            } else {
                BundleUtil.postDelayed(handler, showAutoMenuWhenReady, 500);
            }
        }
    };

    private Runnable showAutoMenuWhenReadyRetry = new Runnable() {
        @Override
        public void run() {
            if (BundleUtil.isSet(autoItem)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        autoItem.setState(MenuState.MENU_AUTO, true, true);
                    }
                });
            } else {
                BundleUtil.postDelayed(handler, showAutoMenuWhenReadyRetry, 500);
            }
        }
    };

    /**
     * Receives every reply from the node. It drops duplicates, stores the payload in the field for
     * its DataKey, and posts the follow-up runnables that request more data or redraw.
     */
    private com.google.android.gms.wearable.MessageApi.MessageListener messageListener = new com.google.android.gms.wearable.MessageApi.MessageListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onMessageReceived(MessageEvent messageEvent) {
            String data = "";
            int requestId = messageEvent.getRequestId();
            LOG.setLevel(0);
            LOG.info("START");
            LOG.info("<Node Message> " + hashCode());
            LOG.info("RequestId    :" + requestId);
            LOG.info("END");
            // Skip a message whose time key lies within a second of the last handled one.
            if (Math
                .abs(lastMessageTime - (System.currentTimeMillis() + requestId * 1000)) < 1000) {
                return;
            } else {
                lastMessageTime = System.currentTimeMillis() + requestId * 1000;
            }
            if (BundleUtil.isSet(messageEvent.getData())) {
                data = new String(messageEvent.getData());
            }
            // The message path is the DataKey name, matching what sendMessage uses as the path.
            DataKey type = DataKey.fromName(messageEvent.getPath());
            isActive();
            setActive(true);

            if(type.equals(DataKey.VIDEOGRAM_EVENT_MESSAGE)){
                LOG.setLevel(0);
                LOG.info("START");
                LOG.info("<Node Message> " + hashCode());
                LOG.info("Path         :" + type);
                LOG.info("RequestId    :" + requestId);
                LOG.info("SourceNodeId :" + (BundleUtil.isSet(connectedNode) ? connectedNode.getDisplayName()
                        + " (" + messageEvent.getSourceNodeId() + ")" : messageEvent.getSourceNodeId()));
                LOG.info("END");
            }else {
                LOG.setLevel(0);
                LOG.info("START");
                LOG.info("<Node Message> " + hashCode());
                LOG.info("Path         :" + type);
                LOG.info("RequestId    :" + requestId);
                LOG.info("Data     :" + data);
                LOG.info("SourceNodeId :" + (BundleUtil.isSet(connectedNode) ? connectedNode.getDisplayName()
                        + " (" + messageEvent.getSourceNodeId() + ")" : messageEvent.getSourceNodeId()));
                LOG.info("END");
            }
            // Replies are sent back to the node that spoke last, through currentNodeId.
            nodeId = messageEvent.getSourceNodeId();
            if (BundleUtil.isSet(type)) {
                switch (type) {
                    case ARM_BUTTON: {
                        try {
                            // The new states are redrawn through armDisplayRunnable, which waits
                            // for the layout.
                            armButtonStates = new JSONObject(data);
                            BundleUtil.post(handler, armDisplayRunnable);
                            LOG.setLevel(0);
                            LOG.info("armButtonStatus:" + String.valueOf(armButtonStates));
                        } catch (Exception e) {
                            LOG.error(e, "ARM_BUTTON messageListener");
                        }
                        break;
                    }
                    case ARM_STATUS: {
                        // armButtonRunnable fetches button states only while armButtonStates is
                        // still null. The status reply also ends any pending arm sync and stops
                        // the retries.
                        BundleUtil.post(handler, armButtonRunnable);
                        armSyncPending = false;

                        // An empty payload becomes -1, which armStatusRunnable shows as
                        // MENU_ARMED_ZERO.
                        if(!data.isEmpty()){
                            armStatus = Integer.valueOf(data);
                        }else{
                            armStatus = -1;
                        }
                        LOG.setLevel(0);
                        LOG.info("ARM_STATUS status data:" + data + "  " + String.valueOf(armStatus));

                        BundleUtil.post(handler, armStatusRunnable);
                        BundleUtil.post(handler, armDisplayRunnable);
                        armButtonRetryTask.resetRetries();
                        break;
                    }
                    case VIDEOGRAM_DEVICE_LIST: {
                        try {
                            videogramStore.updateDevices(data);
                            BundleUtil.post(handler, videogramDisplayRunnable);
                            // A notification event waiting for this list is handed over here, 1.5
                            // s later, and the detail opened that way is marked so that back goes
                            // to HOME.
                            if(pendingEventId!=null && !pendingEventId.equals("")){
                                autoRetryCount = 0;
                                notificationVideogramTask.setPendingEvent(pendingEventId, pendingOpuUid);
                                BundleUtil.postDelayed(handler, notificationVideogramTask, 1500);
                                pendingOpuUid = null;
                                pendingEventId = null;
                                pendingNotification = true;
                            }
                        } catch (Exception e) {
                            LOG.error(e, "VIDEOGRAM_DEVICE_LIST messageListener");
                        }
                        break;
                    }
                    case VIDEOGRAM_EVENT_MESSAGE: {
                        byte[] thumbnailByteArray = messageEvent.getData();
                        BitmapFactory.decodeByteArray(
                            thumbnailByteArray, 0, thumbnailByteArray.length);
                        break;
                    }
                    case VIDEOGRAM_STATUS: {
                        try {
                            videogramList = new JSONObject(data);
                            LOG.setLevel(0);
                            LOG.info("opuVideogramList:" + String.valueOf(videogramList));
                        } catch (Exception e) {
                            LOG.error(e, "VIDEOGRAM_STATUS messageListener");
                        }
                        break;
                    }
                    case AUTO_DEVICE_LIST: {
                        try {
                            autoDeviceList = new JSONObject(data);
                            BundleUtil.post(handler, autoDisplayRunnable);
                            LOG.setLevel(0);
                            LOG.info("opuAutoDeviceList:" + String.valueOf(autoDeviceList));
                        } catch (Exception e) {
                            LOG.error(e, "AUTO_DEVICE_LIST messageListener");
                        }
                        break;
                    }
                    case AUTO_STATUS: {
                        try {
                            // autoIds is read on the UI thread. A parsed reply schedules the
                            // device-list request 1 s later and shows the auto item once it
                            // exists.
                            autoList = new JSONObject(data);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BundleUtil.isSet(autoList) && autoList.length() >= 0) {
                                        autoIds = autoList.names();
                                        BundleUtil.postDelayed(handler, autoDeviceListRunnable, 1000);
                                        BundleUtil.post(handler, showAutoMenuWhenReady);
                                    } else {
                                        autoList = null;
                                        autoIds = null;
                                        BundleUtil.postDelayed(handler, autoStatusRunnable, 1000);
                                        BundleUtil.post(handler, showAutoMenuWhenReadyRetry);
                                    }
                                }
                            });
                            LOG.setLevel(0);
                            LOG.info("opuAutoList:" + String.valueOf(autoList));
                        } catch (Exception e) {
                            LOG.error(e, "AUTO_STATUS messageListener");
                        }
                        break;
                    }
                    case GEM_OPULIST: {
                        try {
                            opuList = new JSONObject(data);

                            // An OPU list reply fills opuList and opuIds and refreshes all three
                            // statuses. An empty object has null names(), so the auto and
                            // videogram lists are cleared instead.
                            if(!BundleUtil.isSet(opuList) || !(opuList.length() >= 0)){
                                opuList = null;
                                opuIds = null;
                                BundleUtil.postDelayed(handler, opuListRunnable, 3000);
                            }else {
                                opuIds = opuList.names();
                                LOG.setLevel(0);
                                LOG.info("GEM_OPULIST: " + String.valueOf(opuIds));

                                if (opuIds != null) {
                                    BundleUtil.post(handler, refreshAll);
                                } else {
                                    autoList = null;
                                    autoIds = null;
                                    videogramList = null;
                                    videogramIds = null;
                                }
                            }
                            LOG.setLevel(0);
                            LOG.info("opuList:" + String.valueOf(opuList));
                        } catch (Exception e) {
                            LOG.error(e, "GEM_OPULIST messageListener");
                        }
                        break;
                    }
                    case GEM_RESET: {
                        // A reset drops all cached data and starts the hello exchange again.
                        resetState();
                        BundleUtil.post(handler, helloRunnable);
                        break;
                    }
                    case GEM_PING: {
                        // A ping is answered with a ping to the same node.
                        sendMessageText(DataKey.GEM_PING, currentNodeId(), "");
                        break;
                    }
                    case GEM_PENDING: {
                        sendMessageText(DataKey.GEM_BYE, currentNodeId(), "");
                        // The keepalive is resumed only after the keepAliveState delay.
                        BundleUtil.postDelayed(handler, keepAliveRunnable, keepAliveState);
                        break;
                    }
                    case GEM_BYE: {
                        // A bye disables the main menu items on the UI thread, stops the hello
                        // loop and restarts the OPU list polling, which requests only while
                        // opuList is null.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableMenuItems(false, new WatchMenuItem[0]);
                            }
                        });
                        BundleUtil.removeCallbacks(handler, helloRunnable);

                        BundleUtil.post(handler, opuListRunnable);
                        break;
                    }
                    case GEM_BYE_FINISHED:
                    case GEM_BYE_NODE_UNAVAILABLE:
                    case GEM_BYE_WEAR_UNAVAILABLE:
                    case GEM_BYE_CONNECTED_FAILED:
                    // These bye variants switch the status view, slow the keepalive to the
                    // logged-out interval and keep it running while a node is available.
                    case GEM_BYE_DISCONNECTED: {
                        changeViewOnConnection(type, data);
                        keepAliveState = KeepAliveInterval.LOGGED_OUT;
                        LOG.setLevel(0);
                        LOG.info("isNodeAvailable:" + isNodeAvailable());
                        BundleUtil.post(handler, keepAliveRunnable);
                        break;
                    }
                    case GEM_BYE_LOGIN_TIMEOUT: {
                        nodeLoggedInValue = false;
                        changeViewOnConnection(type, null);
                        keepAliveState = KeepAliveInterval.LOGGED_OUT;
                        LOG.setLevel(0);
                        LOG.info("isNodeAvailable:" + isNodeAvailable());
                        // A login timeout also stops the OPU list polling until the next login.
                        BundleUtil.removeCallbacks(handler, opuListRunnable);
                        BundleUtil.post(handler, keepAliveRunnable);
                        break;
                    }
                    case GEM_BYE_LOGINING: {
                        nodeLoggedInValue = false;
                        changeViewOnConnection(type, null);
                        keepAliveState = KeepAliveInterval.LOGGED_OUT;
                        LOG.setLevel(0);
                        LOG.info("isNodeAvailable:" + isNodeAvailable());
                        BundleUtil.post(handler, keepAliveRunnable);
                        break;
                    }
                    // A login switches to the logged-in keepalive interval and lets
                    // changeViewOnConnection show the layers. It also restarts hello so that a
                    // HELLO reply can set the locale and the store if they are still missing.
                    case GEM_HELLO_LOGINED: {
                        keepAliveState = KeepAliveInterval.LOGGED_IN;
                        nodeLoggedInValue = true;
                        changeViewOnConnection(type, null);

                        BundleUtil.post(handler, helloRunnable);
                        BundleUtil.post(handler, keepAliveRunnable);
                        break;
                    }
                    case GEM_HELLOBACK:
                    case GEM_HELLO: {
                        // The payload is "locale#storeId"; only a two-part split is used.
                        // "en-US#42" gives locale "en-US" and store id "42", while a payload
                        // without '#' leaves both empty.
                        String locale = "";
                        String wStoreId = "";
                        if(BundleUtil.isSet(data)){
                            String[] params = data.split("#");
                            if(params.length==2){
                                locale = params[0];
                                wStoreId = params[1];
                            }
                        }
                        if (!isPhoneApp) {

                            connectedNode = findConnectedNode(messageEvent.getSourceNodeId());

                            if (BundleUtil.isSet(data)) {
                                // An empty or unparsable tag becomes "und", and then the
                                // configuration keeps its locale. localeApplied is still set
                                // whenever data was present, which releases waitForLayoutRunnable.
                                if(!Locale.forLanguageTag(locale).toLanguageTag().equals("und")){
                                    Resources resources = getResources();
                                    DisplayMetrics dm = resources.getDisplayMetrics();
                                    Configuration config = resources.getConfiguration();
                                    config.locale = Locale.forLanguageTag(locale);
                                    Locale.setDefault(config.locale);
                                    resources.updateConfiguration(config, dm);
                                }

                                localeApplied = true;
                            }

                            BundleUtil.post(handler, opuListRunnable);
                        }
                        // Set after the first-contact branch, so later HELLOs skip it, and
                        // helloRunnable stops on its next run.
                        isPhoneApp = true;
                        // The store is created once, only for a non-empty store id.
                        // helloBackRunnable then reports the stored event ids back to the node.
                        if (!BundleUtil.isSet(videogramStore) && !wStoreId.isEmpty()) {
                            videogramStore =
                                new VideogramStore(getApplicationContext(), wStoreId);
                            videogramStore.setListener(snapshotListener);
                            BundleUtil.post(handler, helloBackRunnable);
                        }

                        break;
                    }
                    default: {
                        LOG.warn("ARM_STATUS default:");
                        break;
                    }
                }
            }
        }
    };

    /**
     * Runs every second while logged in. It requests the OPU list while it is missing, and the
     * auto and arm status until their home items are activated, and the videogram status until its
     * list exists.
     */
    private Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            if(!BundleUtil.isSet(opuList) && BundleUtil.isSet(nodeLoggedInValue) && nodeLoggedInValue){
                BundleUtil.post(handler, opuListRunnable);
            }
            if (layoutReady && BundleUtil.isSet(nodeLoggedInValue) && nodeLoggedInValue)  {
                if(!autoItem.isActivated())requestAutoStatus();
                if(!armItem.isActivated())requestArmStatus();
                if(!BundleUtil.isSet(videogramList))requestVideogramStatus();
                // The next run is scheduled only while the OPU list is missing or any home item is
                // not yet activated.
                if(!BundleUtil.isSet(opuList) || !autoItem.isActivated() || !armItem.isActivated() || !videogramItem.isActivated()){
                    BundleUtil.postDelayed(handler, periodicRefresh, 1000);
                }

                if(!BundleUtil.isSet(opuList)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                }else if(autoItem.isActivated() || armItem.isActivated() ||videogramItem.isActivated()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeViewOnConnection(null, null);
                        }
                    });

                }
            }
        }
    };

    /**
     * Requests all three statuses at once; it follows every OPU list reply that has ids.
     */
    private Runnable refreshAll = new Runnable() {
        @Override
        public void run() {
            requestAutoStatus();
            requestArmStatus();
            requestVideogramStatus();
        }
    };

    /**
     * Stores the connected nodes. An empty list shows the node-unavailable view. Any non-null
     * result then posts waitForLayoutRunnable, and a null result clears the list.
     */
    private com.google.android.gms.common.api.ResultCallback<NodeApi.GetConnectedNodesResult> nodeListener = new com.google.android.gms.common.api.ResultCallback<NodeApi.GetConnectedNodesResult>() {
        @Override
        public void onResult(NodeApi.GetConnectedNodesResult result) {
            if(BundleUtil.isSet(result)){
                nodes = result.getNodes();
                LOG.setLevel(0);
                LOG.info("nodes:" + String.valueOf(nodes));
                if (BundleUtil.isSet(nodes) && !(nodes.size() == 0)){
                    LOG.setLevel(0);
                    LOG.info("START");
                    LOG.info("<Node>");
                    for ( Node node : nodes) {
                        LOG.info("Node ID: " + node.getId() + " DisplayName:" + node.getDisplayName() + " node:"
                            + node);
                    }
                    LOG.info("END");
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeViewOnConnection(DataKey.GEM_BYE_NODE_UNAVAILABLE, null);
                        }
                    });
                }
                BundleUtil.post(handler, waitForLayoutRunnable);
            }else{
                nodes = null;
            }
        }
    };

    /**
     * Receives the snapshot images the node puts into data items. The item path with every '/'
     * removed names the DataKey, so "/VIDEOGRAM_EVENT_MESSAGE" maps to VIDEOGRAM_EVENT_MESSAGE.
     */
    private com.google.android.gms.wearable.DataApi.DataListener dataListener = new com.google.android.gms.wearable.DataApi.DataListener() {
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (Iterator iterator = dataEvents.iterator(); iterator.hasNext();) {
                DataEvent event = (DataEvent) iterator.next();
                DataKey type =
                        DataKey.fromName(event
                                .getDataItem()
                                .getUri()
                                .getPath()
                                .toString()
                                .replaceAll("/", ""));
                if(BundleUtil.isSet(type)) {
                    switch (type){
                        case VIDEOGRAM_EVENT_MESSAGE:{
                            com.google.android.gms.wearable.DataMap dataMapItem =
                                    DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                            String videogramEventId =
                                    dataMapItem.getString(DataKey.VIDEOGRAM_EVENT_ID.name());
                            String videogramIpcamId =
                                    dataMapItem.getString(DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name());
                            String videogramEventTime =
                                    dataMapItem.getString(DataKey.VIDEOGRAM_EVENT_TIME
                                            .name());
                            String videogramUserName =
                                    dataMapItem.getString(DataKey.VIDEOGRAM_USER_NAME.name());
                            // The image is stored under "<eventId>-<ipcamId>-<time>", the same
                            // triple that snapshotListener sends when it requests a snapshot.
                            byte[] jpeg = dataMapItem.getByteArray( videogramEventId + "-" + videogramIpcamId + "-" + videogramEventTime);
                            LOG.setLevel(0);
                            LOG.info("jpeg:"+jpeg);
                            if(BundleUtil.isSet(jpeg) && BundleUtil.isSet(jpeg.length)){
                                // Storing locks the store object, and an empty or missing image is
                                // not stored.
                                synchronized(videogramStore){
                                    videogramStore.store(videogramUserName, videogramEventId, videogramIpcamId, videogramEventTime, jpeg);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    LOG.setLevel(0);
                    LOG.info("type:" + type);
                }
            }
        }
    };

    /**
     * Back and title taps on every layer except HOME. The view tag is read as "<target>-<source>"
     * layer names.
     */
    private View.OnClickListener layerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a notification opened the detail screen, the first tap returns to
                        // HOME rather than to the list the user never saw.
                        if (pendingNotification) {
                            pendingNotification = false;
                            watchScreen.showLayer("buttonClickForLayerListener mLayoutBackHome", LayerId.HOME);
                        } else {
                            String[] layers = ((String) view.getTag()).split("-");
                            if (layers.length == 2) {
                                LayerId target = LayerId.fromName(layers[0]);
                                LayerId source = LayerId.fromName(layers[1]);
                                LOG.setLevel(0);
                                LOG.info("buttonClickForLayerListener:" + target);
                                // A single-item OPU list would open its only OPU again at once,
                                // because createOpuItemsAndSync clicks a lone item. Going back to
                                // such a list goes to HOME instead.
                                if (BundleUtil.isSet(source) && BundleUtil.isSet(opuMenus.get(source))
                                        && target.equals(LayerId.OPU)
                                        && opuMenus.get(source).getSize() == 1) {
                                    watchScreen.showLayer("buttonClickForLayerListener", LayerId.HOME);
                                } else {
                                    watchScreen.showLayer("buttonClickForLayerListener", target);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                LOG.error(e, "buttonClickForLayerListener");
            }
        }
    };

    /**
     * Sends a keepalive and reschedules itself with the current keepAliveState delay. When no node
     * is available the chain stops until another message posts it again.
     */
    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (isNodeAvailable()) {
                sendMessageText(DataKey.GEM_KEEPALIVE, currentNodeId(), "");
                BundleUtil.postDelayed(handler, keepAliveRunnable, keepAliveState);
            }
        }
    };

    private Runnable requestNodesRunnable = new Runnable() {
        @Override
        public void run() {
            if (BundleUtil.isSet(apiClient)) {
                Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(nodeListener);
            }
        }
    };

    /**
     * Sends GEM_HELLO every second, at most 10 times, until a HELLO reply sets isPhoneApp. While
     * no node is known it only waits. After the tenth attempt, or once isPhoneApp is set, the
     * counter returns to 0 and the loop stops.
     */
    private Runnable helloRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.setLevel(0);
            LOG.info("sendHelloTimes:" + helloRetryTime + "  isPhoneApp:" + isPhoneApp
                + "  isNodeAvailable:" + isNodeAvailable());
            if (helloRetryTime < 10 && !isPhoneApp) {
                if (isNodeAvailable()) {
                    sendMessageText(DataKey.GEM_HELLO, currentNodeId(), "");
                    BundleUtil.postDelayed(handler, helloRunnable, 1000);
                } else BundleUtil.postDelayed(handler, helloRunnable, 1000);
                helloRetryTime++;
            } else {
                helloRetryTime = 0;
            }
        }
    };

    /**
     * Waits in 500 ms steps for the layout, then sends the stored videogram ids joined by commas.
     * Ids ["a", "b"] give "a,b", because the trailing comma is removed.
     */
    private Runnable helloBackRunnable = new Runnable() {
        @Override
        public void run() {
            if (layoutReady) {
                StringBuilder buf = new StringBuilder();
                for (String videogramId : videogramStore.getVideogramIds()) {
                    buf.append(videogramId);
                    buf.append(",");
                }
                int len = buf.lastIndexOf(",");
                if(len!=-1){
                    buf.deleteCharAt(len);
                }

                sendMessageText(DataKey.GEM_HELLOBACK, currentNodeId(), buf.toString());
            } else {
                BundleUtil.postDelayed(handler, helloBackRunnable, 500);
            }
        }
    };

    /**
     * Builds the layers only after a HELLO has applied the locale, checking again every second.
     * The check runs on the UI thread because setupLayers touches views.
     */
    private Runnable waitForLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (localeApplied) {
                        setupLayers();
                    } else {
                        BundleUtil.postDelayed(handler, waitForLayoutRunnable, 1000);
                    }
                }
            });
        }
    };

    /**
     * A shape change may come before or after the node list, so both callbacks post
     * waitForLayoutRunnable.
     */
    private ShapeDetector.ShapeListener shapeListener = new ShapeDetector.ShapeListener() {

        @Override
        public void onShapeChanged(ShapeDetector.ShapeType shape) {
            screenShape = shape;
            BundleUtil.post(handler, waitForLayoutRunnable);
        }
    };

    /**
     * Requests the OPU list every 3 s until a reply fills opuList.
     */
    private Runnable opuListRunnable = new Runnable() {
        @Override
        public void run() {
            if(!BundleUtil.isSet(opuList)){
                requestOpuList();
                BundleUtil.postDelayed(handler, opuListRunnable, 3000);
            }
        }
    };

    private Runnable autoStatusRunnable = new Runnable() {
        @Override
        public void run() {
            requestAutoStatus();
        }
    };

    /**
     * Requests the button states every 3 s until the first ARM_BUTTON reply fills armButtonStates.
     */
    private Runnable armButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (armButtonStates == null) {
                LOG.setLevel(0);
                LOG.info("sendArmButtonStatus");
                requestArmButtonStatus();
                BundleUtil.postDelayed(handler, armButtonRunnable, 3000);
            }
        }
    };

    private Runnable autoDeviceListRunnable = new Runnable() {
        @Override
        public void run() {
            requestAutoDeviceList();
        }
    };

    private Runnable videogramEventsRunnable = new Runnable() {
        @Override
        public void run() {
            requestVideogramEvents();
        }
    };

    /**
     * Each display runnable redraws on the UI thread. While layoutReady is false it re-posts
     * itself every 100 ms, so replies that arrive before the layout are shown once it exists.
     */
    private Runnable armDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (layoutReady) {
                        updateArmButtons();
                    } else {
                        BundleUtil.postDelayed(handler, armDisplayRunnable, 100);
                    }
                }
            });
        }
    };

    private Runnable autoDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (layoutReady) {
                        updateAutoView();
                    } else {
                        BundleUtil.postDelayed(handler, autoDisplayRunnable, 100);
                    }
                }
            });
        }
    };

    /**
     * Maps armStatus onto the arm item: -1 gives zero OPUs, 0 offline, 1 armed, 2 disarmed, 3
     * partial, and any other value or null gives disarmed. Before the layout exists it retries
     * every 100 ms, and only while a status is set.
     */
    private Runnable armStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (layoutReady) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (armStatus != null) {
                            if (armStatus.intValue() == -1) {
                                armItem.setState(MenuState.MENU_ARMED_ZERO, true, true);
                            } else if (armStatus.intValue() == 0) {
                                armItem.setState(MenuState.MENU_ARMED_OFFLINE, true, true);
                            } else if (armStatus.intValue() == 1) {
                                armItem.setState(MenuState.MENU_ARMED, true, true);
                            } else if (armStatus.intValue() == 2) {
                                armItem.setState(MenuState.MENU_DISARMED, true, true);
                            } else if (armStatus.intValue() == 3) {
                                armItem.setState(MenuState.MENU_ARMED_PARTIAL, true, true);
                            } else {
                                armItem.setState(MenuState.MENU_DISARMED, true, true);
                            }
                            LOG.setLevel(0);
                            LOG.info("ARM_STATUS status:" + String.valueOf(armStatus));
                        } else {
                            LOG.setLevel(0);
                            LOG.info("ARM_STATUS status data3:" + String.valueOf(armStatus));
                            armItem.setState(MenuState.MENU_DISARMED, true, true);
                        }
                    }
                });
            } else if (armStatus != null) {
                BundleUtil.postDelayed(handler, armStatusRunnable, 100);
            }
        }
    };

    private Runnable videogramDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (layoutReady) {
                        updateVideogramView();
                    } else {
                        BundleUtil.postDelayed(handler, videogramDisplayRunnable, 100);
                    }
                }
            });
        }
    };

    /**
     * Retries every pending event of the store, at most 10 passes in total. It loops over a clone
     * of the store's pending list, so changes to that list during the loop do not affect this
     * pass.
     */
    private Runnable videogramDetailRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (layoutReady) {
                        @SuppressWarnings("unchecked")
                        ArrayList<String> pendingIds = (ArrayList<String>) videogramStore.getPendingEventIds().clone();
                        if (autoRetryCount < 10) {
                            autoRetryCount = autoRetryCount + 1;
                            for (String videogramId : pendingIds) {
                                updateVideogramDetail(videogramId);
                            }
                        }
                    } else {
                        BundleUtil.postDelayed(handler, videogramDetailRunnable, 100);
                    }
                }
            });
        }
    };

    /**
     * Shared by every detail retry, so scheduling it again replaces the OPU id of an earlier retry
     * that has not run yet.
     */
    private VideogramDetailTask videogramDetailTask = new VideogramDetailTask();

    /**
     * Handles arm, disarm and stay presses for the selected OPU. The button's DataKey tag comes
     * from setArmButtonListener.
     */
    private View.OnClickListener armButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String currentOpuId = (String) watchScreen.getTag();
            DataKey buttonType = (DataKey) v.getTag();
            boolean isActivated = armButtonStates.optJSONObject(currentOpuId).optInt(buttonType.name()) == 1 ? true : false;
            // Pressing a button that is already set sends nothing. Otherwise the local state is
            // switched at once to that button alone, the command goes out with the OPU id as
            // payload, and the retry chain starts again from zero.
            if(!isActivated){
                try {
                    armButtonStates.optJSONObject(currentOpuId).putOpt(DataKey.ARM_BUTTON_ARMED.name(), 0);
                    armButtonStates.optJSONObject(currentOpuId).putOpt(DataKey.ARM_BUTTON_DISARMED.name(), 0);
                    armButtonStates.optJSONObject(currentOpuId).putOpt(DataKey.ARM_BUTTON_STAY.name(), 0);
                    armButtonStates.optJSONObject(currentOpuId).putOpt(buttonType.name(), 1);
                }catch (JSONException e){
                    LOG.error(e, "armButtonClickListener");
                }
                LOG.setLevel(0);
                LOG.info("arm btn click");
                sendMessageText(buttonType, currentNodeId(), currentOpuId);
                armSyncPending = true;
                armButtonRetryTask.resetRetries();
                BundleUtil.postDelayed(handler, armButtonRetryTask, 2000);
            }
            // Redrawn in either case. With armSyncPending set, this shows the buttons cleared
            // until a status arrives.
            BundleUtil.post(handler, armDisplayRunnable);
        }
    };

    private ArmButtonRetryTask armButtonRetryTask = new ArmButtonRetryTask();

    /**
     * Opens the OPU list for a home item. The item id names the source screen (AUTO, ARM or
     * VIDEOGRAM) and the redirect names the OPU layer.
     */
    private ItemClickListener homeItemListener = new ItemClickListener() {
        @Override
        public void onItemClick(final WatchMenuItem item) {
            LOG.setLevel(0);
            LOG.info("itemListener click redirect:" + item.getItemRedirect());
            LOG.setLevel(0);
            LOG.info("itemListener click from:" + item.getItemId());
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayerId from = (LayerId) item.getItemId();
                        LayerId to = (LayerId) item.getItemRedirect();
                        // When setupOpu returns false it already opened a single OPU directly, so
                        // the list title is set and the OPU layer shown only when it returns true.
                        if (setupOpu(from)) {
                            String status = "";
                            int image = 0;
                            switch (from) {
                                case AUTO: {
                                    status = autoItem
                                        .getTitle(new int[]{R.id.menu_title_auto_layout});
                                    image = R.drawable.icon_automation;
                                    break;
                                }
                                case VIDEOGRAM: {
                                    status = videogramItem
                                        .getTitle(new int[]{R.id.menu_title_videogram_layout});
                                    image = R.drawable.icon_videogram;
                                    break;
                                }
                                case ARM: {
                                    status = (String) getResources()
                                            .getText(R.string.arm);
                                    image = R.drawable.icon_armed;
                                    break;
                                }
                                default:
                                    break;
                            }
                            opuTitle.setText(status);
                            if (BundleUtil.isSet(image))
                                opuTitleIcon.setImageResource(image);
                            watchScreen.showLayer("itemListener", to);
                        }
                    }
                });

            } catch (Exception e) {
                LOG.error(e, "itemListener");
            }
        }
    };

    /**
     * Opens one OPU: the item id is the OPU id and the redirect is the screen to show. The OPU id
     * goes into the watchScreen tag before any screen reads it.
     */
    private ItemClickListener opuItemListener = new ItemClickListener() {
        @Override
        public void onItemClick(final WatchMenuItem item) {
            LOG.setLevel(0);
            LOG.info("opuListener click redirect:" + item.getItemRedirect() + "   " + item.getItemId());
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String opuId = (String) item.getItemId();

                        LayerId from = (LayerId) item.getItemRedirect();

                        watchScreen.setTag(opuId);

                        String menuTitle = "";
                        JSONObject data = null;
                        boolean onlineStatus = false;
                        boolean opuStatus = false;
                        int image = R.drawable.device_virtual_opu;
                        switch (from) {
                            case AUTO: {
                                updateAutoView();
                                data = autoList.optJSONObject(opuId);
                                // The title icon has four cases: virtual and online, virtual and
                                // offline, location and online, location and offline.
                                if(BundleUtil.isSet(data) && data.optBoolean(DataKey.GEM_OPU_ONLINE.name()))onlineStatus = true;
                                if(BundleUtil.isSet(data) && data.optBoolean(DataKey.GEM_OPU_IS_VIRTUAL.name()))opuStatus = true;
                                menuTitle = data.optString(DataKey.GEM_OPU_NAME.name());
                                autoTitle.setText(menuTitle);
                                if(opuStatus){
                                    if(onlineStatus){
                                        image = R.drawable.device_virtual_opu;
                                    }else{
                                        image = R.drawable.device_virtual_opu_offline;
                                    }
                                }else{
                                    if(onlineStatus){
                                        image = R.drawable.device_location;
                                    }else{
                                        image = R.drawable.device_location_offline;
                                    }
                                }
                                autoTitleIcon.setImageResource(image);
                                break;
                            }
                            case VIDEOGRAM: {
                                // For videograms, the ids are refreshed and this OPU's device list
                                // is requested, which fills the store the list view reads.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BundleUtil.isSet(videogramList)
                                            && videogramList.length() >= 0) {
                                            videogramIds = videogramList.names();
                                            requestVideogramDeviceList(opuId);
                                        }
                                    }
                                });
                                BundleUtil.post(handler, videogramDisplayRunnable);
                                data = videogramList.optJSONObject(opuId);
                                if(BundleUtil.isSet(data) && data.optBoolean(DataKey.GEM_OPU_ONLINE.name()))onlineStatus = true;
                                if(BundleUtil.isSet(data) && data.optBoolean(DataKey.GEM_OPU_IS_VIRTUAL.name()))opuStatus = true;
                                menuTitle = data.optString(DataKey.GEM_OPU_NAME.name());
                                videogramTitle.setText(menuTitle);
                                if(opuStatus){
                                    if(onlineStatus){
                                        image = R.drawable.device_virtual_opu;
                                    }else{
                                        image = R.drawable.device_virtual_opu_offline;
                                    }
                                }else{
                                    if(onlineStatus){
                                        image = R.drawable.device_location;
                                    }else{
                                        image = R.drawable.device_location_offline;
                                    }
                                }
                                videogramTitleIcon.setImageResource(image);
                                break;
                            }
                            case ARM: {
                                updateArmButtons();
                                data = opuList.optJSONObject(opuId);
                                if(BundleUtil.isSet(data) && data.optBoolean(DataKey.GEM_OPU_ONLINE.name()))onlineStatus = true;
                                if(BundleUtil.isSet(data) && data.optBoolean(DataKey.GEM_OPU_IS_VIRTUAL.name()))opuStatus = true;
                                menuTitle = data.optString(DataKey.GEM_OPU_NAME.name());
                                armTitle.setText(menuTitle);
                                if(opuStatus){
                                    if(onlineStatus){
                                        image = R.drawable.device_virtual_opu;
                                    }else{
                                        image = R.drawable.device_virtual_opu_offline;
                                    }
                                }else{
                                    if(onlineStatus){
                                        image = R.drawable.device_location;
                                    }else{
                                        image = R.drawable.device_location_offline;
                                    }
                                }
                                armTitleIcon.setImageResource(image);
                                break;

                            }
                            // Any other redirect rebuilds that screen's OPU list instead of
                            // showing a device screen.
                            default: {
                                setupOpu(from);
                                break;
                            }
                        }

                        LOG.setLevel(0);
                        LOG.info("from:" + from +" onlineStatus:"+onlineStatus+" opuStatus:"+opuStatus + " data:" + data );
                        watchScreen.showLayer("opuListener", from);

                    }
                });

            } catch (Exception e) {
                LOG.error(e, "itemListener");
            }

        }
    };

    private NotificationVideogramTask notificationVideogramTask = new NotificationVideogramTask();

    /**
     * Opens the detail screen of a videogram event. The item id becomes currentOpuId and its value
     * name becomes the title.
     */
    private ItemClickListener videogramItemListener = new ItemClickListener() {
        @Override
        public void onItemClick(final WatchMenuItem item) {
            LOG.setLevel(0);
            LOG.info("click id:" + item.getItemId());
            LOG.setLevel(0);
            LOG.info("click to:" + item.getItemRedirect());
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentOpuId = (String) item.getItemId();

                        LayerId to = (LayerId) item.getItemRedirect();
                        videogramDetailTitleText
                            .setText(videogramStore
                                .getEvent(currentOpuId)
                                .optString(DataKey.VIDEOGRAM_EVENT_VALUENAME.name()));
                        updateVideogramDetail(currentOpuId);
                        watchScreen.showLayer("videogramListener", to);
                    }
                });
            } catch (Exception e) {
                LOG.error(e, "videogramListener");
            }
        }
    };

    /**
     * Sends a command for one auto device. Items that are not activated are ignored. The message
     * path is the sensor's AUTO_SENSOR_TYPE name and the payload is the sensor's JSON.
     */
    private ItemClickListener autoSensorListener = new ItemClickListener() {
        @Override
        public void onItemClick(final WatchMenuItem item) {
            LOG.setLevel(0);
            LOG.info("click from:" + item.getItemId());
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!item.isActivated()) {
                            return;
                        }

                        String sensorId = (String) item.getItemId();
                        String currentOpuId = (String) watchScreen.getTag();
                        if (BundleUtil.isSet(currentOpuId)
                            && BundleUtil.isSet(autoDeviceList.optJSONObject(currentOpuId))) {
                            JSONObject opu = autoDeviceList.optJSONObject(currentOpuId);
                            try {
                                // A sensor id with no entry in the OPU's devices ends in the catch
                                // block below, which logs it.
                                JSONObject data = opu.optJSONObject(sensorId);
                                data.optString(DataKey.AUTO_SENSOR_VALUE.name());
                                DataKey type = DataKey.fromName(data.optString(DataKey.AUTO_SENSOR_TYPE.name()));

                                if (BundleUtil.isSet(data)) {
                                    sendMessageText(type, currentNodeId(), data.toString());
                                }

                                LOG.setLevel(0);
                                LOG.info("type:" + type + "  sensor:" + data.toString());
                            } catch (Exception ex) {
                                LOG.error(ex, "sensorListener");
                            }

                        }
                    }
                });

            } catch (Exception e) {
                LOG.error(e, "sensorListener");
            }
        }
    };

    /**
     * Bridges the store and the node. A false error flag asks the node for the snapshot
     * "<eventId>-<ipcamId>-<time>", with an empty time when it is unset. A true flag re-runs
     * updateVideogramDetail for that event.
     */
    private SnapshotListener snapshotListener =
            new SnapshotListener() {
                @Override
                public void onSnapshotUpdate(final String videogramId, final String ipcamId,
                                             final String time, final boolean error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LOG.setLevel(0);
                            LOG.info("onSnapshotUpdate eventId:" + videogramId + "  ipcamId:" + ipcamId + "  eventTime:" + time +"  isReady" +error);
                            if (!error) {
                                sendMessageText(DataKey.VIDEOGRAM_EVENT_MESSAGE, currentNodeId(), videogramId+"-"+ipcamId+"-"+(BundleUtil.isSet(time)?time:""));
                            } else {
                                updateVideogramDetail(videogramId);
                            }
                        }
                    });
                }

                @Override
                public void onSnapshotRequested(String videogramId, DataKey what) {
                }

                @Override
                public void onSnapshotCanceled(String videogramId, DataKey what) {
                }
            };

    /**
     * Applies the last task result on the UI thread, 500 ms after taskListener stored it.
     */
    private Runnable applyTaskResultRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adjustPanel(pendingMenuState, pendingTaskResult);
                }
            });
        }
    };

    /**
     * Every item task created in syncOpuMenu reports here, and each report restarts nothing: it
     * just overwrites the pending result and posts another delayed apply.
     */
    private TaskListener taskListener = new TaskListener() {
        @Override
        public void onTaskFinished(MenuState type, JSONObject json, WatchMenuItem item) {
            LOG.setLevel(0);
            LOG.info("task finished \n" + json);
            pendingMenuState = type;
            pendingTaskResult = json;
            BundleUtil.postDelayed(handler, applyTaskResultRunnable, 500);
        }
    };

    /**
     * Lets an ItemPanel ask for a redraw from any thread; the redraw runs on the UI thread.
     */
    private InvalidateListener invalidateListener = new InvalidateListener() {
        @Override
        public void onInvalidate(final ItemPanel parent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.invalidate();
                }
            });
        }
    };

    /**
     * The message path is the DataKey name and the target is nodeId, or the type name when
     * BundleUtil.isSet rejects nodeId. Without a connected client the message is only logged and
     * dropped; the polling runnables retry on their own.
     */
    private void sendMessage(DataKey type, String nodeId, byte[] text) {
        LOG.setLevel(0);
        LOG.info("START");
        LOG.info("<sendMessage>  " + type);
        LOG.info("nodeId         :" + nodeId);
        LOG.info("Node           :" + nodeNames());
        LOG.info("Message        :" + (BundleUtil.isSet(text) ? new String(text) : ""));
        LOG.info("Client         :" + BundleUtil.isSet(apiClient) + "  Connected:" + (BundleUtil.isSet(apiClient) && apiClient.isConnected()));
        LOG.info("isPhoneApp     :" + isPhoneApp);
        LOG.info("nodes          :" + nodes);
        LOG.info("nodes size     :" + (isNodeAvailable() ? nodes.size() : 0));
        LOG.info("END");
        String finalNodeId = BundleUtil.isSet(nodeId) ? nodeId : type.name();

        if (BundleUtil.isSet(apiClient) && apiClient.isConnected()) {
            if (checkMessageResult) {
                LOG.setLevel(0);
                LOG.info("sendMessage checkMessageResult");
                registerResultCallback(Wearable.MessageApi.sendMessage(apiClient, finalNodeId, type.name(), text));
            } else {
                LOG.setLevel(0);
                LOG.info("sendMessage");
                Wearable.MessageApi.sendMessage(apiClient, finalNodeId,
                    type.name(), text);
            }
        } else {
            LOG.setLevel(0);
            LOG.info("sendMessage failed");
        }
    }

    /**
     * A resource id that BundleUtil.isSet rejects yields 0.
     */
    private float getDimensionValue(int resourceId) {
        return BundleUtil.isSet(resourceId) ? getResources().getDimension(resourceId) : 0.0f;
    }

    /**
     * commit writes the preference synchronously, so the value is stored before onStart or onStop
     * returns.
     */
    private void saveActivePreference(boolean state) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("active", state);
        editor.commit();
    }

    /**
     * Text that BundleUtil.isSet rejects is sent as a null payload.
     */
    private void sendMessageText(DataKey type, String nodeId, String text) {
        sendMessage(type, nodeId, BundleUtil.isSet(text) ? text.getBytes() : null);
    }

    private void registerResultCallback(com.google.android.gms.common.api.PendingResult<com.google.android.gms.wearable.MessageApi.SendMessageResult> result) {
        result.setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.wearable.MessageApi.SendMessageResult>() {
            @Override
            public void onResult(com.google.android.gms.wearable.MessageApi.SendMessageResult sendMessageResult) {
                if (sendMessageResult.getStatus().isSuccess()) {
                    LOG.setLevel(0);
                    LOG.info("send successful");
                } else {
                    LOG.setLevel(0);
                    LOG.info("START");
                    LOG.info("RequestId: " + sendMessageResult.getRequestId());
                    LOG.info("Status   : " + sendMessageResult.getStatus());
                    LOG.info("END");
                }
            }
        });
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A view already in the content view is removed and added again, which moves it to the top of
     * the drawing order. addContentView on a view that still has a parent would throw.
     */
    private void addLayer(View view, RelativeLayout.LayoutParams params) {
        if (BundleUtil.isSet(view) && BundleUtil.isSet(view.getParent())) {
            contentView().removeView(view);
            addContentView(view, params);
        } else {
            addContentView(view, params);
        }
    }

    /**
     * A single-line label that shrinks from 12 down to 4 for long names, with its size cache
     * turned off so each new text is measured afresh.
     */
    private AutoSizeTextView createDeviceLabel( CharSequence text) {
        AutoSizeTextView deviceLabel = new AutoSizeTextView(getApplicationContext());
        deviceLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        deviceLabel.setSingleLine(true);
        deviceLabel.setTextSize(12);
        deviceLabel.setMinTextSize(4);

        deviceLabel.setEnableSizeCache(false);
        deviceLabel.setTextColor(
            getResources().getColorStateList(R.color.button_auto_device_text));
        deviceLabel.setText(text);
        return deviceLabel;
    }

    /**
     * A bold 14 sp text centered in a full-size container. It is used for the panels' empty and
     * no-result titles.
     */
    private View createTitleView(int i) {
        RelativeLayout container = new RelativeLayout(getApplicationContext());
        TextView t = createTextView(getResources().getString(i), 14);
        t.setTypeface(null, Typeface.BOLD);
        t.setActivated(true);
        t.setPressed(false);
        BundleUtil.layout(t, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0)
            .addRule(RelativeLayout.CENTER_IN_PARENT);
        BundleUtil.layout(container, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0);
        container.addView(t);
        return container;
    }

    /**
     * Hides every status overlay and shows the given one. A null view means the layers are on
     * screen, so any periodicRefresh still queued is removed as well.
     */
    private void showOnlyView(ViewGroup view) {
        connectingView.setVisibility(View.INVISIBLE);
        connectedView.setVisibility(View.INVISIBLE);
        connectTimeoutView.setVisibility(View.INVISIBLE);
        loginingView.setVisibility(View.INVISIBLE);
        logoutView.setVisibility(View.INVISIBLE);
        loggedInView.setVisibility(View.INVISIBLE);
        loginTimeoutView.setVisibility(View.INVISIBLE);
        if(BundleUtil.isSet(view))view.setVisibility(View.VISIBLE);
        else{
            BundleUtil.removeCallbacks(handler, periodicRefresh);
        }
    }

    /**
     * Switches the status overlay on the UI thread. A non-null type hides watchScreen first. A
     * null type shows the layers, but only when the node is logged in.
     */
    private void changeViewOnConnection(final DataKey type, final String message) {
        LOG.setLevel(0);
        LOG.info("changeViewOnConnection:" + type +" KEEPALIVE:"+keepAliveState);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(BundleUtil.isSet(type)){
                    if(BundleUtil.isSet(watchScreen))watchScreen.setVisibility(View.INVISIBLE);
                    switch (type){
                        // A login timeout starts the 5 s window in which a following LOGINING is
                        // ignored.
                        case GEM_BYE_LOGIN_TIMEOUT:{
                            connectTimeoutStart = System.currentTimeMillis();
                            showOnlyView(loginTimeoutView);
                            return;
                        }
                        case GEM_BYE_LOGINING:{
                            // LOGINING shows the logining view and a 5 s login timeout, but only
                            // more than 5 s after the last login timeout. A LOGINING 3 s after one
                            // leaves the timeout view in place.
                            if(System.currentTimeMillis() - connectTimeoutStart > 5000){
                                BundleUtil.postDelayed(handler, loginTimeoutRunnable, 5000);
                                BundleUtil.removeCallbacks(handler, connectTimeoutRunnable);
                                showOnlyView(loginingView);
                            }
                            return;
                        }
                        case GEM_HELLO_LOGINED:{
                            BundleUtil.removeCallbacks(handler, loginTimeoutRunnable);
                            BundleUtil.removeCallbacks(handler, connectTimeoutRunnable);
                            // A login cancels both timeouts and re-enters with a null type to show
                            // the layers.
                            changeViewOnConnection(null, null);
                            return;
                        }
                        case GEM_BYE_CONNECT_TIMEOUT:{
                            loginTimeoutStart = System.currentTimeMillis();
                            showOnlyView(connectTimeoutView);
                            return;
                        }
                        case GEM_BYE_DISCONNECTED: {
                            // Only the message text "4" shows the logout view; any other text
                            // falls through to the connecting view below.
                            if(("4").equals(message)){
                                BundleUtil.removeCallbacks(handler, loginTimeoutRunnable);
                                showOnlyView(logoutView);
                                return;
                            }
                            break;
                        }
                        case GEM_BYE_CONNECTED_FAILED:
                        case GEM_BYE_NODE_UNAVAILABLE:
                        case GEM_BYE_WEAR_UNAVAILABLE:
                        case GEM_BYE_FINISHED:
                            break;
                        // Any other type returns here, leaving the watch screen hidden and the
                        // overlays unchanged.
                        default:
                            return;
                    }
                    // The connecting view and a 5 s connect timeout appear only more than 5 s
                    // after the last connect timeout. If that timeout was shown at t = 0, an event
                    // at 3 s changes nothing and one at 6 s shows connecting with a timeout due at
                    // 11 s.
                    if(System.currentTimeMillis() - loginTimeoutStart > 5000){
                        BundleUtil.removeCallbacks(handler, loginTimeoutRunnable);
                        BundleUtil.postDelayed(handler, connectTimeoutRunnable, 5000);
                        showOnlyView(connectingView);
                    }
                }else if(BundleUtil.isSet(nodeLoggedInValue) && nodeLoggedInValue){
                    BundleUtil.removeCallbacks(handler, loginTimeoutRunnable);
                    BundleUtil.removeCallbacks(handler, connectTimeoutRunnable);
                    if(BundleUtil.isSet(watchScreen))  {
                        watchScreen.setVisibility(View.VISIBLE);
                        watchScreen.showLayer("changeViewOnConnection", LayerId.HOME);
                        // A notification event still pending is requested here, once the layers
                        // are visible. The reply then opens the event.
                        if (pendingEventId != null && !pendingEventId.equals("")) {
                            requestVideogramDeviceList(pendingOpuUid);
                        }
                    }
                    showOnlyView(null);
                }
            }
        });
    }

    /**
     * One panel per OPU id in two rows, tagged with the id. updateAutoView later sets the rows to
     * 3.
     */
    private ItemPanel getOrCreateAutoMenu(String autoId) {
        if (!BundleUtil.isSet(autoMenus.get(autoId))) {
            autoMenus.put(autoId, new ItemPanel(getApplicationContext()));
            LayerSpacing spacing = layerSpacing;
            spacing.putTag(LayerId.AUTO, getString(R.string.tag_body));
            spacing.putRatio(LayerId.AUTO, getString(R.string.tag_navigator),  NAVIGATOR_RATIO);
            spacing.putRatio(LayerId.AUTO, getString(R.string.tag_body),  BODY_RATIO);

            autoMenus.get(autoId).setLayerSpacing(layerSpacing)
                .setColumns(1).setRows(2).setTag(autoId);
        }
        return autoMenus.get(autoId);
    }

    /**
     * One OPU list per source LayerId, so the ARM, AUTO and VIDEOGRAM lists keep separate items
     * while sharing the OPU layer's spacing.
     */
    private ItemPanel getOrCreateOpuMenu(LayerId id) {
        if (!BundleUtil.isSet(opuMenus.get(id))) {
            opuMenus.put(id, new ItemPanel(getApplicationContext()));
            LayerSpacing spacing = layerSpacing;
            spacing.putRatio(LayerId.OPU, getString(R.string.tag_navigator), NAVIGATOR_RATIO);
            spacing.putRatio(LayerId.OPU, getString(R.string.tag_body), BODY_RATIO);
            spacing.putRatio(LayerId.OPU, getString(R.string.tag_menu_center), CENTER_RATIO);
            opuMenus.get(id).setLayerSpacing(layerSpacing)
                .setColumns(1).setRows(3).setTag(id);
        }
        return opuMenus.get(id);
    }

    /**
     * Wraps a tagged TextView in a RelativeLayout so the caller can find it later with
     * findViewWithTag. Scrolling labels are single-line and end with an ellipsis.
     */
    private RelativeLayout createLabelLayout(String text, int size, boolean scroll, String tag,
        int width, int height, int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        RelativeLayout button = new RelativeLayout(getApplicationContext());
        TextView title = new TextView(getApplicationContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        title.setTextColor(
            getResources().getColorStateList(R.color.button_auto_device_text));

        title.setText(text);
        title.setActivated(true);
        title.setPressed(false);
        if (scroll) {
            title.setSingleLine(true);
            title.setFocusable(true);
            title.setFocusableInTouchMode(true);
            title.setHorizontallyScrolling(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }
        title.setTag(tag);
        BundleUtil.layout(title, width, height, topMargin, bottomMargin, leftMargin,
            rightMargin);
        button.addView(title);
        return button;
    }

    /**
     * Makes the panel's items match the keys of opuList under a lock on the panel. If the panel
     * holds A and B and the list has B and C, A is removed, B is renamed and re-stated, and C is
     * created.
     */
    private boolean createOpuItemsAndSync(ItemPanel panel, LayerId to, JSONObject opuList) {
        try {
            if (BundleUtil.isSet(opuList)) {
                // An empty list clears the panel and counts as success.
                if(opuList.length() == 0){
                    synchronized (panel) {
                        panel.clear();
                        return true;
                    }
                }
                ArrayList<String> opuIds = BundleUtil.keysOf(opuList);
                final ArrayList<WatchMenuItem> removeItems = new ArrayList<>();
                ArrayList<String> createItems = new ArrayList<>();
                synchronized (panel) {
                    for ( WatchMenuItem menuItem : panel.getItems()) {
                        if (!opuIds.contains(menuItem.getItemId())) {
                            removeItems.add(menuItem);
                        }
                    }

                    panel.removeItems(removeItems);

                    for ( String opuId : opuIds) {
                        Iterator<WatchMenuItem> iterator = panel.getItems().iterator();
                        boolean found = false;
                        while (iterator.hasNext()) {
                            WatchMenuItem menuItem = iterator.next();
                            if (menuItem.getItemId().equals(opuId)) {
                                if(menuItem.getRegion(LayerRegion.center).getChildAt(0) instanceof TextView) {
                                    ((TextView) menuItem.getRegion(LayerRegion.center).getChildAt(0)).setText(opuList.optJSONObject(opuId).optString(DataKey.GEM_OPU_NAME.name()));
                                }
                                boolean onlineStatus = false;
                                if(BundleUtil.isSet(opuList.optJSONObject(opuId)) && opuList.optJSONObject(opuId).optBoolean(DataKey.GEM_OPU_ONLINE.name()))onlineStatus = true;
                                // The second setState argument follows the OPU's online flag, so
                                // offline OPUs keep their item but in that form.
                                if(onlineStatus){
                                    menuItem.setState(MenuState.MENU_OPU, true, true);
                                }
                                else{
                                    menuItem.setState(MenuState.MENU_OPU, false, true);
                                }
                                found = true;
                            }
                        }
                        if (!found) {
                            createItems.add(opuId);
                        }
                    }
                    for ( String createItem : createItems) {
                        panel.addItem(createOpuItem(to, createItem, opuList));
                    }

                    // A lone OPU is opened at once through its click listener, and false tells
                    // setupOpu that navigation already happened.
                    if (panel.getSize() == 1) {
                        panel.getItem(0).performClick();
                        return false;
                    }
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            LOG.error(e, "syncOpuMenu:" + opuList);
            return false;
        }
    }

    /**
     * Builds one OPU row: a virtual or plain icon on the left, the name in the center, and a back
     * arrow mirrored by setScaleX(-1) on the right. Taps go to opuItemListener and then to the
     * screen in to.
     */
    private WatchMenuItem createOpuItem(LayerId to, String opuId,
        JSONObject statusList) {

        // An OPU id without an entry gets an empty name and is shown as offline and non-virtual.
        String name = BundleUtil.isSet(statusList.optJSONObject(opuId)) ? statusList.optJSONObject(opuId).optString(DataKey.GEM_OPU_NAME.name())
                : "";
        boolean onlineStatus = false;
        boolean opuStatus = false;
        if(BundleUtil.isSet(statusList.optJSONObject(opuId)) && statusList.optJSONObject(opuId).optBoolean(DataKey.GEM_OPU_ONLINE.name()))onlineStatus = true;
        if(BundleUtil.isSet(statusList.optJSONObject(opuId)) && statusList.optJSONObject(opuId).optBoolean(DataKey.GEM_OPU_IS_VIRTUAL.name()))opuStatus = true;
        ImageView opuicon = new ImageView(getApplicationContext());
        if(opuStatus){
            opuicon.setImageDrawable(getResources().getDrawable(R.drawable.button_virtual_opu));
        }else{
            opuicon.setImageDrawable(getResources().getDrawable(R.drawable.button_opu));
        }
        opuicon.setActivated(true);
        ImageView opubutton = new ImageView(getApplicationContext());
        opubutton.setImageDrawable(getResources().getDrawable(R.drawable.button_back));
        opubutton.setScaleX(-1);

        WatchMenuItem item = new WatchMenuItem(getApplicationContext()).setItemId(opuId)
            .setItemRedirect(to)
            .putState(MenuState.MENU_OPU, inflateView(R.layout.template_miva_opu_item),
                R.drawable.button_opu_device, opuItemListener)
            .setState(MenuState.MENU_OPU, true, true);
        item.putRegion(opuicon, LayerRegion.left).putRegion(createTextView(name, 11), LayerRegion.center,
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            .putRegion(opubutton, LayerRegion.right).setLayerSpacing(LayerId.OPU, layerSpacing);
        item.setSelected(true);
        if(onlineStatus) {
            item.setState(MenuState.MENU_OPU, true, true);
        } else {
            item.setState(MenuState.MENU_OPU, false, true);
        }
        return item;
    }

    private TextView createTextView(String text, int size) {
        TextView title = new TextView(getApplicationContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        title.setTextColor(
            getResources().getColorStateList(R.color.button_auto_device_text));
        title.setActivated(true);
        title.setPressed(false);
        title.setText(text);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        return title;
    }

    /**
     * Points the screen's current-menu field at panel, then creates or updates one item per key of
     * opuList through the item tasks. The values may be objects or arrays. It finishes with
     * adjustPanel.
     */
    private void syncOpuMenu(LayerId from, MenuState state, ItemPanel panel, JSONObject opuList) {
        switch (state) {
            case ITEM_AUTO: {
                autoMenu = panel;
                break;
            }
            case ITEM_VIDEO_GRAM: {
                videogramMenu = panel;
                break;
            }
            case ITEM_VIDEO_GRAM_DETAIL: {
                videogramDetailMenu = panel;
                break;
            }
            case ITEM_OPU: {
                opuMenu = panel;
                break;
            }
            default:
                break;
        }
        if (!BundleUtil.isSet(opuList)) {
            return;
        }
        // Locks the reply object while its keys are walked. Selection is cleared on the panel, set
        // again on each item whose id is a key, and removeUnselected runs after the loop.
        synchronized (opuList) {
            JSONArray array = opuList.names();
            if (BundleUtil.isSet(array)) {
                panel.setSelected(false);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        final WatchMenuItem menuItem = panel.getItemById(array.get(i));
                        if (BundleUtil.isSet(menuItem)) {
                            menuItem.setSelected(true);
                        }

                        Object opu = opuList.optJSONObject((String) array.get(i));
                        if(!BundleUtil.isSet(opu)){
                            opu = opuList.optJSONArray((String) array.get(i));
                        }
                        boolean readyToBind = BundleUtil.isSet(opu);
                        if (readyToBind) {
                            switch (state) {
                                case ITEM_AUTO: {
                                    if (BundleUtil.isSet(menuItem)) {
                                        LOG.setLevel(0);
                                        LOG.info("syncMenu update menu:" + panel + "  menuItem:"
                                            + menuItem + "  deviceId:" + array.get(i)
                                            + "  device:" + opu);
                                        new UpdateAutoItemTask(menuItem, state).execute(
                                            taskListener, opu, opuList);
                                    } else {
                                        LOG.setLevel(0);
                                        LOG.info("syncMenu create menu:"
                                            + panel + "  menuItem:"
                                            + menuItem + "  deviceId:" + array.get(i)
                                            + "  device:" + opu);
                                        new CreateOpuItemTask(getApplicationContext(), panel,
                                            state, layerSpacing, autoSensorListener, layoutInflater).execute(
                                                taskListener, opu, opuList);
                                    }
                                    break;
                                }
                                case ITEM_VIDEO_GRAM: {
                                    if (BundleUtil.isSet(menuItem)) {
                                        LOG.setLevel(0);
                                        LOG.info("syncMenu update menu:" + panel + "  menuItem:"
                                            + menuItem + "  deviceId:" + array.get(i)
                                            + "  device:" + opu);
                                        new UpdateVideogramItemTask(menuItem, state).execute(
                                            taskListener, opu, opuList);
                                    } else {
                                        LOG.setLevel(0);
                                        LOG.info("syncMenu create menu:"
                                            + panel + "  menuItem:"
                                            + menuItem + "  deviceId:" + array.get(i)
                                            + "  device:" + opu);
                                        new CreateVideogramItemTask(getApplicationContext(),
                                            panel, state, layerSpacing, videogramItemListener,
                                            layoutInflater).execute(taskListener, opu, opuList);
                                    }
                                    break;
                                }
                                case ITEM_VIDEO_GRAM_DETAIL: {
                                    if (BundleUtil.isSet(menuItem)) {
                                        LOG.setLevel(0);
                                        LOG.info("syncMenu update menu:" + panel + "  menuItem:"
                                                + menuItem + "  deviceId:" + array.get(i)
                                                + "  device:" + opu);
                                        // Detail items are touched only when the event id in
                                        // currentOpuId equals the item's tag, or the panel's tag
                                        // below. Tasks for an event that is no longer open are
                                        // skipped that way.
                                        String tag = menuItem.getTag() instanceof String ? (String)menuItem.getTag() : "";

                                        if (BundleUtil.isSet(currentOpuId) && BundleUtil.isSet(tag) && currentOpuId.equals(tag)) {
                                            new UpdateVideogramDetailTask(menuItem, state, (String)array.get(i), videogramStore).execute(
                                                    taskListener, opu, opuList);
                                        }
                                    } else {
                                        LOG.setLevel(0);
                                        LOG.info("syncMenu create menu:"
                                                + panel + "  menuItem:"
                                                + menuItem + "  deviceId:" + array.get(i)
                                                + "  device:" + opu);
                                        String tag = panel.getTag() instanceof String ? (String)panel.getTag() : "";
                                        if (BundleUtil.isSet(currentOpuId) && (BundleUtil.isSet(tag) && currentOpuId.equals(tag))) {
                                            new CreateVideogramDetailTask(getApplicationContext(),
                                                    panel, state, layerSpacing, videogramItemListener,
                                                    layoutInflater, (String)array.get(i), videogramStore).execute(taskListener, opu, opuList);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        LOG.error(e, "syncMenu:" + opuList);
                    }
                }
                LOG.setLevel(0);
                LOG.info("syncMenu removeInselectedItem");
                panel.removeUnselected();
            }
            LOG.setLevel(0);
            LOG.info("syncMenu adjustPanel \n" + opuList.toString());
            // Called here for the items that already exist. taskListener calls it again after the
            // asynchronous tasks finish, which lets the progress state flip once the new items are
            // in.
            adjustPanel(state, opuList);
        }
    }

    /**
     * Turns a panel's progress off once its menu holds as many items as the reply expects, and
     * keeps it on otherwise. Any exception is logged.
     */
    private void adjustPanel(MenuState state, JSONObject data) {
        try {
            if(!BundleUtil.isSet(data))return;
            switch (state) {
                case ITEM_AUTO: {
                    LOG.setLevel(0);
                    LOG.info("ITEM_AUTO json:" + data);
                    data.optInt(DataKey.AUTO_BUTTON_OFFLINE.name());
                    if (BundleUtil.isSet(autoPanel)) {
                        autoPanel.setEnable(true);
                        if (BundleUtil.isSet(autoMenu) && BundleUtil.isSet(data.names())
                            && autoMenu.getSize() == data.names().length() - 1) {
                            autoPanel.setInProgress(false);
                            LOG.setLevel(0);
                            LOG.info("adjustPanel enable auto scroll and finish loading");
                        } else {
                            autoPanel.setInProgress(true);
                            LOG.setLevel(0);
                            LOG.info("adjustPanel enable auto scroll and continue loading - "
                                + autoMenu.getSize() + "\n" + data);
                        }
                    } else {
                        autoPanel.setEnable(false);
                        LOG.setLevel(0);
                        LOG.info("adjustPanel disable auto scroll and disable");
                    }
                    break;
                }
                case ITEM_VIDEO_GRAM: {
                    LOG.setLevel(0);
                    LOG.info("ITEM_VIDEO_GRAM json:" + data);
                    // The videogram menu gets the redraw listener and shows placeholders while its
                    // items load.
                    videogramMenu.setOnInvalidateListener(invalidateListener);
                    videogramMenu.setShowPlaceholder(true);
                    data.optBoolean(DataKey.VIDEOGRAM_BUTTON_OFFLINE.name());
                    if (BundleUtil.isSet(videogramPanel)) {
                        videogramPanel.setEnable(true);
                        if (BundleUtil.isSet(videogramMenu) && BundleUtil.isSet(data.names())
                            && videogramMenu.getSize() == data.names().length() - 1) {
                            videogramPanel.setInProgress(false);
                            LOG.setLevel(0);
                            LOG.info("adjustPanel enable video scroll and finish loading");
                        } else {
                            videogramPanel.setInProgress(true);
                            LOG.setLevel(0);
                            LOG.info("adjustPanel enable video scroll and continue loading - "
                                + videogramMenu.getSize() + "\n" + data);
                        }
                    } else {
                        videogramPanel.setEnable(false);
                        LOG.setLevel(0);
                        LOG.info("adjustPanel disable video scroll and disable");
                    }
                    break;
                }
                case ITEM_VIDEO_GRAM_DETAIL: {
                    LOG.setLevel(0);
                    LOG.info("ITEM_VIDEO_GRAM_DETAIL json:" + data);
                    data.optBoolean(DataKey.VIDEOGRAM_BUTTON_OFFLINE.name());
                    if (BundleUtil.isSet(videogramDetailPanel)) {
                        videogramDetailPanel.setEnable(true);
                        if (BundleUtil.isSet(videogramDetailMenu) && BundleUtil.isSet(data.names())
                                && videogramDetailMenu.getSize() == data.names().length()) {
                            videogramDetailPanel.setInProgress(false);
                            LOG.setLevel(0);
                            LOG.info("adjustPanel enable video detail scroll and finish loading");
                        } else {
                            videogramDetailPanel.setInProgress(true);
                            LOG.setLevel(0);
                            LOG.info("adjustPanel enable video detail scroll and continue loading - "
                                    + videogramDetailMenu.getSize() + "\n" + data);
                        }
                    } else {
                        videogramDetailPanel.setEnable(false);
                        LOG.setLevel(0);
                        LOG.info("adjustPanel disable video detail scroll and disable");
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            LOG.error(e, "adjustPanel");
        }
    }

    /**
     * Makes all three buttons active, enabled and clickable, shows all icons activated, tags each
     * button with its DataKey, and attaches the given listener. The offline path then disables
     * them again.
     */
    private void setArmButtonListener(View.OnClickListener listener) {
        armedButton.setActivated(true);
        disarmedButton.setActivated(true);
        stayButton.setActivated(true);
        armedButton.setEnabled(true);
        disarmedButton.setEnabled(true);
        stayButton.setEnabled(true);
        armedButton.setClickable(true);
        disarmedButton.setClickable(true);
        stayButton.setClickable(true);
        armedIcon.setVisibility(View.VISIBLE);
        disarmedIcon.setVisibility(View.VISIBLE);
        stayIcon.setVisibility(View.VISIBLE);
        armedIcon.setActivated(true);
        disarmedIcon.setActivated(true);
        stayIcon.setActivated(true);
        armedButton.setTag(DataKey.ARM_BUTTON_ARMED);
        disarmedButton.setTag(DataKey.ARM_BUTTON_DISARMED);
        stayButton.setTag(DataKey.ARM_BUTTON_STAY);
        armedButton.setOnClickListener(listener);
        disarmedButton.setOnClickListener(listener);
        stayButton.setOnClickListener(listener);
    }

    /**
     * Picks between the light inverted and the dark text color, whichever contrasts with the given
     * background color resource.
     */
    private int getColorForBackground(int colorResourceId) {
        return BundleUtil.contrastColor(getResources().getColor(colorResourceId),
                getResources().getColor(R.color.router_text_invert_light),
                getResources().getColor(R.color.router_text_dark));
    }

    /**
     * With items given, enables or disables each one in the main menu. When BundleUtil.isSet
     * rejects items, setItemEnabled is called with null, and a disable also returns the screen to
     * HOME.
     */
    private void enableMenuItems(boolean enable, WatchMenuItem... items) {
        if (BundleUtil.isSet(mainMenu) && BundleUtil.isSet(items)) {
            for (WatchMenuItem item : items) {
                mainMenu.setItemEnabled(item, enable);
            }
        }
        if (!BundleUtil.isSet(items)) {
            mainMenu.setItemEnabled(null, enable);
            if (!enable) {
                watchScreen.showLayer("enableMenuItem", LayerId.HOME);
            }
        }
    }
}
