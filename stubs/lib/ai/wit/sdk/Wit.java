// Stand-in for the Wit.ai Android SDK (ai.wit.sdk), which no registry serves. captureTextIntent
// sends the text to the Wit message endpoint and hands the outcomes to the listener. The endpoint
// is a setting: the system property "wit.api.url", by default the stand-in web server on this
// machine (http://127.0.0.1:17080/wit).
package ai.wit.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Wit {
    private final String accessToken;
    private final IWitListener listener;
    private Context context;

    public Wit(String accessToken, IWitListener listener) {
        this.accessToken = accessToken;
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs on a worker thread: GET {endpoint}/message?q=text with the access token as a bearer
     * token; the reply's "outcomes" array goes to witDidGraspIntent.
     */
    public void captureTextIntent(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String messageId = listener.witGenerateMessageId();
                try {
                    String base = System.getProperty("wit.api.url", "http://127.0.0.1:17080/wit");
                    String query = base + "/message?q=" + URLEncoder.encode(text, "UTF-8")
                            + (messageId != null ? "&msg_id=" + URLEncoder.encode(messageId, "UTF-8") : "");
                    HttpURLConnection connection = (HttpURLConnection) new URL(query).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    if (connection.getResponseCode() != 200) {
                        throw new Exception("HTTP " + connection.getResponseCode());
                    }
                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        body.append(line);
                    }
                    reader.close();
                    Map<?, ?> reply = new Gson().fromJson(body.toString(), Map.class);
                    Object outcomes = reply == null ? null : reply.get("outcomes");
                    ArrayList<Object> result = new ArrayList<Object>();
                    if (outcomes instanceof List) {
                        result.addAll((List<?>) outcomes);
                    }
                    Object id = reply == null ? null : reply.get("msg_id");
                    listener.witDidGraspIntent(result, id != null ? id.toString() : messageId, null);
                } catch (Exception e) {
                    listener.witDidGraspIntent(null, messageId, new Error(e.getMessage(), e));
                }
            }
        }).start();
    }
}
