/*
 * Shows an authorization page in a WebView, with a progress dialog and a timeout per page load.
 * When a finished page's URL contains "#OK", the callback receives "OK" once. If a started page
 * does not finish within timeoutMs, loading stops and the callback receives null. Each page start
 * re-arms the timeout and each page finish clears it, so the wait restarts on every navigation and
 * redirect. Cookies are cleared before each WebView is created, so the page never sees a previous
 * session.
 */
package com.ralvovo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvovo.wwalarmdragon.R;

public class OAuthWebHelper {

    public interface OAuthCallback {
        public void onResult(String result);
    }

    private Activity activity;
    private OAuthCallback callback;
    private WebView webView;
    private ProgressDialog progressDialog;

    private Handler handler;
    /**
     * Shared by all page loads, so removeCallbacks with this instance always cancels the pending
     * timeout.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            util.log.Logger.log(" timeout~");
            webView.stopLoading();
            if (progressDialog != null)
                progressDialog.dismiss();

            if (callback != null)
                callback.onResult(null);
        }
    };
    private long timeoutMs;

    public OAuthWebHelper(Activity activity, OAuthCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // 320,000 ms, which is 320 seconds per page load.
        this.timeoutMs = 320000L;
        // Handler() binds to the constructing thread's looper, so construct this on the main
        // thread.
        handler = new Handler();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView createWebView(final String url) {
        clearCookies(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        util.log.Logger.log("getWebView() url: %s", url);
        webView.setWebViewClient(new WebViewClient() {
            // Per-client flag that keeps the success callback from firing twice when several
            // finished URLs contain "#OK".
            boolean okSent = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                handler.removeCallbacks(timeoutRunnable);

                if (!okSent && url.contains("#OK")) {
                    util.log.Logger.log("OAuth OK");
                    okSent = true;
                    if (callback != null)
                        callback.onResult("OK");
                    view.stopLoading();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                handler.removeCallbacks(timeoutRunnable);
                if (!okSent) {
                    if (progressDialog != null) progressDialog.dismiss();
                    // Any earlier dialog is dismissed first, so only one is shown. It can be
                    // cancelled by the user, and the timeout is armed only while success is still
                    // pending.
                    progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.oauth_webloading), false, true);
                    handler.postDelayed(timeoutRunnable, timeoutMs);
                }
                util.log.Logger.log("onPageStarted, url: %s", url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                util.log.Logger.log("onReceivedError: %d/%s/%s", Integer.valueOf(errorCode), description, failingUrl);
                view.stopLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads in this same WebView, so redirects stay inside it where
                // the callbacks can observe them.
                view.loadUrl(url);
                return true;
            }
        });
        return webView;
    }

    public WebView openAuthPage(String host, String clientId, String redirectUri) {
        // Values are concatenated as given, so callers must pass them ready for a query string.
        // The result reads HOST?redirect_uri=R&response_type=code&client_id=C.
        String url = host +
                "?redirect_uri=" + redirectUri +
                "&response_type=code" +
                "&client_id=" + clientId;
        return createWebView(url);
    }

    public void cancelLoading() {
        // Call only after createWebView, since it dereferences webView.
        webView.stopLoading();
        if (progressDialog != null) progressDialog.dismiss();
        handler.removeCallbacks(timeoutRunnable);
    }

    private void clearCookies(Context context) {
        // API 21 and later clears cookies through removeAllCookies and flush. Older releases wrap
        // removal in a CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //for Android 5.0+
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
