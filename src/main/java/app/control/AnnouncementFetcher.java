/*
 * Fetches announcement text from a URL on a new background thread, parses it as a JSON object and,
 * when its count is positive, copies its fields into the application's session manager. fetch only
 * builds the URL and starts the thread. parseResponse does the request, parsing and storage, then
 * calls the listener's onComplete on that same background thread.
 */
package app.control;

import android.content.Context;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.utils.HttpUtil;
import com.ralvovo.utils.UrlUtils;

import util.log.Logger;

import org.json.JSONObject;

class AnnouncementFetcher {

    void fetch(Context context, AppSession.CompletionListener listener) {
        String url = UrlUtils.getAfterAnnouncementUrl(context);
        Logger.log("announcement url= %s", url);
        // fetch returns at once, so the session fields may still be unset when it returns; wait
        // for the listener before reading them.
        new Thread(() -> parseResponse(url, listener)).start();
    }

    private void parseResponse(String url, AppSession.CompletionListener listener) {
        try {
            String result = HttpUtil.fetchText(url);
            if (result != null && !result.isEmpty()) {
                // Unwraps a JSON object that was sent as an escaped string. For the body
                // "{\"Count\":\"1\"}", the first replace gives "{"Count":"1"}", the second drops
                // the quote before the brace and the third drops the one after it, leaving
                // {"Count":"1"}.
                result = result.replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
            }
            JSONObject jsonObject = new JSONObject(result);
            // Count and Result are read as strings and trimmed before parsing, so " 3 " is
            // accepted. A missing key or a non-numeric value throws into the catch below, and
            // nothing is stored.
            String countStr = jsonObject.getString("Count");
            String resultStr = jsonObject.getString("Result");
            int resultCode = Integer.parseInt(resultStr.trim());
            int count = Integer.parseInt(countStr.trim());

            // Session fields are overwritten only when the count is positive; a zero count leaves
            // any earlier announcement in place.
            if (count > 0) {
                int id = jsonObject.getInt("Id");
                String title = jsonObject.getString("Title");
                String content = jsonObject.getString("Content");

                OGApplication.getInstance().getSessionManager().announcementDomain = url;
                OGApplication.getInstance().getSessionManager().announcementResult = resultCode;
                OGApplication.getInstance().getSessionManager().announcementCount = count;
                OGApplication.getInstance().getSessionManager().announcementId = id;
                OGApplication.getInstance().getSessionManager().announcementTitle = title;
                OGApplication.getInstance().getSessionManager().announcementContent = content;

                Logger.log("announcement result=" + resultStr + ", id=" + id + ", title=" + title + ", content=" + content + ", count=" + countStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after success and after any caught failure, so the listener hears of completion
        // either way.
        if (listener != null) {
            listener.onComplete();
        }
    }
}
