/*
 * Stand-in of the app's cloud server for tests and the start command. It listens on loopback
 * (TLS by default, as the app's command link expects; plain TCP when the app's "c4missl" setting
 * is not 0), frames with its own codec (Frame), keeps the account and home in a Home, answers each
 * request the app's control layer sends from that state and pushes what follows a change. Beside
 * it run the web endpoint (WebServer: config.jsp, announcements, ads) and the relay end of the
 * speed test (RelayServer), both on loopback.
 *
 * Tests: new CloudServer(0).start(), point the app at 127.0.0.1:getPort() (the "c4miserver"
 * preference of a dev build, or releng.properties), read getHome() and the request log.
 * Start command: CloudServer.fromReleng().start() serves the ports releng.properties names.
 */
package com.ralvovo.standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;

public class CloudServer implements Closeable {

	/** The server's own address in frame headers (the app sends its requests "to 1"). */
	public static final long SERVER_UID = 1;

	/** Command values of the header (the app's CommandType). */
	public static final int PING = 1, PING_ACK = 2, CONNECT = 5, CONNECT_ACK = 6, DISCONNECT = 7,
			KEEP_ALIVE = 8, KEEP_ALIVE_ACK = 9, PUSH_TO_ONE = 0x34, PUSH_TO_ONE_ACK = 0x35,
			PUSH_TO_QUEUE = 0x36, GET_FROM_QUEUE = 0x39, GET_PUBLISHERS = 0x3f, ACTIVATION = 0x4c,
			PHONE_VERIFICATION = 0x4d, SPEED_TEST = 0x70;

	/**
	 * The push provider's send API (FCM's): the server hands it the push message for each account that
	 * registered a push token (FCM_TOKEN), whether the app is connected or not.
	 */
	public interface PushProvider {
		void send(String token, Map<String, String> data);
	}

	/** The pushes that are also sent as push messages, each with its IDENTIFIER (the app's MessageFactory). */
	private static final java.util.Set<String> NOTIFIED = java.util.Set.of("EVENT_NOTICE", "ARM_ON", "ARM_OFF",
			"PUSH_NOTICE", "SHARE_NOTICE", "CONF_NOTICE", "IPD_UPGRADE_NOTICE");

	/** A request handler: answers one group name from the state. */
	public interface Handler {
		void handle(Link link, Frame request) throws Exception;
	}

	/** One request as received, in order. */
	public static final class Received {
		public final long time = System.currentTimeMillis();
		public final int link;
		public final Frame frame;

		Received(int link, Frame frame) {
			this.link = link;
			this.frame = frame;
		}

		@Override
		public String toString() {
			return "#" + link + " " + frame;
		}
	}

	private final Home home;
	private final int requestedPort;
	private final int requestedWebPort;
	private boolean tls = true;
	private boolean encryptReplies;
	private ServerSocket listener;
	private WebServer web;
	private RelayServer relay;
	private final MediaPeer media = new MediaPeer();
	private final MediaReplies mediaReplies;
	private volatile boolean running;
	private int linkCount;
	private final List<Link> links = new CopyOnWriteArrayList<>();
	private volatile PushProvider pushProvider;
	private final List<Received> requests = new CopyOnWriteArrayList<>();
	private final List<String> faults = new CopyOnWriteArrayList<>();
	private final List<Frame> unanswered = new CopyOnWriteArrayList<>();
	private final Map<String, Handler> handlers = new HashMap<>();
	private final SessionReplies session;
	private final EventReplies events;
	private final HomeReplies automation;
	private final CareReplies care;

	/** A server for the demo home (user "demo", password "demo1234") on the given port (0: any free). */
	public CloudServer(int port) {
		this(port, Home.demo("demo1234"));
	}

	public CloudServer(int port, Home home) {
		this(port, 0, home);
	}

	/** webPort: where the web endpoint listens (0: any free port). */
	public CloudServer(int port, int webPort, Home home) {
		this.requestedPort = port;
		this.requestedWebPort = webPort;
		this.home = home;
		session = new SessionReplies(this);
		session.register();
		new DeviceReplies(this).register();
		events = new EventReplies(this);
		events.register();
		automation = new HomeReplies(this);
		automation.register();
		care = new CareReplies(this);
		care.register();
		mediaReplies = new MediaReplies(this, media);
		mediaReplies.register();
	}

