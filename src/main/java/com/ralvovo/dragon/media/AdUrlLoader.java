/*
 * Fetches ad image URLs on a background thread and keeps them in a list that callers read through
 * getUrls. Each fetchAdUrls call bumps a generation counter and empties the list under this
 * object's lock. The worker then adds its results through addUrl, which drops them if a newer
 * fetch has started since, so a slow older response cannot mix into a newer one. The response may
 * be a JSON array of objects or a single object, and each "url" value is appended to the base
 * address.
 */
package com.ralvovo.dragon.media;

import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUrlLoader {
    /**
     * Copy-on-write, so getUrls callers can iterate while the worker thread adds.
     */
    private List<String> adUrls = new CopyOnWriteArrayList<>();
    private int fetchGeneration;

    private void clearUrls() {
        adUrls.clear();
    }

    /**
     * Returns the live list rather than a copy, so its contents change while a fetch runs.
     */
    public List<String> getUrls(){
        return adUrls;
    }

    /** Adds a URL that the fetch of this generation found; a later fetch's start makes it stale. */
    private synchronized void addUrl(int generation, String url, boolean reset) {
        if (generation != fetchGeneration) {
            return;
        }
        // The first URL of a response clears the list again, so the list ends up holding only that
        // response's URLs.
        if (reset) {
            adUrls.clear();
        }
        if (url != null) {
            adUrls.add(url);
        }
    }

    public void fetchAdUrls(String adsUrl, String adsQueryUrl) {
        // With a null or empty base address nothing is fetched, and both the list and the
        // generation keep their old values.
        if (FileUtils.isNullOrEmpty(adsUrl)) {
            return;
        }

        final int generation;
        // The bump and the clear share the lock with addUrl, so no add from an older fetch can
        // land between them.
        synchronized (this) {
            generation = ++fetchGeneration;
            this.clearUrls();
        }

        //fetch ad information
        new Thread(() -> {
            try {
                String response = HttpUtil.fetchText(adsQueryUrl);
                Logger.debug("adsQueryUrl SendHttpGet done=%s", response);
                if (ViewUtils.isNonEmpty(response)) {
                    if (response.startsWith("[")) {
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String adImageUrl = obj.getString("url");
                            Logger.debug(i + "=" + adImageUrl);
                            // No separator is inserted: base "ads/" plus "a.jpg" gives
                            // "ads/a.jpg".
                            addUrl(generation, adsUrl + adImageUrl, i == 0);
                        }
                    } else {
                        JSONObject object = new JSONObject(response);
                        String adImageUrl = object.getString("url");
                        Logger.debug("0=%s", adImageUrl);
                        addUrl(generation, adsUrl + adImageUrl, true);
                    }
                } else {
                    Logger.debug("No information about AD pic.");
                }
            } catch (Exception e) {
                // A failure partway through, such as an object without "url", keeps the URLs added
                // before it.
                e.printStackTrace();
            }
        }).start();
    }
}
