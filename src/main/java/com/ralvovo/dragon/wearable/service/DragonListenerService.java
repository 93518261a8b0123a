/*
 * Listener service that turns Data Layer events and messages into notifications, sounds and
 * vibration. onDataChanged routes each data item by path: notification payloads go to
 * showNotification, deletions on one path cancel a notification, and settings or connection data
 * go to SettingsSync and NetworkNotificationService. onMessageReceived and the peer callbacks also
 * start NetworkNotificationService, and the peer callbacks publish peer events through
 * MessageBroker. Every sound path ends in playSound(Context,int), which vibrates, checks the
 * ringer mode and the audio_on preference, and uses one shared static AsyncPlayer;
 * getSoundResource picks a localized clip from the default locale.
 */
package com.ralvovo.dragon.wearable.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.ralvovo.dragon.DragonWearActivity;
import com.ralvovo.dragon.settings.SettingsSync;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.BundleUtil;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.EventType;
import com.ralvovo.dragon.util.MessageBroker;
import com.ralvovo.dragon.util.ParamBundle;
import com.ralvovo.wwalarmdragon.R;

import java.util.Iterator;
import java.util.Locale;

public class DragonListenerService extends WearableListenerService {

    private static final String TAG = DragonListenerService.class.getSimpleName();
    /**
     * Shared logger created with level 3; onCreate and onDestroy set its level to 0 before
     * logging.
     */
    private static BoxLogger logger = BoxLogger.getInstance(TAG, 3);
    /**
     * Per-process count of notifications shown, bumped in showNotification and displayed as the
     * content info; being static, it starts again at 0 with each new process.
     */
    private static int counter = 0;
    /**
     * Single player shared by all sound calls, created lazily in playSound, so starting a new clip
     * can stop the one before it.
     */
    private static AsyncPlayer player;
    /**
     * Cached after first creation so the channel is built and registered at most once per process,
     * on API 26 and up.
     */
    private static NotificationChannel channel;
    /**
     * Extra key set to true on the broadcast intent behind the notification's action when the app
     * is active.
     */
    public static String dismissAction = "DISMISS_EVENT_NOTIFICATION_ACTION";

    public static int getCounter() {
        return counter;
    }

    public static void incrementCounter() {
        ++counter;
    }

    /**
     * Each play*Sound helper maps its type to a localized clip with getSoundResource and then
     * plays it, subject to the ringer mode and the audio_on preference.
     */
    public static void playStayModeSound(Context context) {
        int key = getSoundResource("staymode");
        playSound(context, key);
    }

    public static void playDisarmSound(Context context) {
        int key = getSoundResource("disarm");
        playSound(context, key);
    }

    public static void playOfflineSound(Context context) {
        int key = getSoundResource("offline");
        playSound(context, key);
    }