	/**
	 * The server the app's src/main/resources/releng.properties points at: control.server.0 port
	 * and web.server.0 location (the start command uses it).
	 */
	public static CloudServer fromReleng() throws IOException {
		Properties p = new Properties();
		try (InputStream in = CloudServer.class.getResourceAsStream("/releng.properties")) {
			if (in != null) {
				p.load(in);
			}
		}
		int port = Integer.parseInt(p.getProperty("control.server.0.port", "17443").trim());
		int webPort = URI.create(p.getProperty("web.server.0.location", "http://127.0.0.1:17080").trim()).getPort();
		return new CloudServer(port, Math.max(webPort, 0), Home.demo("demo1234"));
	}

	/** Plain TCP instead of TLS (the app's "c4missl" preference set to non-zero); call before start. */
	public CloudServer setTls(boolean tls) {
		this.tls = tls;
		return this;
	}

	/** Sends replies and pushes with frameCtrl 0x2000 (AES body), as the app can read them. */
	public CloudServer setEncryptReplies(boolean encrypt) {
		this.encryptReplies = encrypt;
		return this;
	}

	public synchronized CloudServer start() throws IOException {
		if (running) {
			return this;
		}
		InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort);
		if (tls) {
			try {
				SSLServerSocket s = (SSLServerSocket) Tls.serverContext().getServerSocketFactory().createServerSocket();
				s.setReuseAddress(true);
				s.bind(at);
				listener = s;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("TLS setup failed", e);
			}
		} else {
			listener = new ServerSocket();
			listener.setReuseAddress(true);
			listener.bind(at);
		}
		running = true;
		relay = new RelayServer(this).start();
		media.start();
		web = new WebServer(this, requestedWebPort).start();
		Thread t = new Thread(this::acceptLoop, "standin-cloud-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public int getWebPort() {
		return web.getPort();
	}

	/** The web endpoint's base URL, e.g. http://127.0.0.1:17080 (the app's "c4miweb" preference). */
	public String getWebUrl() {
		return "http://127.0.0.1:" + getWebPort();
	}

	public int getRelayPort() {
		return relay.getPort();
	}

	public RelayServer getRelay() {
		return relay;
	}

	/** The cameras' and gateways' media end (and the relay it is reached through). */
	public MediaPeer getMedia() {
		return media;
	}

	/** "127.0.0.1:port", the form of the app's "c4miserver" preference. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public Home getHome() {
		return home;
	}

	public boolean isTls() {
		return tls;
	}

	EventReplies events() {
		return events;
	}

	HomeReplies automation() {
		return automation;
	}

	// ---- what happens in the home (tests and the start command) ----

	/**
	 * A sensor of the home is triggered (a door opens: "OPEN", "1"; motion: "MOTION", "1"...): its
	 * value changes, an event is stored and pushed (DEVICE_STATUS, EVENT_NOTICE), and the rules it
	 * triggers run.
	 */
	public Home.Event trigger(long sensorUid, String valueName, String value) {
		Home.Sensor s = home.sensor(String.valueOf(sensorUid));
		return s == null ? null : events.trigger(s, valueName, value);
	}

	/** The gateway's arm state changes at the gateway itself (a keypad): pushed as ARM_ON / ARM_OFF. */
	public void setArm(long opuUid, String mode, String by) {
		Home.Gateway g = home.gateway(opuUid);
		if (g != null) {
			events.setArm(g, mode, by);
		}
	}

	/** A user (away from the app) starts or stops sharing a phone camera with a home. */
	public void share(long userUid, long opuUid, boolean start) {
		Home.Account a = home.account(userUid);
		Home.Gateway g = home.gateway(opuUid);
		if (a != null && g != null) {
			automation.share(a, g, start);
		}
	}

	/** A user (away from the app) starts or stops talking to a camera; the home hears TALK_STATUS. */
	public void talk(long userUid, long camera, boolean start) {
		mediaReplies.talkAway(userUid, home.camera(String.valueOf(camera)), start);
	}

