/*
 * Stand-in of the app's cloud server for tests and the start command: the media signalling. Live
 * media, talk, recorded clips and shared phone cameras are asked here and carried by the media
 * peer (MediaPeer), which these replies name: START_MEDIA / STOP_MEDIA (to a camera, a gateway or
 * a user who shares a phone camera), START_TALK / STOP_TALK with TALK_STATUS, START_FILE_MEDIA /
 * STOP_FILE_MEDIA (an event's clip), SHARE_BINDING_RESULT, MEDIA_QTY_FBACK, and the cameras'
 * AUDIO_CONFIG_INFO / VIDEO_CONFIG_INFO. Every answer comes from Home's state (the device, its
 * gateway, who shares, the events with their snapshots); a camera that goes off line ends its
 * media with MEDIA_ERROR.
 */
package com.ralvovo.standin;

import java.util.Map;

final class MediaReplies {

	/** Frames of an event's clip. */
	static final int CLIP_FRAMES = 45;

	private final CloudServer server;
	private final Home home;
	private final MediaPeer peer;

	MediaReplies(CloudServer server, MediaPeer peer) {
		this.server = server;
		this.home = server.getHome();
		this.peer = peer;
	}

	void register() {
		server.on("START_MEDIA", this::startMedia);
		server.on("STOP_MEDIA", this::stopMedia);
		server.on("START_TALK", (l, r) -> talk(l, r, true));
		server.on("STOP_TALK", (l, r) -> talk(l, r, false));
		server.on("START_FILE_MEDIA", this::startFileMedia);
		server.on("STOP_FILE_MEDIA", this::stopFileMedia);
		server.on("SHARE_BINDING_RESULT", this::bindingResult);
		server.on("MEDIA_QTY_FBACK", this::quality);
		server.on("AUDIO_CONFIG_INFO", this::audioConfig);
		server.on("VIDEO_CONFIG_INFO", this::videoConfig);
	}

	private Frame push(String group) {
		return new Frame(CloudServer.PUSH_TO_ONE, group);
	}

	/** The fields that name the media peer: the relay, and the P2P server of the CID asked. */
	private Frame route(Frame f, String cid, MediaPeer.Bridge b) {
		return f.add("CID", cid).add("BRIDGE_UID", b.id).add("RELAY_SERVER_ADDR", peer.getHost())
				.add("RELAY_RTP_PORT", peer.getPort()).add("RELAY_RTCP_PORT", "0")
				.add("P2P_SERVER_ADDR", peer.getHost()).add("P2P_SERVER_PORT", peer.getPort()).add("SSL", "false");
	}

	/**
	 * START_MEDIA (CLIENT_UID, AGENT_UID, CID, MODE): a camera or gateway of the caller's homes
	 * streams from the media peer; a user who shares a phone camera gets START_MEDIA on their own
	 * link and sends through the peer (or, away from the app, the peer sends for them). Refused:
	 * 302 off line or not sharing, 301 no such device for this account.
	 */
	private void startMedia(CloudServer.Link link, Frame req) {
		String agent = req.get("AGENT_UID");
		String cid = req.get("CID", "2");
		Frame ack = link.reply(req, "START_MEDIA_ACK").add("AGENT_UID", agent);
		Home.Node node = home.node(agent);
		Home.Gateway g = home.gatewayOf(agent);
		if (node != null && g != null && home.gatewaysOf(link.account).contains(g)) {
			if (!node.online || !g.online) {
				link.send(ack.add("STATUS", "302").add("CID", cid));
				return;
			}
			MediaPeer.Bridge b = node instanceof Home.Camera
					? openCamera(MediaPeer.Kind.LIVE, (Home.Camera) node, link.account.uid, req.get("MODE", "0"), 0)
					: peer.open(MediaPeer.Kind.LIVE, agent, link.account.uid, req.get("MODE", "0"), 0, 640, 480, 10);
			link.send(route(ack.add("STATUS", "0"), cid, b));
			return;
		}
		Home.Account sharer = home.account(Home.parse(agent));
		if (sharer == null || !home.sharing.contains(sharer.uid)) {
			link.send(ack.add("STATUS", sharer == null ? "301" : "302").add("CID", cid));
			return;
		}
		link.send(route(ack.add("STATUS", "0"), cid, openShare(link.account.uid, sharer)));
	}

