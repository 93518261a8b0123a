/*
 * Stand-in of the app's cloud server for tests and the start command: the web and API end the app
 * fetches over HTTP on loopback (releng web/webstore/api servers, or the "c4miweb" preference):
 * /config.jsp (DomainConfig: the site URLs as JSON), /getAfterAnnouncement.action
 * (AnnouncementFetcher: Result, Count, Id, Title, Content), /getAds and the ad pictures, the plain
 * pages those URLs name (faq, privacy, terms, shop...), the store's pages under index.php?route=
 * (a gateway's monitoring subscription, the contact page: the app appends its parameters with "&"),
 * and the voice control's Wit message endpoint under /wit (WitReplies) and translator under
 * /translator (TranslatorReplies). Answers come from Home.
 */
package com.ralvovo.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServer implements Closeable {

	private final CloudServer cloud;
	private final Home home;
	private final int requestedPort;
	private HttpServer http;
	private final List<String> requests = new CopyOnWriteArrayList<>();

	WebServer(CloudServer cloud, int port) {
		this.cloud = cloud;
		this.home = cloud.getHome();
		this.requestedPort = port;
	}

	WebServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Every path and query fetched, in order. */
	public List<String> getRequests() {
		return requests;
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The config.jsp answer: Home.webConfig over the pages of this endpoint. */
	public Map<String, String> config() {
		Map<String, String> c = new LinkedHashMap<>();
		String b = base();
		c.put("domain", b + "/index.php?route=account");
		c.put("faq", b + "/faq4app");
		c.put("privacy", b + "/privacy4app");
		c.put("terms", b + "/terms4app");
		c.put("shop", b + "/shop");
		c.put("contact", b + "/index.php?route=information/contact");
		c.put("reset_faq", b + "/reset4app");
		c.put("opensource", b + "/openSource.action");
		c.put("ads", b + "/getAds");
		c.put("adDomain", b);
		c.put("careDomain", b + "/care/index.php?route=account");
		c.put("careFaq", b + "/care/faq4app");
		c.put("carePrivacy", b + "/care/privacy4app");
		c.put("careTerms", b + "/care/terms4app");
		c.put("careContact", b + "/care/index.php?route=information/contact");
		c.putAll(home.webConfig);
		return c;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(path + (query != null ? "?" + query : ""));
		Map<String, String> params = params(query);
		try {
			switch (path) {
				case "/config.jsp":
					send(ex, 200, "application/json", json(config()));
					return;
				case "/getAfterAnnouncement.action":
					send(ex, 200, "application/json", announcement(params));
					return;
				case "/wit/message":
					send(ex, 200, "application/json", WitReplies.message(home, params.get("q"), params.get("msg_id")));
					return;
				case "/translator/Translate":
					send(ex, 200, "application/json", TranslatorReplies.translate(params.get("text")));
					return;
				case "/translator/Detect":
					send(ex, 200, "application/json", TranslatorReplies.detect(params.get("text")));
					return;
				case "/index.php":
				case "/care/index.php":
					String store = store(params);
					send(ex, store != null ? 200 : 404, "text/html; charset=utf-8", store != null ? store : "not found");
					return;
				case "/getAds":
					StringBuilder sb = new StringBuilder("[");
					for (int i = 0; i < home.ads.size(); i++) {
						sb.append(i == 0 ? "" : ",").append("{\"url\":\"").append(escape(home.ads.get(i))).append("\"}");
					}
					send(ex, 200, "application/json", sb.append(']').toString());
					return;
				default:
					break;
			}
			if (home.ads.contains(path)) {
				send(ex, 200, "image/png", adPicture(home.ads.indexOf(path)));
				return;
			}
			String page = path.replaceAll("^/(care/)?", "");
			if (page.matches("faq4app|privacy4app|terms4app|shop|reset4app|openSource\\.action")) {
				send(ex, 200, "text/html; charset=utf-8",
						("<html><head><title>" + page + "</title></head><body><h1>" + page + "</h1></body></html>")
								.getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * A store page for the account whose session token is given (null: none): the contact page, or the
	 * monitoring subscription (route account/subscribe) of its gateway whose serial bvn7 names (base64).
	 */
	private String store(Map<String, String> params) {
		Home.Account a = null;
		for (Home.Account x : home.accounts) {
			a = x.lastToken != null && x.lastToken.equals(params.get("token")) ? x : a;
		}
		String route = params.getOrDefault("route", "");
		if (a != null && route.equals("information/contact")) {
			return "<html><body><h1>contact</h1>" + a.fullName() + "</body></html>";
		}
		String sn = new String(java.util.Base64.getMimeDecoder().decode(params.getOrDefault("bvn7", "").replace(' ', '+')), StandardCharsets.UTF_8);
		for (Home.Gateway g : a != null && route.equals("account/subscribe") ? home.gatewaysOf(a) : List.<Home.Gateway>of()) {
			if (g.sn.equals(sn)) {
				return "<html><body><h1>subscribe</h1>" + g.name + " " + g.sn + " type " + params.get("type") + "</body></html>";
			}
		}
		return null;
	}

	/** Result 0 and Count 1 with the announcement when Home has one; Count 0 otherwise. */
	private byte[] announcement(Map<String, String> params) {
		Map<String, String> a = new LinkedHashMap<>();
		a.put("Result", "0");
		if (home.announcementTitle == null) {
			a.put("Count", "0");
		} else {
			a.put("Count", "1");
			a.put("Title", home.announcementTitle);
			a.put("Content", home.announcementContent == null ? "" : home.announcementContent);
		}
		String s = json(a);
		if (home.announcementTitle != null) {
			s = s.substring(0, s.length() - 1) + ",\"Id\":" + home.announcementId + "}";
		}
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] adPicture(int n) throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(30, 110, 200));
		g.fillRect(0, 0, 320, 50);
		g.setColor(Color.WHITE);
		g.fillRect(10 + 20 * n, 15, 20, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String json(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append('"').append(escape(e.getKey())).append("\":\"")
					.append(escape(e.getValue())).append('"');
		}
		return sb.append('}').toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i);
				String v = i < 0 ? "" : kv.substring(i + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		if (http != null) {
			http.stop(0);
		}
	}
}