	/** A user (away from the app) starts a meeting and invites another, who hears CONF_NOTICE. */
	public Home.Conference meet(long hostUid, String subject, long invitedUid) {
		return care.host(home.account(hostUid), subject, java.util.List.of(String.valueOf(invitedUid)));
	}

	/**
	 * A user (away from the app) asks to view what another user shares: the sharer's app gets
	 * START_MEDIA and sends through the media peer, which records it. Null when nothing is shared.
	 */
	public MediaPeer.Bridge viewShare(long viewerUid, long sharerUid) {
		return mediaReplies.viewShare(viewerUid, sharerUid);
	}

	/** A device goes on or off line; the home gets CONNECT_STATUS. */
	public void setOnline(long uid, boolean online) {
		Home.Node node = home.node(String.valueOf(uid));
		if (node == null) {
			return;
		}
		node.online = online;
		if (!online) {
			mediaReplies.offline(node);
		}
		String kind = node instanceof Home.Camera ? Home.KIND_CAMERA : node instanceof Home.Sensor ? Home.KIND_SENSOR : Home.KIND_OPU;
		pushToHome(home.gatewayOf(String.valueOf(uid)), DeviceReplies.connectStatus(node, kind));
	}

	// ---- the request log ----

	/** Every frame received, in order. */
	public List<Received> getRequests() {
		return new ArrayList<>(requests);
	}

	/** The group names received, in order (empty-body frames as "cmd:N"). */
	public List<String> getRequestNames() {
		List<String> names = new ArrayList<>();
		for (Received r : requests) {
			names.add(r.frame.group != null ? r.frame.group : "cmd:" + r.frame.cmd);
		}
		return names;
	}

	/** The received frames of one group name. */
	public List<Frame> getRequests(String group) {
		List<Frame> list = new ArrayList<>();
		for (Received r : requests) {
			if (group.equals(r.frame.group)) {
				list.add(r.frame);
			}
		}
		return list;
	}