	/**
	 * The viewer's bridge to a sharer; the sharer's app (if on line) hears START_MEDIA, with the
	 * audio the viewer's app takes (DIRECTION 1: G.711 mu-law, 8 kHz, 16 bit), and sends over it.
	 */
	private MediaPeer.Bridge openShare(long viewer, Home.Account sharer) {
		MediaPeer.Bridge b = peer.open(MediaPeer.Kind.SHARE, String.valueOf(sharer.uid), viewer, "3", 0, 640, 480, 10);
		server.pushToAccount(sharer, route(push("START_MEDIA").add("AGENT_UID", viewer), "2", b).add("DIRECTION", "1")
				.add("FORMAT", "1").add("SAMPLE_RATE", "8").add("SAMPLE_PRECISION", "16"));
		return b;
	}

	MediaPeer.Bridge viewShare(long viewer, long sharerUid) {
		Home.Account sharer = home.account(sharerUid);
		return sharer == null || !home.sharing.contains(sharerUid) ? null : openShare(viewer, sharer);
	}

	/** STOP_MEDIA (AGENT_UID, BRIDGE_UID): the bridge ends; a sharer hears STOP_MEDIA. */
	private void stopMedia(CloudServer.Link link, Frame req) {
		String agent = req.get("AGENT_UID");
		MediaPeer.Bridge b = peer.bridge(req.get("BRIDGE_UID"));
		if (b == null) {
			// no bridge named: the caller's newest to that agent
			for (MediaPeer.Bridge c : peer.bridgesOf(agent)) {
				if (c.clientUid == link.account.uid) {
					b = c;
				}
			}
		}
		if (b != null && (b.clientUid == link.account.uid || String.valueOf(link.account.uid).equals(b.agentUid))) {
			peer.close(b.id);
			if (b.kind == MediaPeer.Kind.SHARE) {
				Home.Account sharer = home.account(Home.parse(b.agentUid));
				if (sharer != null && sharer.uid != link.account.uid) {
					server.pushToAccount(sharer, push("STOP_MEDIA").add("AGENT_UID", b.clientUid).add("BRIDGE_UID", b.id));
				}
			}
		}
		link.send(link.reply(req, "STOP_MEDIA_ACK").add("AGENT_UID", agent).add("BRIDGE_UID", b != null ? b.id : req.get("BRIDGE_UID")));
	}

	/**
	 * START_TALK / STOP_TALK (AGENT_UID, BRIDGE_UID): the camera plays what the caller sends on
	 * the bridge. One talker a camera: a second one is refused (STATUS 1). The home hears
	 * TALK_STATUS (1 free, 0 taken).
	 */
	private void talk(CloudServer.Link link, Frame req, boolean start) {
		String agent = req.get("AGENT_UID");
		MediaPeer.Bridge own = peer.bridge(req.get("BRIDGE_UID"));
		if (own == null || own.clientUid != link.account.uid) {
			own = null;
			for (MediaPeer.Bridge c : peer.bridgesOf(agent)) {
				if (c.clientUid == link.account.uid && (own == null || c.hasAudio())) {
					own = c;
				}
			}
		}
		boolean taken = false;
		for (MediaPeer.Bridge c : peer.bridgesOf(agent)) {
			taken |= c.talking && c != own;
		}
		if (start) {
			boolean ok = own != null && !taken;
			if (ok) {
				own.talking = true;
			}
			link.send(link.reply(req, "START_TALK_ACK").add("AGENT_UID", agent).add("STATUS", ok ? "0" : "1"));
		} else if (own != null) {
			own.talking = false;
		}
		talkStatus(agent);
	}

	/** The home hears whether the camera's talk is taken (TALK_STATUS 0) or free (1). */
	private void talkStatus(String agent) {
		boolean busy = false;
		for (MediaPeer.Bridge c : peer.bridgesOf(agent)) {
			busy |= c.talking;
		}
		server.pushToHome(home.gatewayOf(agent), push("TALK_STATUS").add("AGENT_UID", agent).add("STATUS", busy ? "0" : "1"));
	}

