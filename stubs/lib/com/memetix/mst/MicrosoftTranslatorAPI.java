// Stand-in for the base of the text translation client (com.memetix.mst, microsoft-translator-java-api),
// whose service addresses are fixed to outside hosts. It keeps the credentials the app sets and asks
// the service's Ajax endpoint, which is a setting: the system property "translator.api.url", by
// default the stand-in web server on this machine (http://127.0.0.1:17080/translator). No token is
// fetched; the reply is a JSON string.
package com.memetix.mst;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public abstract class MicrosoftTranslatorAPI {
    private static String clientId;
    private static String clientSecret;

    public static void setClientId(String id) {
        clientId = id;
    }

    public static void setClientSecret(String secret) {
        clientSecret = secret;
    }

    /** GET {endpoint}/{method}?text=...&to=... (to left out when null); the reply's string. */
    protected static String retrieveString(String method, String text, String to) throws Exception {
        String base = System.getProperty("translator.api.url", "http://127.0.0.1:17080/translator");
        String query = base + "/" + method + "?text=" + URLEncoder.encode(text, "UTF-8")
                + (to != null ? "&to=" + URLEncoder.encode(to, "UTF-8") : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(query).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        StringBuilder body = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            body.append(line);
        }
        reader.close();
        return new Gson().fromJson(body.toString(), String.class);
    }
}
