package com.ralvovo.dragon.wearable.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.ralvovo.wwalarmdragon.R;

/**
 * The watch's notice of the phone's network: the connection data the phone sends (WearTimeouts
 * bundle: connected, networkType, networkName, signalLevel), shown as the watch settings allow
 * (notifications on, network name, signal strength, vibration), and the notices that the phone came
 * online or went offline.
 */
public class NetworkNotificationService extends Service {
    public static final String ACTION_SHOW_NOTIFICATION = "com.example.wearnetworknotifications.ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_NOW_ONLINE = "com.example.wearnetworknotifications.ACTION_NOW_ONLINE";
    public static final String ACTION_NOW_OFFLINE = "com.example.wearnetworknotifications.ACTION_NOW_OFFLINE";
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL = "Def";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
                Bundle data = intent.getBundleExtra("/connectionData");
                if (data != null) {
                    showNetworkNotification(this, data, true, prefs);
                }
            } else if (ACTION_NOW_ONLINE.equals(intent.getAction())) {
                notify(this, getString(R.string.watch_phone_online), true, prefs);
            } else if (ACTION_NOW_OFFLINE.equals(intent.getAction())) {
                notify(this, getString(R.string.watch_phone_offline), true, prefs);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows the phone's connection; alert also vibrates when the watch settings allow it.
     */
    public static void showNetworkNotification(Context context, Bundle data, boolean alert, SharedPreferences prefs) {
        String text;
        if (data.getBoolean("connected")) {
            StringBuilder builder = new StringBuilder(data.getString("networkType", ""));
            if (prefs.getBoolean(context.getString(R.string.pref_showNetworkName), true) && data.getString("networkName", "").length() > 0) {
                builder.append(" ").append(data.getString("networkName"));
            }
            int level = data.getInt("signalLevel", -1);
            if (prefs.getBoolean(context.getString(R.string.pref_showSignalStrength), true) && level >= 0) {
                builder.append(" ").append(level).append("/4");
            }
            text = builder.toString().trim();
        } else {
            text = context.getString(R.string.network_not_available);
        }
        notify(context, text, alert, prefs);
    }

    private static void notify(Context context, String text, boolean alert, SharedPreferences prefs) {
        if (!prefs.getBoolean(context.getString(R.string.pref_showNotifications), true)) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify_msg)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setLocalOnly(true);
        manager.notify(NOTIFICATION_ID, builder.build());
        if (alert && prefs.getBoolean(context.getString(R.string.pref_vibration), true)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        }
    }
}