	/** A user away from the app starts or stops talking to a camera over a bridge of their own. */
	void talkAway(long user, Home.Camera c, boolean start) {
		MediaPeer.Bridge own = null;
		for (MediaPeer.Bridge b : peer.bridgesOf(String.valueOf(c.uid))) {
			if (b.clientUid == user) {
				own = b;
			}
		}
		if (start && own == null) {
			own = openCamera(MediaPeer.Kind.LIVE, c, user, "0", 0);
		}
		if (own != null) {
			own.talking = start;
		}
		talkStatus(String.valueOf(c.uid));
	}

	/**
	 * START_FILE_MEDIA (AGENT_UID gateway, EVENT_ID, IPCAM_UID, CID): the clip a camera recorded
	 * around an event of its gateway, as its FILE_INDEX lists them (CLIP_FRAMES frames from the
	 * media peer), with its length (DURING seconds, FRAMECNT). 404: no such event, or no clip of that camera.
	 */
	private void startFileMedia(CloudServer.Link link, Frame req) {
		String opu = req.get("AGENT_UID");
		String camera = req.get("IPCAM_UID");
		String cid = req.get("CID", "2");
		Frame ack = link.reply(req, "START_FILE_MEDIA_ACK").add("AGENT_UID", opu).add("IPCAM_UID", camera)
				.add("EVENT_ID", req.get("EVENT_ID"));
		Home.Event e = home.event(req.get("EVENT_ID"));
		Home.Gateway g = home.gateway(opu);
		boolean any = "ffffffff".equalsIgnoreCase(req.get("EVENT_ID"));
		boolean clip = g != null && home.gatewaysOf(link.account).contains(g) && home.camera(camera) != null
				&& (any || (e != null && e.opuUid == g.uid && g == home.gatewayOf(camera)));
		if (!clip) {
			link.send(ack.add("STATUS", "404").add("CID", cid));
			return;
		}
		MediaPeer.Bridge b = openCamera(MediaPeer.Kind.FILE, home.camera(camera), link.account.uid, "0", CLIP_FRAMES);
		link.send(route(ack.add("STATUS", "0"), cid, b).add("DURING", String.valueOf(CLIP_FRAMES / (float) b.fps))
				.add("FRAMECNT", CLIP_FRAMES));
	}

	private void stopFileMedia(CloudServer.Link link, Frame req) {
		MediaPeer.Bridge b = peer.bridge(req.get("BRIDGE_UID"));
		if (b != null && b.clientUid == link.account.uid) {
			peer.close(b.id);
		}
	}

	/**
	 * SHARE_BINDING_RESULT (AGENT_UID, BRIDGE_UID, IP, PORT, LOCAL_IP, LOCAL_PORT): the caller's
	 * STUN addresses are kept on the bridge and the camera answers with its own (the peer's).
	 */
	private void bindingResult(CloudServer.Link link, Frame req) {
		MediaPeer.Bridge b = peer.bridge(req.get("BRIDGE_UID"));
		if (b == null) {
			return;
		}
		b.binding = req.get("IP") + ":" + req.get("PORT") + "/" + req.get("LOCAL_IP") + ":" + req.get("LOCAL_PORT");
		link.send(push("SHARE_BINDING_RESULT").add("AGENT_UID", b.agentUid).add("BRIDGE_UID", b.id)
				.add("IP", peer.getHost()).add("PORT", peer.getPort()).add("LOCAL_IP", peer.getHost()).add("LOCAL_PORT", peer.getPort()));
	}

	/** MEDIA_QTY_FBACK (BRIDGE_UID, MEDIA_QTY_*): kept on the bridge. */
	private void quality(CloudServer.Link link, Frame req) {
		MediaPeer.Bridge b = peer.bridge(req.get("BRIDGE_UID"));
		if (b != null) {
			Map<String, String> q = new java.util.LinkedHashMap<>();
			for (String[] p : req.pairs) {
				q.put(p[0], p[1]);
			}
			b.quality.add(q);
		}
	}

