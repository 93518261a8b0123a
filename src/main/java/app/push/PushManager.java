package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.util.EventType;
import com.ralvovo.dragon.util.MessageBroker;
import com.ralvovo.dragon.wear.state.WearableCore;
import com.ralvovo.utils.RelengProperties;

import app.control.AppSession;
import util.log.Logger;

/**
 * Push registration and delivery. The token from the push provider is kept in the "FCM_TOKEN"
 * preference with the app version it was issued for ("registered_app_version"); a received message
 * is handed to WearableCore as NOTIFY_PHONE, which posts the phone notification.
 */
public class PushManager {

    private static PushManager instance;
    /**
     * The screen in front, set on resume and cleared on pause.
     */
    private String alias;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Asks the provider for a token; it is stored when it arrives.
     */
    public void register(Context context) {
        final Context appContext = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                onNewToken(appContext, task.getResult());
            } else {
                Logger.warn("push token request failed: %s", task.getException());
            }
        });
    }

    /**
     * Drops the stored token and the provider's one, then registers again for a new token.
     */
    public void unregister(Context context) {
        final Context appContext = context.getApplicationContext();
        prefs(appContext).edit().remove("FCM_TOKEN").remove("registered_app_version").apply();
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> register(appContext));
    }

    /**
     * The stored token, else the provider's token when it already has one; "" when there is none yet.
     */
    public String getToken(Context context) {
        String token = prefs(context).getString("FCM_TOKEN", "");
        if (token.isEmpty()) {
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            if (task.isComplete() && task.isSuccessful() && task.getResult() != null) {
                token = task.getResult();
                storeToken(context, token);
            }
        }
        return token;
    }

    /**
     * The app version a stored token belongs to; a token stored under another version is stale.
     */
    public String getRegistrationId(Context context) {
        return RelengProperties.getInstance().getFullVersion();
    }

    public void setAlias(Context context, String alias) {
        this.alias = alias;
    }

    public void pause(Context context) {
        this.alias = null;
    }

    /**
     * A new token from the provider: stored, and sent to the server when signed in.
     */
    void onNewToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        storeToken(context, token);
        if (AppSession.isLoggedIn() && OGApplication.getInstance() != null) {
            OGApplication.getInstance().getSessionManager().sendPushToken(context);
        }
    }

    /**
     * A push message: the notifier is started if it is not running yet and gets the message's data.
     */
    void onMessage(Context context, Bundle data) {
        Logger.log("push message %s (screen in front: %s)", data, alias);
        WearableCore.startService(context.getApplicationContext());
        MessageBroker.getInstance().sendWithBundle(EventType.NOTIFY_PHONE, data);
    }

    private void storeToken(Context context, String token) {
        prefs(context).edit()
                .putString("FCM_TOKEN", token)
                .putString("registered_app_version", getRegistrationId(context))
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
