/*
 * Stand-in of the app's cloud server for tests and the start command: the web and API end the app
 * fetches over HTTP on loopback (releng web/webstore/api servers, or the "c4miweb" preference):
 * /config.jsp (DomainConfig: the site URLs as JSON), /getAfterAnnouncement.action
 * (AnnouncementFetcher: Result, Count, Id, Title, Content), /getAds and the ad pictures, and the
 * plain pages those URLs name (faq, privacy, terms, shop, subscribe...), and the voice control's Wit
 * message endpoint under /wit (WitReplies) and translator under /translator (TranslatorReplies).
 * Answers come from Home.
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
		c.put("domain", b);
		c.put("faq", b + "/faq4app");
		c.put("privacy", b + "/privacy4app");
		c.put("terms", b + "/terms4app");
		c.put("shop", b + "/shop");
		c.put("contact", b + "/contact");
		c.put("reset_faq", b + "/reset4app");
		c.put("opensource", b + "/openSource.action");
		c.put("ads", b + "/getAds");
		c.put("adDomain", b);
		c.put("careDomain", b + "/care");
		c.put("careFaq", b + "/care/faq4app");
		c.put("carePrivacy", b + "/care/privacy4app");
		c.put("careTerms", b + "/care/terms4app");
		c.put("careContact", b + "/care/contact");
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
			if (page.matches("faq4app|privacy4app|terms4app|shop|contact|reset4app|openSource\\.action|subscribe|care")) {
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
