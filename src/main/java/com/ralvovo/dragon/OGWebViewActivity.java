/*
 * Shows either a URL or an inline HTML string passed in the launching intent, with an optional
 * title, a progress bar while loading, and back navigation that walks the web history before
 * leaving. JavaScript, zoom and wide viewport are enabled. An SSL certificate error brings up a
 * non-cancelable dialog.
 */
package com.ralvovo.dragon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.net.http.SslError;
import android.os.Bundle;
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
import java.util.regex.Matcher;

public class OGWebViewActivity extends BaseActivity {
	private WebView webView;
	private ProgressBar progressBar;
	private String pageTitle;
	
	/**
	 * Fills only an empty request_locale parameter that follows "&" and is followed by "&", "#" or
	 * the end. For example, "?a=1&request_locale=&b=2" with locale en_US becomes
	 * "?a=1&request_locale=en_US&b=2"; a parameter that already has a value, or that comes
	 * straight after "?", is left unchanged. quoteReplacement keeps "$" or "\" in the text
	 * literal.
	 */
	private String appendLocale(String url) {
		String newUrl = url.replaceAll("&request_locale=(?=&|#|$)",
				Matcher.quoteReplacement("&request_locale=" + Locale.getDefault().toString()));

		return newUrl;
	}

	@Override
	public void onBackPressed() {
		// Pops the web history first, so the back key leaves the screen only from the first page.
		if(webView.canGoBack()){
			webView.goBack();
		}else {
			if (isFinishing()) {
				return;
			}
			super.onBackPressed();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		try {
			pageTitle = getIntent().getStringExtra("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ActionBar actionbar = (ActionBar)findViewById(R.id.action_bar);
		// "-1" is treated as no title, leaving the layout's default.
		if (pageTitle != null && ! pageTitle.equals("-1")) {
			actionbar.setTitle(pageTitle);
		}
		
		actionbar.setOnActionBarListener(v -> {
			// Only the -1 action-bar event is handled, and it mirrors the back key.
			if(v == -1){
				if(webView.canGoBack()){
					webView.goBack();
				}else {
					finish();
				}
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webviewPBar);
		final WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Toggles visibility only on a state change, avoiding a redundant call on every
				// progress tick.
				if ( progress < 100 && progressBar.getVisibility() == ProgressBar.INVISIBLE ) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				} else if ( progress == 100 && progressBar.getVisibility() == ProgressBar.VISIBLE ) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
			}
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		
				// Returning true marks page console messages as handled, so WebView does not log
				// them itself.
				return true;
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler,
					SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OGWebViewActivity.this, 5);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				builder.setPositiveButton(R.string.continue_str,
						(dialog, which) -> handler.cancel());
				builder.setNegativeButton(android.R.string.cancel,
						(dialog, which) -> handler.cancel());
				// Not cancelable, so the SSL handler always gets cancel.
				builder.setCancelable(false);
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		// Both extras are honored when present: the URL load is started first and the HTML data is
		// loaded after it.
		if ( null != bundle ) {
			String url = bundle.getString("url");
			if ( url != null ) {
				url = appendLocale(url);
				System.out.println(url);
				webView.loadUrl(url);
			}
			
			String data = bundle.getString("data");
			if ( data != null ) {
				webView.loadData(data, "text/html; charset=UTF-8", null);
			}
		}
	}
	
	
}
