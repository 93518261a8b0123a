/*
 * Keeps app-wide session state and drives the app between foreground, background and watch mode.
 * That state includes the AES session key and IV, login and visibility flags, notification routing
 * fields and the last announcement. onForegroundChanged and viewOnResume flip the static
 * visibility flag, then call enteringForeground or enteringBackground. enteringForeground resets
 * state, starts the UPnP pool, registers the receiver and may reconnect. enteringBackground tears
 * down the connection, cleans the pool and stops the media service. connect resets the key and IV,
 * then picks one of four ServerConnector paths on a new thread. setWatch(true) registers a
 * ResultListener on MessageSender that reports states to the static CommandCallback and retries
 * loginForWatch after BackoffTimer delays. Many steps are called through
 * OGApplication.getInstance().getSessionManager(), which must return an AppSession since its
 * private methods are called on it, so they act on that instance.
 */
package app.control;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pellenor.p2p.NativeUPnPPool;
import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.ConnectionReceiver;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.OGLoginActivity;
import com.ralvovo.dragon.PushNoticeHandler;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.dragon.service.StartMediaServiceManager;
import com.ralvovo.dragon.util.BackoffTimer;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.dragon.wear.state.ConnectionState;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.DomainConfig;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.codec.AesCipher;
import util.log.Logger;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import app.push.PushManager;

import java.util.ArrayList;
import java.util.Arrays;

public class AppSession {

    /**
     * Static, so every instance shares one key and IV; connect and resetState put both back to the
     * AesCipher defaults.
     */
    public static byte[] sessionKey = AesCipher.defaultKey();
    public static byte[] sessionIv = AesCipher.defaultIv();
    public static boolean sharedFlag;
    public static boolean pendingFlag = false;
    /**
     * Visibility of the phone UI recorded while watch mode is on; onForegroundChanged writes here
     * instead of to visible in that mode.
     */
    private static boolean originVisible;
    private static boolean visible = false;
    private static boolean loggedIn;
    public static boolean signInFromPhoneVerify = false;
    private AnnouncementFetcher announcementFetcher;

    public static boolean reconnectFlag = false;
    // --- 상태 / 지표 필드 ---
    boolean active = false;


    /**
     * Static, so setListener on any instance replaces the callback for all of them; every caller
     * checks ViewUtils.isNonEmpty before using it.
     */
    private static CommandCallback listener;


    /**
     * Assigned on the looper thread that ensureHandlerThread starts, not on the caller's thread.
     */
    private Handler handler;

    public String sessionToken;
    // 사용자 정보
    public String currentUsername = "";
    public String deviceId;
    public String userAddress;

    public int pendingCount = 0;
    public int fgCount = 0;
    public int sessionType;
    public boolean loginInProgress = false;

    // The announcement AnnouncementFetcher read last (Result, Count, Id, Title, Content)
    public int announcementResult = 3;
    public int announcementCount = 0;
    public int announcementId = 0;

    public String announcementTitle = "";
    public String announcementContent = "";
    private ProgressDialog progressDialog;

    // 네트워크/연결 상태
    public static int statusCode = 0;
    /**
     * Passed to UpnpPoolManager only when initUpnpPool first creates the manager; later changes
     * don't reach an existing manager.
     */
    public static String upnpAddress = null;

    public static String currentDeviceId = "0";
    /**
     * When set, the next connect without credentials waits for Wi-Fi to join this SSID, then
     * clears it.
     */
    public String wifiSsid;

    public static boolean progressShowing = false;

    private SharedPreferences prefs;
    /**
     * Usernames that have logged in, loaded once by ensurePrefs from the comma-joined
     * "valid_uname" preference; setLoggedIn(true) appends to it.
     */
    private ArrayList<String> validUsernames;

    /**
     * Created lazily by initUpnpPool and kept until the object is collected; cleanUpnpPool only
     * empties its pool.
     */
    private UpnpPoolManager upnpPoolManager = null;


    public static boolean pendingLogin = false;
    private static boolean isWatch = false;

    public boolean pendingVisible = false;

    public static int selectedPage = 0;
    public static long lastTimestamp = 0;