	/**
	 * AUDIO_CONFIG_INFO (AGENT_UID, DIRECTION 0 what the camera sends, 1 what it takes): FORMAT 1
	 * (G.711 mu-law), SAMPLE_RATE in kHz, SAMPLE_PRECISION in bits, from the camera's settings.
	 */
	private void audioConfig(CloudServer.Link link, Frame req) {
		String agent = req.get("AGENT_UID");
		String direction = req.get("DIRECTION", "0");
		Home.Node node = home.node(agent);
		Frame r = link.reply(req, "AUDIO_CONFIG_INFO").add("AGENT_UID", agent).add("DIRECTION", direction)
				.add("INDEX", req.get("INDEX", "1"));
		if (node == null) {
			link.send(r.add("STATUS", "404"));
			return;
		}
		Map<String, String> s = node.settings("AUDIO_CONFIG_INFO/" + direction);
		if (s.isEmpty()) {
			s.put("FORMAT", "1");
			s.put("SAMPLE_RATE", "8");
			s.put("BIT_RATE", "64");
			s.put("SAMPLE_PRECISION", "16");
		}
		for (Map.Entry<String, String> e : s.entrySet()) {
			r.add(e.getKey(), e.getValue());
		}
		link.send(r);
	}

	/**
	 * VIDEO_CONFIG_INFO (AGENT_UID): the camera's stream (FORMAT, SIZE code, FPS, QUALITY), as
	 * VIDEO_CONFIG_SET leaves it.
	 */
	private void videoConfig(CloudServer.Link link, Frame req) {
		String agent = req.get("AGENT_UID");
		Home.Camera c = home.camera(agent);
		Frame r = link.reply(req, "VIDEO_CONFIG_INFO").add("AGENT_UID", agent);
		if (c == null) {
			link.send(r.add("STATUS", "404"));
			return;
		}
		Map<String, String> s = videoSettings(c);
		for (Map.Entry<String, String> e : s.entrySet()) {
			r.add(e.getKey(), e.getValue());
		}
		link.send(r);
	}

	/** The camera's video settings, what is not set yet as a fresh camera reports it. */
	private static Map<String, String> videoSettings(Home.Camera c) {
		Map<String, String> s = c.settings("VIDEO_CONFIG_INFO");
		for (Map.Entry<String, String> e : DeviceReplies.defaults(c, "VIDEO_CONFIG_INFO").entrySet()) {
			s.putIfAbsent(e.getKey(), e.getValue());
		}
		return s;
	}

	/** A new bridge to a camera sends the frame size (SIZE code, as the app reads it) and rate its settings name. */
	private MediaPeer.Bridge openCamera(MediaPeer.Kind kind, Home.Camera c, long client, String mode, int frames) {
		Map<String, String> v = videoSettings(c);
		int[] size = SIZES.getOrDefault(v.get("SIZE"), new int[] {640, 480});
		int fps = (int) Math.max(1, Home.parse(v.get("FPS")));
		return peer.open(kind, String.valueOf(c.uid), client, mode, frames, size[0], size[1], fps);
	}

	/** The SIZE codes of VIDEO_CONFIG_INFO and their frames. */
	static final Map<String, int[]> SIZES = Map.of("1", new int[] {640, 480}, "2", new int[] {320, 240}, "3", new int[] {160, 120},
			"4", new int[] {1280, 720}, "5", new int[] {640, 352}, "6", new int[] {320, 176}, "7", new int[] {768, 480}, "8", new int[] {384, 240});

	/**
	 * A device went off line: the media of it (or of the gateway it hangs on) ends, and each
	 * viewer hears MEDIA_ERROR 302.
	 */
	void offline(Home.Node node) {
		for (MediaPeer.Bridge b : peer.getBridges()) {
			Home.Gateway g = home.gatewayOf(b.agentUid);
			if (b.agentUid.equals(String.valueOf(node.uid)) || (g != null && g.uid == node.uid)) {
				peer.close(b.id);
				Home.Account viewer = home.account(b.clientUid);
				if (viewer != null) {
					server.pushToAccount(viewer, push("MEDIA_ERROR").add("AGENT_UID", b.agentUid).add("BRIDGE_UID", b.id)
							.add("ERROR_CODE", "302"));
				}
			}
		}
	}
}