    /**
     * Reads the active flag from default shared preferences, false if never set; showNotification
     * uses it to choose between opening the activity on tap and adding a broadcast action.
     */
    private boolean isActive() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("active", false);
    }

    /**
     * Plays a raw resource named by key, falling back to the siren clip through resolveRawResource
     * when the key is empty or unknown.
     */
    private static void playSoundForKey(Context context, String key) {
        int rid = resolveRawResource(context, key);
        playSound(context, rid);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        messageEvent.getRequestId();

        // Only connectivity-change messages are handled; messages on any other path are ignored.
        if(messageEvent.getPath().equals("/connectivityChanged")){
            // rebuild the bundle from the parcelled message bytes
            Bundle bundle = new Bundle();
            // The payload holds the marshalled bytes of a Bundle; unmarshall leaves the read
            // position at the end, so it is reset to 0 before readFromParcel, and the parcel is
            // recycled once read.
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(messageEvent.getData(), 0, messageEvent.getData().length);
            parcel.setDataPosition(0);
            bundle.readFromParcel(parcel);
            parcel.recycle();

            // The rebuilt bundle goes to NetworkNotificationService under the /connectionData
            // extra, with the show-notification action.
            Intent i = new Intent(this, NetworkNotificationService.class);
            i.setAction("com.example.wearnetworknotifications.ACTION_SHOW_NOTIFICATION");
            i.putExtra("/connectionData", bundle);
            startService(i);
        }

    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        Log.d(TAG, "onPeerConnected");

        // Both preferences default to true, so the online notice shows unless either one is
        // switched off.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // show a notification that we are now online
        if (prefs.getBoolean(getString(R.string.pref_wearableOnline), true) && prefs.getBoolean(getString(R.string.pref_showNotifications), true)) {
            Intent i = new Intent(this, NetworkNotificationService.class);
            i.setAction("com.example.wearnetworknotifications.ACTION_NOW_ONLINE");
            this.startService(i);
        }

        // Whatever the preferences say, a PEER_CONNECTED event carrying the node id is published
        // through MessageBroker.
        ParamBundle bundle = MessageBroker.getInstance().obtainMessage();
        bundle.put(DataKey.PEER_ID.name(), peer.getId());

        MessageBroker.getInstance().sendMessage(EventType.PEER_CONNECTED, bundle);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Log.d(TAG, "onPeerDisconnected");

        // Mirrors onPeerConnected: the offline notice depends on both preferences (default true),
        // and PEER_DISCONNECTED with the node id is sent regardless.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // show a notification that we are now offline
        if (prefs.getBoolean(getString(R.string.pref_wearableOffline), true) && prefs.getBoolean(getString(R.string.pref_showNotifications), true)) {
            Intent i = new Intent(this, NetworkNotificationService.class);
            i.setAction("com.example.wearnetworknotifications.ACTION_NOW_OFFLINE");
            this.startService(i);
        }

        ParamBundle bundle = MessageBroker.getInstance().obtainMessage();
        bundle.put(DataKey.PEER_ID.name(), peer.getId());
        MessageBroker.getInstance().sendMessage(EventType.PEER_DISCONNECTED, bundle);
    }

    @Override
    public void onCreate() {
        // Set to 0 on each lifecycle callback, replacing the 3 the logger was created with, before
        // the start and end debug lines.
        logger.setLogLevel(0);
        logger.debug("START");
        logger.debug("<Node Service onCreate> " + this.hashCode());
        logger.debug("END");

        super.onCreate();

    }

    @Override
    public void onDestroy() {
        logger.setLogLevel(0);
        logger.debug("START");
        logger.debug("<Node Service onDestroy> " + this.hashCode());
        logger.debug("END");

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips the action check; the return value always comes from the superclass.
        if (null != intent) {
            String action = intent.getAction();
            if (DataKey.NOTIFY_DISMISS.getValue().equals(action)) {
                intent.getIntExtra(DataKey.NOTIFY_ID.getValue(), -1);

                DataKey.NOTIFY_BOTH.index();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged");

        // Read once per batch and shared by the settings and connection-data branches.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        for (Iterator iterator = dataEvents.iterator(); iterator.hasNext();) {
            DataEvent dataEvent = (DataEvent) iterator.next();
            String itemPath = dataEvent.getDataItem().getUri().getPath();
            // Type 1 events on the watch or both notify path carry a nested DataMap under
            // NOTIFY_BUNDLE; type 1 events on any other path fail this test and reach the final
            // else branch.
            if(dataEvent.getType() == 1 && (DataKey.NOTIFY_WATCH_PATH.getValue().equals(itemPath) || DataKey.NOTIFY_BOTH_PATH.getValue().equals(itemPath))){
                DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap().getDataMap(DataKey.NOTIFY_BUNDLE.getValue());
                // An empty or missing nested map gives no bundle, and the event is skipped.
                Bundle bundle = BundleUtil.hasContent(dataMap) ? dataMap.toBundle() : null;
                if (bundle == null) {
                    continue;
                }

                // The watch path calls showNotification with false and the both path with true.
                if (DataKey.NOTIFY_WATCH_PATH.getValue().equals(dataEvent.getDataItem().getUri().getPath())) {
                    showNotification(false, bundle);
                } else if (DataKey.NOTIFY_BOTH_PATH.getValue().equals(dataEvent.getDataItem().getUri().getPath())) {
                    showNotification(true, bundle);
                }
            } else if(dataEvent.getType() == 2) {
                if(Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, "DataItem deleted: " + dataEvent.getDataItem().getUri().getPath());
                }

                // Dismiss the notification once its data item is deleted
                if (DataKey.NOTIFY_BOTH_PATH.getValue().equals(dataEvent.getDataItem().getUri().getPath())) {
                    // Only deletions on the both path cancel anything, and they cancel the id from
                    // DataKey.NOTIFY_WATCH.index(); deletions on other paths are only logged.
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(DataKey.NOTIFY_WATCH.index());
                }
            }else {
                // Reached by type 1 events on other paths and by events of any other type:
                // /sharedPreferences is synced into preferences, /connectionData shows a network
                // notice with false, and any other path is logged and skipped.
                if(dataEvent.getDataItem().getUri().getPath().equals("/sharedPreferences")){
                    SettingsSync.syncSettings(this, prefs, DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap().toBundle());
                }else if(dataEvent.getDataItem().getUri().getPath().equals("/connectionData")){
                    NetworkNotificationService.showNetworkNotification(this,
                            DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap().toBundle(),
                            false,
                            prefs);
                }else{
                    Log.w(TAG, "onDataChanged: Unknown path: " + dataEvent.getDataItem().getUri().getPath());
                    continue;
                }
            }
        }

        super.onDataChanged(dataEvents);
    }
    /**
     * Builds and posts one notification from the payload and then plays its sound. The counter is
     * bumped before it is read, so the first notification in a process shows 1.
     */
    private void showNotification(boolean forceAtPhone, Bundle bundle) {
        String content = bundle.getString(DataKey.NOTIFY_CONTENT.getValue());

        // Read before building: when the app is not active a tap opens the activity; otherwise a
        // View action sends a broadcast.
        boolean showView = isActive();

        incrementCounter();

        int count = getCounter();

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        // Adds the event-notice summary line only when IDENTIFIER equals EVENT_NOTICE, ignoring
        // case.
        applyEventNoticeStyle(this, bigTextStyle, bundle.getString("IDENTIFIER"));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String key = "Def";

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Because the channel is static, channel id Def is built and registered at most once
            // per process; later notifications only reference the id.
            if (channel == null) {
                channel = new NotificationChannel(key, name, importance);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            notificationBuilder = new NotificationCompat.Builder(DragonListenerService.this, key);
        } else {
            // Before API 26 the builder takes no channel id.
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        Intent intent;
        PendingIntent pendingIntent;
        // Auto-cancel, local-only, with the running count as content info; the big-text style
        // repeats the content under the app name as title.
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_msg)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setContentInfo((CharSequence) String.valueOf(count))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setLocalOnly(true)
                .setStyle(bigTextStyle)
                .setPriority(2)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        NotificationCompat.WearableExtender wearableExtender;
        if (!showView) {

            // The payload is copied into the activity intent's extras; with request code 0 and
            // FLAG_UPDATE_CURRENT, a later notification replaces the extras of the earlier pending
            // intent instead of creating a new one.
            intent = new Intent(this  , DragonWearActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
            pendingIntent = PendingIntent.getActivity(this , 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

        } else {

            // The broadcast is limited to this package and flagged with dismissAction; its pending
            // intent is immutable and also updates in place under request code 0.
            intent = new Intent("com.ralvovo.dragon.broadcast");
            intent.setPackage(getPackageName());
            intent.putExtras(bundle);
            intent.putExtra(dismissAction, true);
            pendingIntent = PendingIntent.getBroadcast(this , 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.card_frame_pressed, getString(R.string.view), pendingIntent).build();

            wearableExtender = new NotificationCompat.WearableExtender();
            wearableExtender.addAction(action);
            notificationBuilder.extend(wearableExtender);
        }
        if (null != notificationManager) {
            // cancelAll before notify leaves only this notification on screen, and id 1 is reused
            // every time.
            notificationManager.cancelAll();
            notificationManager.notify(1, notificationBuilder.build());
        }

        // The sound is chosen after posting, from the same bundle.
        playSound(this, bundle);
    }

    /**
     * Returns true only when it set the summary text, that is when showData is non-null and equals
     * EVENT_NOTICE ignoring case.
     */
    public static boolean applyEventNoticeStyle(Context context, NotificationCompat.BigTextStyle bigTextStyle, String showData) {
        boolean applied = false;
            if (null != showData && showData.equalsIgnoreCase("EVENT_NOTICE")) {
                applied = true;
                bigTextStyle.setSummaryText(context.getString(R.string.event_notice_summary));
            }

        return applied;
    }

    /**
     * Language of the default locale, adjusted for the prefix tests in getSoundResource: Chinese
     * keeps the full locale string so zh_TW can be told from other zh variants, and the code in
     * becomes id. For example a zh_TW locale yields zh_TW, and en_US yields en.
     */
    public static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if (lang.equals("zh")) {
            lang = locale.toString();
        } else if (lang.equals("in")) {
            lang = "id";
        }
        return lang;
    }

    /**
     * Plays a raw resource by id. Nothing plays unless the mode check returns true and audio_on is
     * true (default false); the vibration from the mode check happens either way.
     */
    private static void playSound(Context context, int rid) {
        if (vibrateAndCheckNormalMode(context)) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isEnabled = prefs.getBoolean("audio_on", false);

                if (isEnabled) {
                    if (player == null) {
                        player = new AsyncPlayer("inAppSoundPlayer");
                    }

                    // Any clip still playing on the shared player is stopped before the new one
                    // starts.
                    player.stop();

                    // The clip is addressed as an android.resource URI built from the package name
                    // and the numeric resource id, and is played once, without looping, on the
                    // music stream.
                    String path = "android.resource://" + context.getPackageName() + "/" + String.valueOf(rid);
                    player.play(context, Uri.parse(path), false, AudioManager.STREAM_MUSIC);

                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Vibrates for 300 ms in silent, vibrate and normal modes and returns false only for silent
     * and vibrate; any other mode value skips the vibration and returns true. The
     * vibrate_when_ringing setting is read only for the log line.
     */
    static public boolean vibrateAndCheckNormalMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        int value = Settings.System.getInt(context.getContentResolver(),
                "vibrate_when_ringing", 0);
        Log.i(TAG, "vibrate_when_ringing:" + value + " mode:" + am.getRingerMode());
        switch (am.getRingerMode())
        {
            case AudioManager.RINGER_MODE_SILENT:
                vibrator.vibrate(300);
                Log.i(TAG, "Silent mode");
            return false;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(300);
                Log.i(TAG, "Vibrate mode");
            return false;
            // No return here: normal mode leaves the switch and returns true.
            case AudioManager.RINGER_MODE_NORMAL:
                vibrator.vibrate(300);
                Log.i(TAG, "Normal mode");
        }

        return true;
    }

    /**
     * Looks up a raw resource by lowercased name in this package, so key Siren becomes siren. A
     * null or empty key, or a name getIdentifier cannot find (it then returns 0), falls back to
     * R.raw.siren.
     */
    private static int resolveRawResource(Context context, String key) {
        int rid = 0;
        if (null != key && !key.isEmpty()) {
            Resources resources = context.getResources();
            key = key.toLowerCase();
            rid = resources.getIdentifier(key, "raw", context.getPackageName());
        }

        if (0 == rid) {
            rid = R.raw.siren;
        }

        return rid;
    }

    /**
     * Picks a sound from IDENTIFIER, compared ignoring case: EVENT_NOTICE uses the bundle's
     * SOUND_KEY, arm identifiers use the arm or stay-mode clip, stay identifiers the stay-mode
     * clip, disarm identifiers the disarm clip and the offline reminder the offline clip. Any
     * other identifier, or an empty bundle, plays nothing. Exceptions are caught here, so none
     * reach showNotification.
     */
    private static void playSound(Context context, Bundle bundle) {
        try {
            if (BundleUtil.hasContent(bundle)) {
                String epType = bundle.getString("IDENTIFIER");
                if (epType.equalsIgnoreCase("EVENT_NOTICE")) {
                    playSoundForKey(context, bundle.getString("SOUND_KEY"));
                } else if (epType.equalsIgnoreCase("ARM_ON")
                        || epType.equalsIgnoreCase("ARM_ON_BY")
                        || epType.equalsIgnoreCase("SET_ARM_ON_ACK")
                        || epType.equalsIgnoreCase("SET_ARM_ON_ACK_BY")) {
                    // A MODE of exactly the string 2 switches an arm event to the stay-mode sound,
                    // so ARM_ON_BY with MODE 2 plays staymode; a missing or different MODE plays
                    // the arm sound.
                    String armMode = bundle.getString("MODE");
                    if (armMode != null && armMode.equals("2")){
                        playStayModeSound(context);
                    } else {
                        playArmSound(context);
                    }
                } else if (epType.equalsIgnoreCase("ARMSTAY_ON")
                        || epType.equalsIgnoreCase("ARMSTAY_ON_BY")
                        || epType.equalsIgnoreCase("SET_ARMSTAY_ON_ACK")
                        || epType.equalsIgnoreCase("SET_ARMSTAY_ON_ACK_BY")) {
                    playStayModeSound(context);
                } else if (epType.equalsIgnoreCase("ARM_OFF")
                        || epType.equalsIgnoreCase("ARM_OFF_BY")) {
                    playDisarmSound(context);
                } else if (epType.equalsIgnoreCase("OPU_OFFLINE_REMINDER")) {
                    playOfflineSound(context);
                }
            }
        } catch (Exception ex) {

        }
    }

    public static void playArmSound(Context context) {
        int key = getSoundResource("arm");
        playSound(context, key);
    }

    /**
     * Maps a sound type (arm, disarm, offline, staymode) to a raw resource for the current
     * language tag by prefix, checked in order. zh_TW is tested before the other zh tags, and an
     * unmatched language gets the plain clip without a prefix. For example tag fr picks fr_arm for
     * arm, and en picks arm.
     */
    private static int getSoundResource(String type) {
        String prompt_tone_tag = getLanguageTag();
        int resource = 0;
        if(type.equals("arm")) {
            try {
                if(prompt_tone_tag.startsWith("zh")) {
                    if(prompt_tone_tag.startsWith("zh_TW")) {
                        resource = R.raw.zh_tw_arm;
                    } else {
                        resource = R.raw.zh_arm;
                    }
                } else if(prompt_tone_tag.startsWith("ar")) {
                    resource = R.raw.ar_arm;
                } else if(prompt_tone_tag.startsWith("fr")) {
                    resource = R.raw.fr_arm;
                } else if(prompt_tone_tag.startsWith("es")) {
                    resource = R.raw.es_arm;
                } else if(prompt_tone_tag.startsWith("de")) {
                    resource = R.raw.de_arm;
                } else if(prompt_tone_tag.startsWith("ko")) {
                    resource = R.raw.ko_arm;
                } else if(prompt_tone_tag.startsWith("ja")) {
                    resource = R.raw.ja_arm;
                } else if(prompt_tone_tag.startsWith("pt")) {
                    resource = R.raw.pt_arm;
                } else if(prompt_tone_tag.startsWith("ru")) {
                    resource = R.raw.ru_arm;
                } else if(prompt_tone_tag.startsWith("it")) {
                    resource = R.raw.it_arm;
                } else if(prompt_tone_tag.startsWith("iw")) {
                    resource = R.raw.iw_arm;
                } else if(prompt_tone_tag.startsWith("th")) {
                    resource = R.raw.th_arm;
                } else if(prompt_tone_tag.startsWith("nl")) {
                    resource = R.raw.nl_arm;
                } else if(prompt_tone_tag.startsWith("id")) {
                    resource = R.raw.id_arm;
                } else if(prompt_tone_tag.startsWith("ms")) {
                    resource = R.raw.ms_arm;
                } else {
                    resource = R.raw.arm;
                }
            }catch (Exception ex) {
                resource = R.raw.arm;
            }
        } else if(type.equals("disarm")) {
            try {
                if(prompt_tone_tag.startsWith("zh")) {
                    if(prompt_tone_tag.startsWith("zh_TW")) {
                        resource = R.raw.zh_tw_disarm;
                    } else {
                        resource = R.raw.zh_disarm;
                    }
                } else if(prompt_tone_tag.startsWith("ar")) {
                    resource = R.raw.ar_disarm;
                } else if(prompt_tone_tag.startsWith("fr")) {
                    resource = R.raw.fr_disarm;
                } else if(prompt_tone_tag.startsWith("es")) {
                    resource = R.raw.es_disarm;
                } else if(prompt_tone_tag.startsWith("de")) {
                    resource = R.raw.de_disarm;
                } else if(prompt_tone_tag.startsWith("ko")) {
                    resource = R.raw.ko_disarm;
                } else if(prompt_tone_tag.startsWith("ja")) {
                    resource = R.raw.ja_disarm;
                } else if(prompt_tone_tag.startsWith("pt")) {
                    resource = R.raw.pt_disarm;
                } else if(prompt_tone_tag.startsWith("ru")) {
                    resource = R.raw.ru_disarm;
                } else if(prompt_tone_tag.startsWith("it")) {
                    resource = R.raw.it_disarm;
                } else if(prompt_tone_tag.startsWith("iw")) {
                    resource = R.raw.iw_disarm;
                } else if(prompt_tone_tag.startsWith("th")) {
                    resource = R.raw.th_disarm;
                } else if(prompt_tone_tag.startsWith("nl")) {
                    resource = R.raw.nl_disarm;
                } else if(prompt_tone_tag.startsWith("id")) {
                    resource = R.raw.id_disarm;
                } else if(prompt_tone_tag.startsWith("ms")) {
                    resource = R.raw.ms_disarm;
                } else {
                    resource = R.raw.disarm;
                }
            }catch (Exception ex) {
                resource = R.raw.disarm;
            }
        } else if(type.equals("offline")) {
            try {
                if(prompt_tone_tag.startsWith("zh")) {
                    if(prompt_tone_tag.startsWith("zh_TW")) {
                        resource = R.raw.zh_tw_offline;
                    } else {
                        resource = R.raw.zh_offline;
                    }
                } else if(prompt_tone_tag.startsWith("ar")) {
                    resource = R.raw.ar_offline;
                } else if(prompt_tone_tag.startsWith("fr")) {
                    resource = R.raw.fr_offline;
                } else if(prompt_tone_tag.startsWith("es")) {
                    resource = R.raw.es_offline;
                } else if(prompt_tone_tag.startsWith("de")) {
                    resource = R.raw.de_offline;
                } else if(prompt_tone_tag.startsWith("ko")) {
                    resource = R.raw.ko_offline;
                } else if(prompt_tone_tag.startsWith("ja")) {
                    resource = R.raw.ja_offline;
                } else if(prompt_tone_tag.startsWith("pt")) {
                    resource = R.raw.pt_offline;
                } else if(prompt_tone_tag.startsWith("ru")) {
                    resource = R.raw.ru_offline;
                } else if(prompt_tone_tag.startsWith("it")) {
                    resource = R.raw.it_offline;
                } else if(prompt_tone_tag.startsWith("iw")) {
                    resource = R.raw.iw_offline;
                } else if(prompt_tone_tag.startsWith("th")) {
                    resource = R.raw.th_offline;
                } else if(prompt_tone_tag.startsWith("nl")) {
                    resource = R.raw.nl_offline;
                } else if(prompt_tone_tag.startsWith("id")) {
                    resource = R.raw.id_offline;
                } else if(prompt_tone_tag.startsWith("ms")) {
                    resource = R.raw.ms_offline;
                } else {
                    resource = R.raw.offline;
                }
            }catch (Exception ex) {
                resource = R.raw.offline;
            }
        } else if(type.equals("staymode")) {
            try {
                if(prompt_tone_tag.startsWith("zh")) {
                    if(prompt_tone_tag.startsWith("zh_TW")) {
                        resource = R.raw.zh_tw_staymode;
                    } else {
                        resource = R.raw.zh_staymode;
                    }
                } else if(prompt_tone_tag.startsWith("ar")) {
                    resource = R.raw.ar_staymode;
                } else if(prompt_tone_tag.startsWith("fr")) {
                    resource = R.raw.fr_staymode;
                } else if(prompt_tone_tag.startsWith("es")) {
                    resource = R.raw.es_staymode;
                } else if(prompt_tone_tag.startsWith("de")) {
                    resource = R.raw.de_staymode;
                } else if(prompt_tone_tag.startsWith("ko")) {
                    resource = R.raw.ko_staymode;
                } else if(prompt_tone_tag.startsWith("ja")) {
                    resource = R.raw.ja_staymode;
                } else if(prompt_tone_tag.startsWith("pt")) {
                    resource = R.raw.pt_staymode;
                } else if(prompt_tone_tag.startsWith("ru")) {
                    resource = R.raw.ru_staymode;
                } else if(prompt_tone_tag.startsWith("it")) {
                    resource = R.raw.it_staymode;
                } else if(prompt_tone_tag.startsWith("iw")) {
                    resource = R.raw.iw_staymode;
                } else if(prompt_tone_tag.startsWith("th")) {
                    resource = R.raw.th_staymode;
                } else if(prompt_tone_tag.startsWith("nl")) {
                    resource = R.raw.nl_staymode;
                } else if(prompt_tone_tag.startsWith("id")) {
                    resource = R.raw.id_staymode;
                } else if(prompt_tone_tag.startsWith("ms")) {
                    resource = R.raw.ms_staymode;
                } else {
                    resource = R.raw.staymode;
                }
            }catch (Exception ex) {
                resource = R.raw.staymode;
            }
        }
        // Stays 0 when type matches none of the four branches.
        return resource;
    }

}