    // CONNECT_ACK state: loginState 1 when COUNT is "0"; bizServiceEnabled when BIZ_SERVICE is "1".
    public int loginState = 0;
    public static boolean bizServiceEnabled = false;
    // Release builds log less (set from RelengProperties.isProduction by OGApplication).
    public static boolean releaseMode = false;

    // What a tapped notification asks the next screen to open, read and reset by that screen.
    public int pendingAction = 0;
    public String pendingNotificationEventId;
    public String pendingNotificationOpuUid;
    public String pendingOpuUid;
    public String pendingUserUid;
    public int pendingCommand = 0;
    public String confId;
    public String pendingSubject;

    public int retryCount = 0;
    public int activeCount = 0;
    public int counter = 0;
    public boolean addUserNoticeReceived = false;
    public boolean addUserAcceptPending = false;
    public String announcementDomain;
    public int armLaunchSource = 0;
    public int badgeCount = 0;
    public int state = 0;


    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * In watch mode returns the recorded phone visibility; otherwise it returns the live value
     * from isVisible.
     */
    public static boolean isOriginVisible() {
        if (AppSession.isWatch()) {
            return originVisible;
        }
        else {
            return AppSession.isVisible();
        }

    }

    /**
     * Returns only whether RelengProperties marks the build as production; no connection state is
     * read.
     */
    public static boolean isDeviceConnected() {
        return RelengProperties.getInstance().isProduction();
    }

    /**
     * True only while the visible flag is set and OGApplication.hasActivities() also returns true.
     */
    public static boolean isVisible() {
        return OGApplication.hasActivities() && visible;
    }

