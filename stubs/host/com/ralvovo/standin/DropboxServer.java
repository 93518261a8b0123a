/*
 * Stand-in of the Dropbox service the backup screens link to (an outside host): its web sign-in,
 * which signs in its one user at once and sends the browser back to the app's db-<app key> link
 * with a new access token, and the API call the app makes with that token
 * (2/users/get_current_account). HTTPS on loopback with the stand-in's own key; the app is pointed
 * at it by its "dropbox_host" setting (host:port).
 */
package com.ralvovo.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DropboxServer implements Closeable {

	/** The user signed in to Dropbox in the browser. */
	public String email = "demo@example.com", givenName = "Demo", surname = "User";
	/** Its account id (40 characters, as Dropbox's are). */
	public final String accountId = "dbid:" + String.format("%035d", 4711);
	/** Access tokens handed out, to the account id they sign in as. */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpsServer https;

	public DropboxServer start() throws Exception {
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
		https.createContext("/", this::handle);
		https.start();
		return this;
	}

	/** "127.0.0.1:port", the value of the app's "dropbox_host" setting. */
	public String getHost() {
		return "127.0.0.1:" + https.getAddress().getPort();
	}

	/** Every path fetched, in order. */
	public List<String> getRequests() {
		return requests;
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		requests.add(path);
		try {
			if (path.equals("/1/connect")) {
				// the sign-in page: the user is signed in already and allows the app
				Map<String, String> q = query(x.getRequestURI().getRawQuery());
				String token = "sl." + UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, accountId);
				x.getResponseHeaders().add("Location", "db-" + q.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
						+ token + "&uid=" + Math.abs(accountId.hashCode()) + "&state=" + q.getOrDefault("state", ""));
				x.sendResponseHeaders(302, -1);
			} else if (path.equals("/2/users/get_current_account")) {
				String auth = x.getRequestHeaders().getFirst("Authorization");
				String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
				if (!tokens.containsKey(token)) {
					send(x, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
				} else {
					send(x, 200, account());
				}
			} else {
				send(x, 404, "{\"error_summary\": \"not_found/\"}");
			}
		} finally {
			x.close();
		}
	}

	private String account() {
		return "{\"account_id\": \"" + accountId + "\", \"name\": {\"given_name\": \"" + givenName + "\", \"surname\": \"" + surname
				+ "\", \"familiar_name\": \"" + givenName + "\", \"display_name\": \"" + givenName + " " + surname
				+ "\", \"abbreviated_name\": \"" + givenName.charAt(0) + surname.charAt(0) + "\"}, \"email\": \"" + email
				+ "\", \"email_verified\": true, \"disabled\": false, \"locale\": \"en\", \"referral_link\": \"https://"
				+ getHost() + "/referrals\", \"is_paired\": false, \"account_type\": {\".tag\": \"basic\"}, \"root_info\": "
				+ "{\".tag\": \"user\", \"root_namespace_id\": \"3235641\", \"home_namespace_id\": \"3235641\"}}";
	}

	private static void send(HttpExchange x, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", "application/json");
		x.sendResponseHeaders(code, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	@Override
	public void close() {
		if (https != null) {
			https.stop(0);
		}
	}
}
