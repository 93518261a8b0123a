/*
 * Shows a web page or inline HTML from intent extras in a WebView with JavaScript and zoom
 * enabled. A progress bar tracks loading. Links open in the same view, and tapping the link that
 * was loaded last closes the screen. Back and the action bar item -1 both leave for login or phone
 * verification, chosen by the FromLogin extra. SSL errors raise a dialog that never lets the load
 * continue.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.wwalarmdragon.R;

import java.util.Locale;

public class WebViewActivity extends Activity
{

	private WebView webView;
	private ProgressBar progressBar;
	private ActionBar actionBar;

	private String lastUrl;
	private String title;
	private String url;
	private String data;
	/**
	 * Stays true only when the intent has no extras; with extras, a missing FromLogin key makes it
	 * false.
	 */
	private boolean fromLogin = true;

	@Override
	public void onBackPressed() {
		// The default back handling finishes the screen, and openLoginScreen then starts the next
		// one.
		super.onBackPressed();
		openLoginScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);
		readIntentExtras();
		actionBar = (ActionBar) findViewById(R.id.action_bar);

		// A null title or the text "-1" keeps the action bar's default title.
		if(title != null && !title.equals("-1"))
			actionBar.setTitle(title);
		actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
			@Override
			public void onActionBarItemClick(int id) {
				if(id == -1)
					openLoginScreen();
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webviewPBar);

		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Only changes visibility on a transition, so each progress event below 100 does
				// not reset it.
				if(progress < 100 && progressBar.getVisibility() == ProgressBar.INVISIBLE)
					progressBar.setVisibility(View.VISIBLE);
				else if(progress == 100 && progressBar.getVisibility() == ProgressBar.VISIBLE)
					progressBar.setVisibility(View.INVISIBLE);
			}


			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				// Not cancelable, so the handler always gets cancel.
				builder.setCancelable(false);
				builder.create().show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL that was loaded last ends the activity; for example, a link back
				// to the page just opened closes the screen.
				if (lastUrl != null && url != null && url.equals(lastUrl)) {
					WebViewActivity.this.finish();
					return true;
				}

				// Loads the link in this view and records it; returning true stops the WebView
				// from handling it a second time.
				view.loadUrl(url);
				lastUrl = url;
				return true;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});

		if(url != null) {
            url = appendLocale(url);
            System.out.println(url);
			webView.loadUrl(url);
		}
		// If both extras are present, the HTML is loaded after the URL and takes its place.
		if(data != null)
			webView.loadData(data, "text/html; charset=UTF-8", null);
	}

	@Override
	 protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Updates the extras and the FromLogin choice for the next openLoginScreen; the page
		// already shown is not reloaded.
		this.setIntent(intent);
		this.readIntentExtras();
	}

	private void readIntentExtras()
	{
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				title = extras.getString("title");
				url = extras.getString("url");
				data = extras.getString("data");
                fromLogin = extras.getBoolean("FromLogin", false);
				extras.remove("FromLogin");
			}
		}
	}

    /**
     * Replaces every "&request_locale=" with itself followed by the default locale. For example,
     * "a?x=1&request_locale=&y=2" becomes "a?x=1&request_locale=en_US&y=2" under en_US. A URL
     * without the marker comes back unchanged.
     */
    private String appendLocale(String url) {
        String riskedUrl = url;
	    String sampleStr = "&request_locale=";
	    riskedUrl = riskedUrl.replace(sampleStr, sampleStr+ Locale.getDefault().toString());
        return riskedUrl;
    }

    private void openLoginScreen() {
        Intent intent = new Intent();
		// Login is opened with AutoSignIn false; phone verification is opened without extras.
		if(fromLogin) {
			intent.setClass(this, OGLoginActivity.class);
			intent.putExtra("AutoSignIn", false);
		} else
			intent.setClass(this, OGPhoneVerifyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