	/** Waits up to timeoutMs for the n-th (1-based) request of a group; null when it does not come. */
	public Frame awaitRequest(String group, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			List<Frame> list = getRequests(group);
			if (list.size() >= n) {
				return list.get(n - 1);
			}
			if (System.currentTimeMillis() >= end) {
				return null;
			}
			Thread.sleep(20);
		}
	}

	public Frame awaitRequest(String group, long timeoutMs) throws InterruptedException {
		return awaitRequest(group, 1, timeoutMs);
	}

	public void clearRequests() {
		requests.clear();
		unanswered.clear();
		faults.clear();
	}

	/** Frames the app sent that did not follow the format (each with why), e.g. a bad length. */
	public List<String> getFaults() {
		return new ArrayList<>(faults);
	}

	/** Requests with a group name the stand-in has no answer for. */
	public List<Frame> getUnanswered() {
		return new ArrayList<>(unanswered);
	}

	// ---- links ----

	public List<Link> getLinks() {
		return new ArrayList<>(links);
	}

	/** The number of connections logged in to an account. */
	public int loggedInCount() {
		int n = 0;
		for (Link l : links) {
			if (l.account != null) {
				n++;
			}
		}
		return n;
	}

	void on(String group, Handler handler) {
		handlers.put(group, handler);
	}

	/** Sends a push (cmd 0x34 from the server) to every logged-in link that sees the gateway. */
	public void pushToHome(Home.Gateway g, Frame push) {
		for (Link l : links) {
			if (l.account != null && (g == null || home.gatewaysOf(l.account).contains(g))) {
				l.push(copy(push));
			}
		}
		if (g != null && pushProvider != null && NOTIFIED.contains(push.group)) {
			for (Home.Account a : home.accounts) {
				if (a.pushToken != null && !a.pushToken.isEmpty() && home.gatewaysOf(a).contains(g)) {
					pushProvider.send(a.pushToken, pushMessage(push));
				}
			}
		}
	}

	public void setPushProvider(PushProvider provider) {
		pushProvider = provider;
	}

	/**
	 * A push as a push message: its pairs (the first of each key), IDENTIFIER the group (a PUSH_NOTICE's
	 * kind), ARM_ON in stay
	 * mode as ARMSTAY_ON, "_BY" added when someone did it, and the event's time as text.
	 */
	static Map<String, String> pushMessage(Frame push) {
		Map<String, String> data = new java.util.LinkedHashMap<>();
		for (String[] p : push.pairs) {
			data.putIfAbsent(p[0], p[1]);
		}
		String id = push.group;
		if ("PUSH_NOTICE".equals(id) && push.get("VALUENAME") != null) {
			// a notice's kind is its identifier; a lock's names the state and who did it
			id = push.get("VALUENAME");
			if ("LOCK".equals(id)) {
				id = ("1".equals(push.get("ALARMSTATE")) ? "LOCK_ON" : "LOCK_OFF") + ("HOME8_RULE".equals(push.get("BY")) ? "_BY_RULE" : "_LOCAL");
			}
		}
		if ("ARM_ON".equals(id) && Home.STAY.equals(push.get("MODE"))) {
			id = "ARMSTAY_ON";
		}
		if (id.startsWith("ARM") && push.get("BY") != null && !push.get("BY").isEmpty()) {
			id += "_BY";
		}
		data.put("IDENTIFIER", id);
		if (data.containsKey("OUID")) {
			data.putIfAbsent("OPU_UID", data.get("OUID"));
		}
		if (data.containsKey("STANDARD_EVENT_TIME")) {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
			data.put("EVENT_TIME", f.format(new java.util.Date(Long.parseLong(data.get("STANDARD_EVENT_TIME")))));
		}
		return data;
	}

	/**
	 * A device waiting under this serial (Home.unactivated) is on the Internet now, e.g. a LanDevice got
	 * its Wi-Fi: when a set-up asked for it while it was off line (or looked its serial up and gave it its
	 * Wi-Fi), it joins that account (ACTIVATION_ACK
	 * 200 to the account, ADD_DEVICES to the home).
	 */
	public void deviceOnline(String serial) {
		Home.Pending p = home.unactivated.get(serial);
		if (p == null) {
			return;
		}
		p.online = true;
		for (Link l : links) {
			// a set-up that looked the serial up (ACTIVATE_DEVICE) and gave it its Wi-Fi itself
			if (p.requestedBy == null && l.activation == p && l.account != null) {
				p.requestedBy = l.account;
				l.activation = null;
			}
		}
		if (p.requestedBy != null) {
			Home.Gateway target = home.activate(p, p.requestedBy);
			if (target != null) {
				pushToAccount(p.requestedBy, new Frame(PUSH_TO_ONE, "ACTIVATION_ACK").add("CODE", "200").add("OPU_UID", target.uid).add("REPORT", ""));
				pushToHome(target, new Frame(PUSH_TO_ONE, "ADD_DEVICES").add("OPU_UID", target.uid));
			}
		}
	}

	/** Sends a push to every logged-in link of an account. */
	public void pushToAccount(Home.Account a, Frame push) {
		for (Link l : links) {
			if (l.account == a) {
				l.push(copy(push));
			}
		}
	}

	/** SERVERMESSAGE CONTENT=OFFLINE to every link of the account: the app logs out (code 21). */
	public void kickOut(Home.Account a) {
		pushToAccount(a, new Frame(PUSH_TO_ONE, "SERVERMESSAGE").add("CONTENT", "OFFLINE"));
	}

	private static Frame copy(Frame f) {
		Frame c = new Frame(f.cmd, f.group);
		c.from = f.from;
		c.cos = f.cos;
		c.pairs.addAll(f.pairs);
		c.raw = f.raw;
		c.rawAfterKey = f.rawAfterKey;
		return c;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = listener.accept();
				s.setTcpNoDelay(true);
				Link link = new Link(s, ++linkCount);
				links.add(link);
				Thread t = new Thread(link::run, "standin-cloud-link-" + link.id);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					faults.add("accept: " + e);
				}
			}
		}
	}

	@Override
	public synchronized void close() {
		running = false;
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException ignored) {
		}
		for (Link l : links) {
			l.close();
		}
		if (web != null) {
			web.close();
		}
		if (relay != null) {
			relay.close();
		}
		media.close();
	}

	/** The reply command of a request command (an ACK is the next value, with two exceptions). */
	static int ackOf(int cmd) {
		switch (cmd) {
			case PUSH_TO_QUEUE:
				return 0x38;
			case ACTIVATION:
			case PHONE_VERIFICATION:
				return cmd;
			case PING:
			case 3:
			case CONNECT:
			case KEEP_ALIVE:
			case SPEED_TEST:
				return cmd + 1;
			case 0x49:
				return 0x50;
			default:
				// pushes 0x30/0x32/0x34 and the queue/profile/subscription requests 0x39..0x47
				boolean push = cmd == 0x30 || cmd == 0x32 || cmd == PUSH_TO_ONE;
				boolean query = cmd >= GET_FROM_QUEUE && cmd <= 0x47 && cmd % 2 == 1;
				return push || query ? cmd + 1 : cmd;
		}
	}

	/** One app connection: its reader thread, its session (account or sign-up) and its writer. */
	public final class Link {
		public final int id;
		private final Socket socket;
		private OutputStream out;
		/** The logged-in account, or null before CONNECT succeeds. */
		public volatile Home.Account account;
		/** The sign-up or reset in progress on this link (phone verification). */
		public volatile Home.Verification verification;
		/** CONNECT's pairs (SW_VER, APP_ID, LOCALE, TIME_ZONE...). */
		public volatile Frame connectInfo;
		/** The device ACTIVATE_DEVICE named on this link, until REQUEST_ACTIVATION. */
		public volatile Home.Pending activation;
		private long seq;

		Link(Socket socket, int id) {
			this.socket = socket;
			this.id = id;
		}

		void run() {
			try {
				socket.setSoTimeout(0);
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (running) {
					Frame f;
					try {
						f = Frame.read(in);
					} catch (IOException e) {
						if (!socket.isClosed() && !(e instanceof java.io.EOFException) && !(e instanceof java.net.SocketException)) {
							faults.add("link " + id + ": " + e.getMessage());
						}
						break;
					}
					if (f == null) {
						break;
					}
					requests.add(new Received(id, f));
					dispatch(f);
				}
			} catch (IOException e) {
				faults.add("link " + id + ": " + e);
			} finally {
				close();
			}
		}

		private void dispatch(Frame f) {
			try {
				switch (f.cmd) {
					case CONNECT:
						session.connect(this, f);
						return;
					case KEEP_ALIVE:
						send(reply(f, null));
						return;
					case PING:
						send(reply(f, null));
						return;
					case DISCONNECT:
						close();
						return;
					default:
						break;
				}
				Handler h = f.group == null ? null : handlers.get(f.group);
				if (h == null || (account == null && f.cmd != PHONE_VERIFICATION)) {
					unanswered.add(f);
					return;
				}
				h.handle(this, f);
			} catch (Exception e) {
				faults.add("handling " + f + ": " + e);
				e.printStackTrace();
			}
		}

		/** A reply to a request: the ACK command, to the sender, from whom it was sent to. */
		public Frame reply(Frame request, String group) {
			Frame r = new Frame(ackOf(request.cmd), group);
			r.to = request.from;
			r.from = request.to;
			r.cos = request.cos;
			return r;
		}

		/** A frame the server starts (cmd 0x34 from the server). */
		public void push(Frame f) {
			if (f.from == 0) {
				f.from = SERVER_UID;
			}
			send(f);
		}

		public synchronized void send(Frame f) {
			if (f.to == 0 && account != null) {
				f.to = account.uid;
			}
			if (encryptReplies && f.group != null) {
				f.frameCtrl = Frame.CTRL_AES;
			}
			f.seq = ++seq;
			try {
				if (out != null) {
					out.write(f.encode());
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		public void close() {
			links.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		public boolean isOpen() {
			return !socket.isClosed();
		}

		public CloudServer server() {
			return CloudServer.this;
		}
	}

	/** Runs the stand-in alone on the releng ports until killed. */
	public static void main(String[] args) throws Exception {
		CloudServer s = fromReleng().start();
		System.out.println("stand-in cloud server on " + s.getAddress() + (s.isTls() ? " (TLS)" : "")
				+ ", web " + s.getWebUrl() + ", relay port " + s.getRelayPort());
		Thread.currentThread().join();
	}
}
