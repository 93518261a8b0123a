/*
 * Holds the app's help, legal, shop, ads and contact page URLs in static fields, first filled with
 * defaults built from configured hosts and then overwritten from a remote JSON config.
 * updateDomainUrls is the entry point: it loads defaults synchronously, then starts a background
 * thread that requests the config URL with user and app query parameters and hands the body to
 * parseConfig, which assigns one field per recognized key. Getters read the fields directly, some
 * preferring build-level overrides from AppBuildType.ColorResolver, so their results can change
 * once the fetch finishes. A successful fetch sets skipDomainUpdate, after which updateDomainUrls
 * does nothing.
 */
package com.ralvovo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.p2p.TlsOnlySocketFactory;

import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.OGApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DomainConfig {

    /**
     * Tag for every log line written by this class; it is public and non-final, so other code can
     * reassign it.
     */
    public static String logTag = "l";

    /**
     * Base site for the non-care subscribe URL, set only by the "domain" config key with one
     * trailing slash removed.
     */
    private static String domain;
    private static String faqUrl;
    private static String privacyUrl;
    private static String termsUrl;
    private static String shopUrl;
    private static String adsUrl;
    private static String adDomain;
    private static String openSourceUrl;
    private static String honeywellUrl;
    private static String lockStateV1Url;
    private static String contactUrl;

    /**
     * Base site for the care subscribe URL, filled the same way from the "careDomain" key.
     */
    private static String careDomain;
    private static String careFaqUrl;
    private static String carePrivacyUrl;
    private static String careTermsUrl;
    private static String careContactUrl;

    /**
     * The only URL field with an initial value; the "reset_faq" config key can replace it, and
     * getResetUrl appends a fragment to it.
     */
    private static String resetFaqUrl = "https://www.primary-site.example/reset4app";

    /**
     * When true, updateDomainUrls returns without loading defaults or fetching; fetchDomainConfig
     * also sets it after a successful fetch.
     */
    private static boolean skipDomainUpdate = false;

    public static void setSkipDomainUpdate(boolean skipDomainUpdate) {
        DomainConfig.skipDomainUpdate = skipDomainUpdate;
    }

    public static String getSubscribeUrl(Context context, boolean care) {
        String url;
        if (care) {
            url = (careDomain != null && !careDomain.isEmpty()) ? careDomain : "https://www.secondary-site.example";
        } else {
            url = (domain != null && !domain.isEmpty()) ? domain : AppBuildType.ColorResolver.getHomeUrl();
            if (url == null) {
                url = "https://www.primary-site.example";
            }
        }
        return url + "/subscribe";
    }

    public static String getFaqUrl() {
        return faqUrl;
    }

    public static String getCareFaqUrl() {
        return careFaqUrl;
    }

    /**
     * Set only by the "honeywell" config key, so null until a fetched config supplies it.
     */
    public static String getHoneywellUrl() {
        return honeywellUrl;
    }

    /**
     * Set only by the "lockstatev1" config key, so null until a fetched config supplies it.
     */
    public static String getLockStateV1Url() {
        return lockStateV1Url;
    }

    /**
     * Starts a new thread on each call and keeps no handle, so callers cannot wait for it; results
     * appear in the static fields later.
     */
    private static void fetchConfigAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchDomainConfig(context);
            }
        }).start();
    }

    /**
     * Defaults are loaded first so the getters return usable values while the fetch runs; the
     * fetch then overwrites only the keys it receives. Each call made before a successful fetch
     * starts another fetch thread.
     */
    public static void updateDomainUrls(Context context) {
        if (skipDomainUpdate) {
            Log.i(logTag, "updateDomainURL skip.................");
            return;
        }

        loadDomainDefaults(context);
        fetchConfigAsync(context);
    }

    /**
     * Host comes from RelengProperties with an https scheme added; when default servers are off,
     * the "c4miweb" preference wins and the property value is its fallback.
     */
    private static String getWebsiteDomain(Context context) {
        String rawDomain = RelengProperties.getInstance().getWebHost().trim();
        String domain = UrlUtils.withHttpsScheme(rawDomain);
        if (RelengProperties.getInstance().useDefaultServers())
            return domain;
        else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String settingString = preferences.getString("c4miweb", domain);
            return UrlUtils.withHttpsScheme(settingString);
        }
    }

    /**
     * Same rule as getWebsiteDomain, but for the webstore host and the "c4mi_webstore" preference.
     */
    private static String getWebStoreDomain(Context context) {
        String rawDomain = RelengProperties.getInstance().getWebstoreHost().trim();
        String domain = UrlUtils.withHttpsScheme(rawDomain);
        if (RelengProperties.getInstance().useDefaultServers())
            return domain;
        else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String settingString = preferences.getString("c4mi_webstore", domain);
            return UrlUtils.withHttpsScheme(settingString);
        }
    }

    public static void loadDomainDefaults(Context context) {
        String webstoreDomain = getWebStoreDomain(context);
        faqUrl = webstoreDomain + "/faq4app";
        privacyUrl = webstoreDomain + "/privacy4app";
        termsUrl = webstoreDomain + "/terms4app";
        openSourceUrl = getWebsiteDomain(context) + "/openSource.action";
        shopUrl = webstoreDomain + "/shop";
        String shopUrlOverride = AppBuildType.ColorResolver.getShopUrlOverride();
        if (shopUrlOverride != null)
            shopUrl = shopUrlOverride;
        String contactSuffix = AppBuildType.ColorResolver.getContactPath();
        if (contactSuffix != null)
            contactUrl = webstoreDomain + contactSuffix;
        adsUrl = webstoreDomain + "/getAds";
        onConfigUpdated();
    }

    /**
     * Falls back to getContactUrl, which in turn falls back to the build's default contact URL.
     */
    public static String getCareContactUrl() {
        return careContactUrl != null ? careContactUrl : getContactUrl();
    }

    /**
     * A build-level override takes precedence even over a privacy URL received from the config.
     */
    public static String getPrivacyUrl() {
        String overridePrivacyUrl = AppBuildType.ColorResolver.getPrivacyUrlOverride(false);
        if (overridePrivacyUrl != null)
            return overridePrivacyUrl;
        return privacyUrl;
    }

    public static String getCarePrivacyUrl() {
        String overridePrivacyUrl = AppBuildType.ColorResolver.getPrivacyUrlOverride(true);
        if (overridePrivacyUrl != null)
            return overridePrivacyUrl;
        return carePrivacyUrl;
    }

    public static String getTermsUrl() {
        String overrideTermsUrl = AppBuildType.ColorResolver.getTermsUrlOverride(false);
        if (overrideTermsUrl != null)
            return overrideTermsUrl;
        return termsUrl;
    }

    public static String getCareTermsUrl() {
        String overrideTermsUrl = AppBuildType.ColorResolver.getTermsUrlOverride(true);
        if (overrideTermsUrl != null)
            return overrideTermsUrl;
        return careTermsUrl;
    }

    public static String getResetUrl(String suffix) {
        return resetFaqUrl + "#" + suffix;
    }

    public static String getContactUrl() {
        return contactUrl != null ? contactUrl : AppBuildType.ColorResolver.getDefaultContactUrl();
    }

    public static String getOpenSourceUrl() {
        return openSourceUrl;
    }

    /**
     * shopUrl is normally set by loadDomainDefaults; if it is null or empty, the build's home URL
     * is returned without being stored, and only when that is null too is a webstore shop URL
     * built and stored.
     */
    public static String getShopUrl(Context context) {
        if (shopUrl != null && !shopUrl.isEmpty()) {
            return shopUrl;
        }
        String remoteLink = AppBuildType.ColorResolver.getHomeUrl();
        if (remoteLink != null)
            return remoteLink;
        shopUrl = getWebStoreDomain(context) + "/shop";
        return shopUrl;
    }

    /**
     * The result starts with "?", so it assumes the config URL carries no query of its own.
     */
    private static String buildQueryParams() {
        String url = "";
        // The leading "?" starts the query string when this is appended to the config URL; the
        // user id is encoded, the fixed values need no encoding.
        url += "?USER_UID=" + Uri.encode(OGApplication.getInstance().getSessionManager().currentUsername);
        url += "&APP_ID=" + UrlUtils.getAppId();
        url += "&BUILD_TYPE=release";
        url += "&VERSION=3.0.0.4";
        url += "&MODEL=256";
        return url;
    }

    /**
     * Every failure, from a bad URL to a non-JSON body, is caught and only printed; the fields
     * keep their defaults and skipDomainUpdate stays false, so a later updateDomainUrls call
     * fetches again.
     */
    private static void fetchDomainConfig(Context context) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {

            int status = -1;
            String url = UrlUtils.getConfigUrl(context);
            URL domainUrl = new URL(url + buildQueryParams());
            // HTTPS is chosen by a substring test on the whole config URL, not by parsing its
            // scheme.
            if (url.contains("https://")) {
                HttpsURLConnection conn = (HttpsURLConnection) domainUrl.openConnection();
                connection = conn;
                // API level 19 and below use a custom TLS socket factory
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    conn.setSSLSocketFactory(new TlsOnlySocketFactory());
                }
                // Ten-second limits apply to connecting and to each blocking read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                status = conn.getResponseCode();
                inputStream = conn.getInputStream();
            } else {
                HttpURLConnection conn = (HttpURLConnection) domainUrl.openConnection();
                connection = conn;
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                status = conn.getResponseCode();
                inputStream = conn.getInputStream();
            }

            // For a status of 400 or more, getInputStream above throws first, so this warning is
            // reached only for other non-200 codes such as redirects that were not followed.
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                r.close();
                // Parsed once here only to validate: malformed JSON throws before parseConfig runs
                // and before the skip flag is set.
                new JSONObject(sb.toString());
                parseConfig(sb.toString());
                // Set only after a 200 response with well-formed JSON, so later updateDomainUrls
                // calls return early.
                skipDomainUpdate = true;
                // adDomain is null unless the config included an "adDomain" key; adsUrl holds the
                // default or the configured value.
                OGApplication.getInstance().notifyMediaEvent(adDomain, adsUrl);
            } else {
                Log.w(logTag, "status: " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed and the connection released on success and on every failure
            // path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keys are applied in the order the JSON object yields them, each overwriting its field; if an
     * exception stops the loop, fields set before it keep their new values. onConfigUpdated runs
     * whether or not parsing succeeded.
     */
    private static void parseConfig(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A value that is not a string (number, boolean or nested object) is treated as
                // empty and skipped, so the remaining keys are still applied.
                Object rawValue = json.get(key);
                String value = rawValue instanceof String ? (String) rawValue : null;
                if (TextUtils.isEmpty(value))
                    continue;
                switch (key) {
                    case "domain":
                        domain = value;
                        if (domain.endsWith("/")) {
                            domain = domain.substring(0, domain.length() - 1);
                        }
                        break;
                    case "faq":
                        faqUrl = value;
                        break;
                    case "privacy":
                        privacyUrl = value;
                        break;
                    case "terms":
                        termsUrl = value;
                        break;
                    case "shop":
                        shopUrl = value;
                        break;
                    case "lockstatev1":
                        lockStateV1Url = value;
                        break;
                    // Replaces the base that getResetUrl builds on, so later reset links use the
                    // configured page.
                    case "reset_faq":
                        resetFaqUrl = value;
                        Log.i(logTag, "Key not support: " + key);
                        break;
                    case "contact":
                        contactUrl = value;
                        break;
                    case "careDomain":
                        careDomain = value;
                        if (careDomain.endsWith("/")) {
                            careDomain = careDomain.substring(0, careDomain.length() - 1);
                        }
                        break;
                    case "careFaq":
                        careFaqUrl = value;
                        break;
                    case "carePrivacy":
                        carePrivacyUrl = value;
                        break;
                    case "careTerms":
                        careTermsUrl = value;
                        break;
                    case "careContact":
                        careContactUrl = value;
                        break;
                    case "ads":
                        adsUrl = value;
                        break;
                    case "adDomain":
                        adDomain = value;
                        break;
                    case "opensource":
                        openSourceUrl = value;
                        break;
                    case "honeywell":
                        honeywellUrl = value;
                        break;
                    // These keys are accepted and ignored, which keeps them out of the
                    // unsupported-key log.
                    case "lockstate":
                        break;
                    case "careShop":
                        break;
                    case "test":
                        break;
                    default:
                        Log.i(logTag, "Key not support: " + key);
                        break;

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        onConfigUpdated();
    }

    /**
     * Called at the end of loadDomainDefaults and parseConfig; its body is empty, so those calls
     * have no effect.
     */
    public static void onConfigUpdated() {}
}