    /**
     * resetState runs first and calls setLoggedIn(false), so isLoggedIn reads false afterwards. A
     * reconnect therefore starts whenever context is non-null. With a null context, as
     * onForegroundChanged passes, notifications are kept and no connect starts.
     */
    private void enteringForeground(Context context) {
        Logger.log("FGBG enteringForeground()");
        try {
            this.resetState();
            clearNotifications(context);

            boolean isLoggedIn = isLoggedIn();
            Logger.log("enteringForeground() calling initUpnpPool; isLoggedIn=%s" , isLoggedIn);
            // These calls go through the session manager instance, which need not be this object.
            OGApplication.getInstance().getSessionManager().initUpnpPool();

            OGApplication.getInstance().getSessionManager().registerScreenOffReceiver();

            OGApplication.getInstance().getSessionManager().maybeStopVideoService(context);

            if (!isLoggedIn && context != null) {
                this.connect(context, true, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the connection before resetting state. It drops announcementFetcher so the next
     * fetchAnnouncement builds a fresh one.
     */
    private void enteringBackground() {
        Logger.log("FGBG enteringBackground()");
        try {
            MessageSender.getInstance().tearDownConnection();

            this.resetState();

            Logger.log("enteringBackground() calling cleanUpnppool");
            OGApplication.getInstance().getSessionManager().cleanUpnpPool();

            OGApplication.getInstance().getSessionManager().unregisterScreenOffReceiver();

            OGApplication.getInstance().getSessionManager().stopBackgroundService();

            closeProgressDialog();

            this.announcementFetcher = null;

            PushNoticeHandler.release();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setListener(final CommandCallback listener) {
        AppSession.listener = listener;
    }

    /**
     * Without SignUpConfig it prefers the stored FCM_TOKEN and asks PushManager only when that is
     * empty; a null or empty result is logged, not sent. With SignUpConfig it sends PushManager's
     * token without checking it.
     */
    public void sendPushToken(Context context) {
        // SignUpConfig가 활성화되지 않은 경우 저장된 토큰을 우선 사용
        if (!AppBuildType.SignUpConfig.isEnabled()) {
            ensurePrefs();
            String token = prefs.getString("FCM_TOKEN", "");  // 프리퍼런스에서 FCM_TOKEN 읽기

            // SharedPreferences에 토큰이 없으면 PushManager에서 새로 받아오기
            if (token.isEmpty()) {
                token = PushManager.getInstance().getToken(context);  // PushManager에서 토큰을 가져옴
            }

            // 토큰이 유효하면 MessageSender를 통해 서버로 전송
            if (token != null && !token.isEmpty()) {
                MessageSender.getInstance().sendPushToken(token, false);  // 토큰 전송
            } else {
                Logger.log("sendPushNotificationToken: [" + token + "]");
            }
        } else {
            // SignUpConfig가 활성화된 경우에는 PushManager 토큰을 바로 전송
            String token = PushManager.getInstance().getToken(context);  // 토큰 가져오기
            MessageSender.getInstance().sendPushToken(token, false);  // 토큰 전송
        }
    }


    // 재연결 시 loginForWatch()를 호출하는 Runnable
    private Runnable reconnectTask = () -> {

        Context ctx = OGApplication.getInstance().getAppContext();
        loginForWatch(ctx);
    };

    // ResultListener 구현: onConnected() 및 onDisconnected() 콜백
    private ResultListener watchListener = new ResultListener() {
        @Override
        public void onLoggedIn() {
            Logger.log("AppSession::isWatch::onConnected() isOriginVisible:%s", isOriginVisible());
            if (AppSession.isWatch()) {
                // Resets the backoff so the next failure starts again from the timer's first
                // delay.
                BackoffTimer.getTimer("AppSession").reset();
                // 연결 성공 시
                if (isOriginVisible()) {
                    // When the phone UI counts as visible, the current push activity is replaced
                    // on the UI thread. OGFamilyAppActivity is started with CLEAR_TOP, the old
                    // activity finishes, and app state and DeviceManager timers are reset.
                    Activity activity = PushNoticeHandler.getInstance().getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            PushNoticeHandler.setActivity(null);
                            Intent intent = new Intent(activity, OGFamilyAppActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                            OGApplication.getInstance().setAppState(0);

                            DeviceManager.logTag = null;
                            DeviceManager.getInstance().clearTimers();
                        });
                    }
                }
                // 리스너에 연결 완료 이벤트 전달
                if (ViewUtils.isNonEmpty(listener)) {

                    AppSession.this.ensurePrefs();
                    String user = AppSession.this.prefs.getString("uname", null);
                    listener.onEvent(user, ConnectionState.CONNECTED, "");
                }

                // A successful watch login clears the stored "signout" flag.
                AppSession.this.ensurePrefs();
                SharedPreferences.Editor editor = AppSession.this.prefs.edit();
                // 로그아웃 상태 해제
                editor.putBoolean("signout", false);
                editor.apply();

            }
        }

        @Override
        public void onConnectionError(int type) {
            Logger.log("AppSession::isWatch::onDisonnected() type=" + type + " timmer:" + BackoffTimer.getTimer("AppSession").currentDelayMillis());
            if (AppSession.isWatch()) {

                // Read before the visibility check; only an OGLoginActivity is acted on, and it is
                // reset and asked to sign in again on its UI thread.
                Activity activity = PushNoticeHandler.getInstance().getActivity();
                if (AppSession.isOriginVisible()) {
                    if (activity instanceof OGLoginActivity) {
                        OGLoginActivity loginActivity = (OGLoginActivity)activity;
                        activity.runOnUiThread(() -> {
                            loginActivity.signInPending = false;
                            loginActivity.setConnecting(false);
                            loginActivity.signIn();
                        });
                    }
                }

                // 연결 해제 시
                if (ViewUtils.isNonEmpty(listener)) {

                    AppSession.this.ensurePrefs();
                    String user = AppSession.this.prefs.getString("uname", null);
                    listener.onEvent(user, ConnectionState.DISCONNECTED, Integer.toString(type));
                }

                // Type 4 ends the retries; any other type schedules loginForWatch again after the
                // timer's next delay.
                if (type != 4) {
                    // 재시도: 타이머의 다음 딜레이 후 재연결
                    ViewUtils.postRunnableDelayed(AppSession.this.handler, reconnectTask,
                            com.ralvovo.dragon.util.BackoffTimer.getTimer("AppSession").nextDelayMillis());
                }
            }
        }


        @Override
        public void onKeepAliveRoundTrip(long i) {

        }

        @Override
        public void onNamedPair(String first, String second) {}

        @Override
        public void onMediaError(String event, String msg) {}

        @Override
        public void onMediaLinkChanged(String event, int type) {}

    };

    /**
     * Turns watch mode on, then acts on login state. When logged out and the phone UI is visible,
     * it connects with the stored uname and pwd, but only if that uname is in the valid list. When
     * logged out and the UI is hidden, it runs viewOnResume. Either logged-out branch then reports
     * CONNECTING; a logged-in session reports CONNECTED.
     */
    public void loginForWatch(Context context) {
        {
            Logger.log("login for watch");
            setWatch(true);

            PushNoticeHandler.getInstance();
            if (!isLoggedIn()) {
                if (AppSession.originVisible) {
                    if (hasValidUsername() && context != null) {
                        // prefs is already loaded here because hasValidUsername calls ensurePrefs.
                        String uname = prefs.getString("uname", null);
                        String pwd = prefs.getString("pwd", null);
                        OGApplication.getInstance().getSessionManager().connect(context, false, uname, pwd);
                    }
                } else {
                    viewOnResume(context);
                }

                // 리스너에 상태 업데이트 알림
                if (ViewUtils.isNonEmpty(listener)) {

                    ensurePrefs();
                    String user = prefs.getString("uname", null);
                    listener.onEvent(user, ConnectionState.CONNECTING, "");
                }
            } else {
                if (ViewUtils.isNonEmpty(listener)) {

                    ensurePrefs();
                    String user = prefs.getString("uname", null);
                    listener.onEvent(user, ConnectionState.CONNECTED, "");
                }

            }
        }
    }

    /**
     * Starts the handler thread first, so reconnects posted by watchListener have a looper to run
     * on.
     */
    public void setWatch(boolean isWatchFlag) {
        ensureHandlerThread();
        AppSession.isWatch = isWatchFlag;
        if (isWatch) {
            // isWatch가 true일 때: ResultListener 등록
            MessageSender.getInstance().addListener("AppSession", watchListener);
            // Snapshots the live visibility when watch mode starts, so onForegroundChanged can
            // keep it current while visible itself is left alone.
            AppSession.originVisible = AppSession.isVisible();

        } else {
            // isWatch가 false일 때: ResultListener 해제
            MessageSender.getInstance().removeListener("AppSession");
            // Turning watch mode off restores visible from the snapshot; the push activity is
            // cleared when the phone UI was hidden.
            if (!AppSession.originVisible) {
                PushNoticeHandler.setActivity(null);
            }

            AppSession.setVisible(AppSession.originVisible);

            Logger.log("setWatch setVisible:"+ AppSession.isVisible()+" isOriginVisible:"+ AppSession.isOriginVisible()+" isWatch:"+AppSession.isWatch());
            if (!AppSession.isVisible()) {
                // isWatch is already false here, so onForegroundChanged takes the normal path and
                // calls enteringBackground.
                this.onForegroundChanged(false);
            }
        }
        Logger.log("setWatch1 isOriginVisible:" + AppSession.isOriginVisible() + " isVisible:" + AppSession.isVisible() + " isWatch:" + AppSession.isWatch()+" listener:"+listener);
        // Whichever way the flag went, the listener receives the resulting visibility, login state
        // and stored username.
        if (ViewUtils.isNonEmpty(listener)) {
            ensurePrefs();
            String user = prefs.getString("uname", null);
            listener.onStateChanged(AppSession.isOriginVisible(), isLoggedIn(), user);
        }
        Logger.log("setWatch2 isOriginVisible:" + AppSession.originVisible + " isVisible:" + AppSession.isVisible() + " isWatch:" + AppSession.isWatch()+" listener:"+listener);
    }

    /**
     * The null check keeps one registration at a time; the receiver hears screen-off and
     * connectivity-change broadcasts.
     */
    private void registerScreenOffReceiver() {
        Logger.log("FGBG register screenOffReceiver");
        if (screenOffReceiver == null) {
            screenOffReceiver = new ConnectionReceiver();

            IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            OGApplication.getInstance().getAppContext()
                    .registerReceiver(screenOffReceiver, iFilter);
        }
    }

    /**
     * Loads the preferences and the valid-username list lazily. The list is read only once, so
     * after that only setLoggedIn keeps it in step with the stored value.
     */
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(OGApplication.getInstance().getAppContext());
        }
        if (validUsernames == null) {
            String listValue = prefs.getString("valid_uname", "");
            String[] uname = listValue.split(",");
            validUsernames = new ArrayList<>(Arrays.asList(uname));
        }
    }

    /**
     * Looper.prepare must run before new Handler() so the handler binds to this thread;
     * Looper.loop then blocks for the thread's life, running posted work.
     */
    private void ensureHandlerThread() {

        if (!ViewUtils.isNonEmpty(handler)) {
            new Thread(() -> {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }).start();
        }
    }

    /**
     * Nulling the field lets registerScreenOffReceiver register a new receiver on the next
     * foreground.
     */
    private void unregisterScreenOffReceiver() {
        Logger.log("FGBG unregister screenOffReceiver");
        if (screenOffReceiver != null) {
            OGApplication.getInstance().getAppContext()
                    .unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * Keeps the manager itself, so initUpnpPool reuses it on the next foreground.
     */
    private void cleanUpnpPool() {
        Logger.log("cleanUpnpPool()");
        if (upnpPoolManager != null) {
            Logger.log("cleanUpnpPool() calling mgr.cleanPool");
            upnpPoolManager.cleanUpPool();
        }
    }

    /**
     * The manager is built once with the current upnpAddress, but initPool runs on every call.
     */
    private void initUpnpPool() {
        if (upnpPoolManager == null) {
            Logger.log("initUpnpPool() create upnpPoolMgr");
            upnpPoolManager = new UpnpPoolManager(upnpAddress);
        }
        Logger.log("initUpnpPool() initPool");
        upnpPoolManager.initPool();
    }

    /**
     * Last-chance pool cleanup when the object is collected; super.finalize always runs through
     * finally.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Logger.log("finalize AppSession obj");
            if (upnpPoolManager != null) {
                upnpPoolManager.cleanUpPool();
            }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Throws IllegalStateException if initUpnpPool never ran. If the manager has no pool it
     * retries initPool once, and it can still return null.
     */
    public NativeUPnPPool getUpnpPool() {
        UpnpPoolManager manager = this.upnpPoolManager;
        if (manager == null) {
            Logger.log("UPnpPool() upnpPoolMgr is NULL");
            throw new IllegalStateException("UPnP Pool is not initialized yet");
        }
        NativeUPnPPool pool = manager.getPool();
        // 풀이 없으면 한 번 다시 초기화해 본다.
        if (pool == null && this.upnpPoolManager != null) {
            Logger.log("UPnpPool() calling mgr.initPool()");
            this.upnpPoolManager.initPool();
            pool = this.upnpPoolManager.getPool();
        }
        if (pool == null) {
            Logger.log("UPnpPool() pool is NULL");
        }
        return pool;
    }

    /**
     * Trace: hidden and value true makes isEnteringFgB true, sets visible and runs
     * enteringForeground(null). Value false sets hidden and runs enteringBackground every time,
     * even when already hidden. In watch mode only originVisible changes.
     */
    public void onForegroundChanged(boolean value) {

        boolean isEnteringFgB = false;
        Logger.log("FGBG setApplicationWillEnterForeground() s_isInFg=" + AppSession.isVisible() + " value=" + value+" isWatch:"+AppSession.isWatch());
        if (!AppSession.isVisible() && (value)) {
            isEnteringFgB = true;
            Logger.log("Entering FG b");
        }

        if (!isWatch()) {
            AppSession.setVisible(value);
            if (isEnteringFgB) {
                this.enteringForeground(null);
            }
            if (!value) {
                this.enteringBackground();
            }
        }
        else {
            AppSession.setOriginVisible(value);
        }
    }

    /**
     * Returns true only on the hidden-to-visible step. During a product tour that step connects
     * with a progress dialog instead of running enteringForeground.
     */
    public boolean viewOnResume(Context context) {

        boolean isEnteringFg = false;
        if (!AppSession.isVisible()) {
            AppSession.setVisible(true);
            isEnteringFg = true;

            Logger.log("viewOnResume() Entering FG" +
                    " isPubAccess=" + ProductTourManager.isTourActive() +
                    " isSignInFromPhoneVerify=" + signInFromPhoneVerify);
        }
        if (isEnteringFg) {
            if (ProductTourManager.isTourActive()) {
                this.connect(context, true, null,null);
            }
            else {
                this.enteringForeground(context);
            }
        }
        else if (context != null && context.getClass() == OGFamilyAppActivity.class && signInFromPhoneVerify) {
            enteringForeground(context);
        }

        return isEnteringFg;
    }

    private BroadcastReceiver screenOffReceiver = null;

    private static void setOriginVisible(boolean isVisible) {
        AppSession.originVisible = isVisible;
    }

    public static void setVisible(boolean isVisible) {
        AppSession.visible = isVisible;
    }

    /**
     * Parses the session manager's currentUsername as a long and passes it as the first Packet
     * argument. "12345" gives 12345; an empty name or a non-numeric one such as "abc" returns
     * null.
     */
    public static Packet createConnection(long connection, ServiceCategory serviceCategory, CommandType type) {
        if (OGApplication.getInstance().getSessionManager().currentUsername == null
                        || OGApplication.getInstance().getSessionManager().currentUsername.isEmpty()) {
            return null;
        }

        Packet pkt = null;
        try {
            pkt = new Packet(Long.parseLong(OGApplication.getInstance().getSessionManager().currentUsername),
                    connection, serviceCategory, type, 0);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return pkt;
    }

    /**
     * Only the static flag changes on false. On true, the stored uname is appended to the valid
     * list and saved joined with commas if it is absent, then domain URLs are refreshed.
     */
    public void setLoggedIn(boolean b) {
        AppSession.loggedIn = b;

        ensurePrefs();
        String user = prefs.getString("uname", null);

        if (b) {
            //사용자명을 캐시 처리한다.
            SharedPreferences.Editor editor = prefs.edit();

            Logger.log("setLoggedIn validUsername:%s",validUsernames.toString());

            if (!validUsernames.contains(user)) {
                validUsernames.add(user);
                editor.putString("valid_uname", TextUtils.join(",", validUsernames));
                editor.apply();
            }

            // 로그인 후 domainUrl 정보 최신화
            DomainConfig.updateDomainUrls(OGApplication.getInstance().getAppContext());

        }
    }

    private static boolean isWatch() {
        return isWatch;
    }

    /**
     * A null username throws inside the try, which is caught, so the result is false.
     */
    public boolean isCurrentUser(String username) {
        try {
            return username.equals(currentUsername);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when a stored uname exists and setLoggedIn(true) has recorded it in the valid
     * list.
     */
    public boolean hasValidUsername() {
        ensurePrefs();
        String uname = prefs.getString("uname", null);
        return uname != null && validUsernames.contains(uname);
    }

    /**
     * The tour and reconnect flags are read on the caller's thread, and the progress dialog is
     * shown there too. The worker thread resets the key and IV, then takes the first match:
     * reconnect, tour, no credentials, or credentials.
     */
    public void connect(final Context context, final boolean showProgress, final String uname, final String pwd) {

        final boolean isPublicAccess = ProductTourManager.isTourActive();
        // reconnectFlag is read here but not cleared, so once set, later calls keep taking the
        // reconnect path.
        final boolean reconnect = AppSession.reconnectFlag;

        if (context != null && showProgress) {
            showProgress(context);
        }

        Thread t = new Thread(() -> {
            AppSession.sessionKey = AesCipher.defaultKey();
            AppSession.sessionIv = AesCipher.defaultIv();

            if (reconnect) {

                ServerConnector.getInstance().connect(context);

            } else if (isPublicAccess) {

                ServerConnector.getInstance().connectAnonymously(context);

            } else if (uname == null && pwd == null) {
                //wifi 상태가 변경된 상태라면? 변경된 ap에서 접속을 시도 하자.
                if (this.wifiSsid != null) {
                    Logger.log("Wait Wi-Fi switch to other AP for 15s before reconnect");
                    // Up to 15 checks one second apart. Once joined it sleeps one more second and
                    // breaks. Joined on the third check: three sleeps, about 3 s; never joined:
                    // about 15 s.
                    for (int i = 0; i < 15; i++) {
                        if (!MathUtils.isWifiConnectedTo(context, this.wifiSsid)) {
                            try {
                                //왼성될때까지 기다린다.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                //꼭 1초 여분에 텀 을 둔다.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                //ssid 다음엔 초기화 해야 시작할때만 한번만 동작한다.
                this.wifiSsid = null;

                ServerConnector.getInstance().connectWithSavedCredentials(context);
            } else {
                ServerConnector.getInstance().connectWithCredentials(context, uname, pwd);
            }
        });
        t.start();

    }

    /**
     * Any open dialog is closed first. progressShowing becomes true even when the dialog can't
     * show because the context is not an Activity or is finishing.
     */
    private void showProgress(Context context) {
        closeProgressDialog();
        AppSession.progressShowing = true;
        //진행 다이얼로그를 표시한다.
        progressDialog = new ProgressDialog(context, 5);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    private void stopBackgroundService() {
        StartMediaServiceManager.getInstance().stopMediaService();
    }

    /**
     * Resets the announcement fields to their initial values and empties the data managers; login
     * and visibility flags are left to resetState.
     */
    public void clearSession() {
        try {
            currentUsername = "";
            announcementResult = 3;
            announcementCount = 0;
            announcementId = 0;
            announcementTitle = "";
            announcementContent = "";

            ContactManager.getInstance().clear();
            DeviceManager.getInstance().clearCache();
            EventManager.getInstance().reset();
            SensorDataManager.getInstance().clearAgents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pendingLogin is static, so clearing it through this affects every instance.
     */
    public void resetState() {
        try {
            this.setLoggedIn(false);
            this.active = false;
            this.pendingLogin = false;

            AppSession.sessionKey = AesCipher.defaultKey();
            AppSession.sessionIv = AesCipher.defaultIv();

            this.fgCount = 0;
            this.loginInProgress = false;

            pendingVisible = false;

            DomainConfig.setSkipDomainUpdate(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context skips both the cancel and the alert-count reset.
     */
    private void clearNotifications(Context context) {
        if (context != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
            }
            EventManager.getInstance().resetAlertCount();
        }
    }

    /**
     * Exceptions from dismiss are printed and ignored; the field is nulled either way so the next
     * showProgress starts clean.
     */
    public void closeProgressDialog() {
        AppSession.progressShowing = false;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    /**
     * Exact class match only, so subclasses of the two video activities don't stop the service.
     */
    private void maybeStopVideoService(Context context) {
        if (context != null &&
                (context.getClass() == OGFlipMultiVideoActivity.class || context.getClass() == OGVideoActivity.class)) {
            StartMediaServiceManager.getInstance().stopMediaService();
        }
    }

    /**
     * One fetcher is reused across calls until enteringBackground drops it.
     */
    public void fetchAnnouncement(Context context, CompletionListener callback) {
        if (announcementFetcher == null) {
            announcementFetcher = new AnnouncementFetcher();
        }
        announcementFetcher.fetch(context, callback);
    }

    /**
     * Only API 26 and up have channels. Android keeps one channel per id, so calling this again
     * with "DefaultChannel" doesn't add a second.
     */
    public void createNotificationChannel(Context context) {
        String channelName = context.getString(R.string.app_name);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel(
                    "DefaultChannel",
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }
    }

    public static void setSelectedPage(int page) {
        AppSession.selectedPage = page;
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Returns releaseMode unchanged, so release builds report logging as disabled.
     */
    public static boolean isLoggingDisabled() {
        return releaseMode;
    }

    public void dismissProgress() {
        closeProgressDialog();
    }

    /** The ping that answers a session started without credentials ends its progress dialog. */
    public void onPingAck() {
        closeProgressDialog();
    }

    /** Opens a session without credentials (phone verification, password reset). */
    public void startSession(Context context) {
        // Setting reconnectFlag makes connect take the ServerConnector.connect path.
        AppSession.reconnectFlag = true;
        connect(context, true, null, null);
    }

    /** The activity that pushes and the watch link act on. */
    public void setCurrentActivity(Activity activity) {
        PushNoticeHandler.setActivity(activity);
    }

    /**
     * Same effect as setCurrentActivity.
     */
    public void bindActivity(Activity activity) {
        setCurrentActivity(activity);
    }

    public String getM_uid() {
        return currentUsername;
    }

    /** Cameras are listed under an OPU whose model is known and not offline. */
    public boolean isCameraSupported(String model) {
        // True for any non-empty model except exactly "OFFLINE"; for example "offline" in lower
        // case passes.
        return !TextUtils.isEmpty(model) && !model.equals("OFFLINE");
    }

}
