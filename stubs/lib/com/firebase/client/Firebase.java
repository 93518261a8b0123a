// Stand-in for the thermostat vendor's cloud client (com.firebase.client, the legacy Firebase client the
// vendor SDK rides on), which no registry serves here. Called members only, written from the app's callers.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.nestlabs.sdk.NestAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A reference to one location in the cloud. Writes under the thermostat vendor's API host go to
 * the vendor cloud that NestAPI holds; writes under any other host are kept here in memory. A
 * write there outside the vendor's data trees is refused, as the vendor's rules refuse it.
 */
public class Firebase {
    private static final Map<String, Object> OTHER_HOSTS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    private final String url;

    public Firebase(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public Firebase child(String path) {
        return new Firebase(url + (path.startsWith("/") ? path : "/" + path));
    }

    public void setValue(Object value, CompletionListener listener) {
        String host = url.replaceFirst("^\\w+://", "");
        int slash = host.indexOf('/');
        String path = slash < 0 ? "/" : host.substring(slash);
        host = slash < 0 ? host : host.substring(0, slash);
        FirebaseError error = null;
        if (host.equals("developer-api.nest.com")) {
            if (!NestAPI.getInstance().write(path, value)) {
                error = new FirebaseError("Write to " + path + " blocked by the data rules");
            }
        } else if (value == null) {
            OTHER_HOSTS.remove(url);
        } else {
            OTHER_HOSTS.put(url, value);
        }
        if (listener != null) {
            final FirebaseError result = error;
            MAIN.post(() -> listener.onComplete(result, this));
        }
    }
}
