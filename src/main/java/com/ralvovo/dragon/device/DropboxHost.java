package com.ralvovo.dragon.device;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import app.p2p.SslContextHolder;

/**
 * The Dropbox service the backup screens link to: Dropbox's own hosts, or the one host:port the
 * "dropbox_host" setting names (a Dropbox stand-in on this machine), reached like the app's own
 * servers with their certificate taken as it is. The SDK's addresses carry no port, so the
 * sign-in page and the API go to that host, and the API calls are sent on to its port.
 */
final class DropboxHost {

	private DropboxHost() {
	}

	private static String setting(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_host", null);
	}

	/** Opens the Dropbox sign-in (the Dropbox app or the browser); AuthActivity keeps the token. */
	static void startOAuth2Authentication(Context context, String appKey) {
		String host = setting(context);
		if (host == null) {
			Auth.startOAuth2Authentication(context, appKey);
		} else {
			Auth.startOAuth2Authentication(context, appKey, null, null, null, host.split(":")[0]);
		}
	}

	/** The API client for an access token. */
	static DbxClientV2 client(Context context, DbxRequestConfig config, String accessToken) {
		String host = setting(context);
		if (host == null) {
			return new DbxClientV2(config, accessToken);
		}
		final String name = host.split(":")[0];
		final StandardHttpRequestor standard = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
			@Override
			protected void configureConnection(HttpsURLConnection connection) {
				connection.setSSLSocketFactory(SslContextHolder.getSslContext().getSocketFactory());
			}
		};
		HttpRequestor requestor = new HttpRequestor() {
			private String at(String url) {
				return url.startsWith("https://" + name + "/") ? "https://" + host + url.substring(8 + name.length()) : url;
			}

			@Override
			public Response doGet(String url, Iterable<Header> headers) throws IOException {
				return standard.doGet(at(url), headers);
			}

			@Override
			public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
				return standard.startPost(at(url), headers);
			}

			@Override
			public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
				return standard.startPut(at(url), headers);
			}
		};
		return new DbxClientV2(config.copy().withHttpRequestor(requestor).build(), accessToken, new DbxHost(name, name, name, name));
	}
}
