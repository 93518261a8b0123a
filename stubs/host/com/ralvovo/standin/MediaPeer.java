/*
 * Stand-in for the media side of the home's cameras and gateways, with the relay server the app
 * reaches them through: one loopback TCP port that the stand-in cloud server names in its media
 * replies (RELAY_SERVER_ADDR / RELAY_RTP_PORT, and P2P_SERVER_ADDR / P2P_SERVER_PORT). The app
 * registers a bridge (0x78, 0, its uid, the bridge id; acknowledged 0x78, 1, bridge, status) and
 * then the camera end of the bridge streams RTP-framed packets (20-byte header with the extension
 * bit, payload length at offset 17, session id = bridge id): MJPEG video (type 26, one JPEG a
 * packet, marked) and G.711 mu-law audio (type 116, the type the app's Java path expands as
 * mu-law). A bridge whose sender is another app (a shared phone camera) is relayed to the
 * bridge's receivers. What the app sends is recorded: talk audio (decoded to 16-bit PCM) and the
 * packets of each bridge. PTZ and camera settings reach the cameras through the cloud server and
 * are kept in Home.
 */
package com.ralvovo.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaPeer implements Closeable {

	/** RTP packet types the app's Java decoders handle. */
	public static final int MJPEG = 26, G711 = 116;
	/** What a bridge carries: a camera's live media, a recorded clip, a phone's camera shared through the relay. */
	public enum Kind { LIVE, FILE, SHARE }

	/** One bridge: who asked, for what, and what went over it. */
	public final class Bridge {
		public final int id;
		public final Kind kind;
		public final String agentUid;
		public final long clientUid;
		/** START_MEDIA's MODE: "0" video, "1" audio, "3" talk (two-way audio; a phone sends its video too). */
		public final String mode;
		/** Frames a clip has (FILE); 0: until stopped. */
		public final int frames;
		/** The camera's frames and their rate. */
		public final int width, height, fps;
		public volatile boolean registered;
		public volatile boolean talking;
		public volatile boolean closed;
		public volatile int videoSent, audioSent;
		/** Packets the app sent on this bridge, by RTP type. */
		public final Map<Integer, AtomicInteger> received = new ConcurrentHashMap<>();
		/** Talk audio the app sent, as 16-bit little-endian PCM. */
		public final ByteArrayOutputStream talk = new ByteArrayOutputStream();
		/** The STUN addresses the app reported (SHARE_BINDING_RESULT), "ip:port/localIp:localPort". */
		public volatile String binding;
		/** MEDIA_QTY_FBACK the app reported for this bridge. */
		public final List<Map<String, String>> quality = new CopyOnWriteArrayList<>();
		/** The links of the app that sends this bridge's media (SHARE: its video and its voice). */
		final List<Conn> senders = new CopyOnWriteArrayList<>();
		final List<Conn> receivers = new CopyOnWriteArrayList<>();

		Bridge(int id, Kind kind, String agentUid, long clientUid, String mode, int frames, int width, int height, int fps) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.fps = fps;
			this.kind = kind;
			this.agentUid = agentUid;
			this.clientUid = clientUid;
			this.mode = mode == null ? "0" : mode;
			this.frames = frames;
		}

		public boolean hasVideo() {
			return "0".equals(mode) || kind != Kind.LIVE;
		}

		public boolean hasAudio() {
			return "1".equals(mode) || "3".equals(mode) || kind == Kind.FILE;
		}

		public int received(int type) {
			AtomicInteger n = received.get(type);
			return n == null ? 0 : n.get();
		}

		public synchronized byte[] talkPcm() {
			return talk.toByteArray();
		}

		@Override
		public String toString() {
			return "bridge " + id + " " + kind + " agent " + agentUid + " client " + clientUid + " mode " + mode;
		}
	}

	/** One app connection to the relay port. */
	final class Conn {
		final Socket socket;
		final OutputStream out;
		final List<Bridge> bridges = new CopyOnWriteArrayList<>();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized boolean write(byte[] b) {
			try {
				out.write(b);
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	private ServerSocket socket;
	private volatile boolean running;
	private final AtomicInteger nextBridge = new AtomicInteger(70001);
	private final Map<Integer, Bridge> bridges = new ConcurrentHashMap<>();
	/** Devices whose media uplink is down: on line to the cloud, their bridges register but carry nothing. */
	public final java.util.Set<String> stalled = ConcurrentHashMap.newKeySet();
	private final List<String> faults = new CopyOnWriteArrayList<>();
	/** JPEG frames made so far, by size and frame number (a moving bar: 16 frames repeat). */
	private final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();

	public MediaPeer start() throws IOException {
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		running = true;
		Thread t = new Thread(this::acceptLoop, "standin-media-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public String getHost() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** A new bridge the cloud server names in its reply; the app registers it next. */
	public Bridge open(Kind kind, String agentUid, long clientUid, String mode, int frames, int width, int height, int fps) {
		Bridge b = new Bridge(nextBridge.getAndIncrement(), kind, agentUid, clientUid, mode, frames, width, height, fps);
		bridges.put(b.id, b);
		return b;
	}

	/** Ends a bridge: its streams stop; the app's link stays for its other bridges. */
	public Bridge close(int id) {
		Bridge b = bridges.remove(id);
		if (b != null) {
			b.closed = true;
		}
		return b;
	}

	public Bridge bridge(int id) {
		return bridges.get(id);
	}

	public Bridge bridge(String id) {
		try {
			return bridge(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The open bridges of an agent (a camera, a gateway or a sharing user), oldest first. */
	public List<Bridge> bridgesOf(String agentUid) {
		List<Bridge> list = new ArrayList<>();
		for (Bridge b : bridges.values()) {
			if (b.agentUid.equals(agentUid)) {
				list.add(b);
			}
		}
		list.sort((a, b) -> Integer.compare(a.id, b.id));
		return list;
	}

	public List<Bridge> getBridges() {
		return new ArrayList<>(bridges.values());
	}

	/** All talk audio the app sent to an agent, over all its bridges, as 16-bit PCM. */
	public byte[] talkAudio(String agentUid) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (Bridge b : bridgesOf(agentUid)) {
			byte[] pcm = b.talkPcm();
			all.write(pcm, 0, pcm.length);
		}
		return all.toByteArray();
	}

	public List<String> getFaults() {
		return new ArrayList<>(faults);
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = socket.accept();
				s.setTcpNoDelay(true);
				Thread t = new Thread(() -> serve(s), "standin-media-link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		Conn conn;
		try {
			conn = new Conn(s);
		} catch (IOException e) {
			return;
		}
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			while (running) {
				int first = in.read();
				if (first < 0) {
					break;
				}
				if (first == 0x78) {
					int kind = in.readUnsignedByte();
					int from = in.readInt();
					int id = in.readInt();
					if (kind == 0) {
						register(conn, from, id);
					}
				} else if ((first & 0x10) != 0) {
					byte[] header = new byte[20];
					header[0] = (byte) first;
					in.readFully(header, 1, 19);
					int length = ((header[17] & 0xff) << 8) | (header[18] & 0xff);
					byte[] payload = new byte[length];
					in.readFully(payload);
					received(conn, header, payload);
				} else {
					faults.add("not a register or RTP packet: 0x" + Integer.toHexString(first));
					break;
				}
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			for (Bridge b : conn.bridges) {
				b.receivers.remove(conn);
				b.senders.remove(conn);
			}
		}
	}

	/**
	 * REGISTER: a known bridge is acknowledged with status 0 and its camera starts streaming to
	 * this link; on a shared bridge the sharer's own links (registered with its uid) send.
	 */
	private void register(Conn conn, int from, int id) {
		Bridge b = bridges.get(id);
		conn.write(new byte[] {0x78, 1, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id,
				(byte) (b == null || b.closed ? 1 : 0)});
		if (b == null || b.closed) {
			return;
		}
		conn.bridges.add(b);
		b.registered = true;
		if (b.kind == Kind.SHARE && from == Long.parseLong(b.agentUid)) {
			b.senders.add(conn);
			return;
		}
		b.receivers.add(conn);
		if (b.kind != Kind.SHARE || b.senders.isEmpty()) {
			Thread t = new Thread(() -> stream(b, conn), "standin-media-stream-" + id);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * The camera end of a bridge: a JPEG frame (and 1/fps seconds of audio) every 1/fps seconds,
	 * until the bridge closes, the link drops, or a clip's frames are all sent. A shared bridge
	 * streams from here only until its sender registers.
	 */
	private void stream(Bridge b, Conn conn) {
		if (stalled.contains(b.agentUid)) {
			return;
		}
		long start = System.currentTimeMillis();
		int seq = 0;
		for (int n = 0; running && !b.closed && !conn.socket.isClosed() && (b.frames == 0 || n < b.frames); n++) {
			if (b.kind == Kind.SHARE && !b.senders.isEmpty()) {
				return;
			}
			int ts = (int) (System.currentTimeMillis() - start);
			boolean ok = true;
			if (b.hasVideo()) {
				int frame = n % 16;
				ok = conn.write(rtp(MJPEG, true, seq++, ts, b.id, jpegs.computeIfAbsent(b.width + "x" + b.height + "#" + frame,
						k -> Snapshots.jpeg(b.width, b.height, frame))));
				b.videoSent++;
			}
			if (ok && b.hasAudio()) {
				ok = conn.write(rtp(G711, true, seq++, ts, b.id, tone(8000 / b.fps, n)));
				b.audioSent++;
			}
			if (!ok) {
				return;
			}
			try {
				Thread.sleep(1000 / b.fps);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A packet the app sent: counted, talk audio kept, a shared bridge's media relayed. */
	private void received(Conn conn, byte[] header, byte[] payload) {
		int type = header[1] & 0x7f;
		int session = ((header[8] & 0xff) << 24) | ((header[9] & 0xff) << 16) | ((header[10] & 0xff) << 8) | (header[11] & 0xff);
		Bridge b = bridges.get(session);
		if (b == null || !conn.bridges.contains(b)) {
			// talk audio carries the sender's uid: it belongs to the talk bridge of this link
			b = null;
			for (Bridge c : conn.bridges) {
				if (!c.closed && (b == null || (c.hasAudio() && !b.hasAudio()))) {
					b = c;
				}
			}
		}
		if (b == null) {
			faults.add("packet type " + type + " on no bridge");
			return;
		}
		b.received.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
		if (type == 0 || type == 0x7a) {
			synchronized (b) {
				for (byte u : payload) {
					short v = ulawToPcm(u);
					b.talk.write(v & 0xff);
					b.talk.write((v >> 8) & 0xff);
				}
			}
		} else if (type == 116) {
			synchronized (b) {
				b.talk.write(payload, 0, payload.length);
			}
		}
		if (b.kind == Kind.SHARE && b.senders.contains(conn)) {
			byte[] out = new byte[header.length + payload.length];
			System.arraycopy(header, 0, out, 0, header.length);
			System.arraycopy(payload, 0, out, header.length, payload.length);
			out[8] = (byte) (b.id >> 24);
			out[9] = (byte) (b.id >> 16);
			out[10] = (byte) (b.id >> 8);
			out[11] = (byte) b.id;
			for (Conn r : b.receivers) {
				r.write(out);
			}
		}
	}

	/** A 20-byte header (extension bit, marker as the type's top bit, length at 17) and the payload. */
	static byte[] rtp(int type, boolean marked, int seq, int ts, int session, byte[] payload) {
		byte[] b = new byte[20 + payload.length];
		b[0] = (byte) 0x90;
		b[1] = (byte) (type | (marked ? 0x80 : 0));
		b[2] = (byte) (seq >> 8);
		b[3] = (byte) seq;
		b[4] = (byte) (ts >> 24);
		b[5] = (byte) (ts >> 16);
		b[6] = (byte) (ts >> 8);
		b[7] = (byte) ts;
		b[8] = (byte) (session >> 24);
		b[9] = (byte) (session >> 16);
		b[10] = (byte) (session >> 8);
		b[11] = (byte) session;
		b[15] = 1;
		b[17] = (byte) (payload.length >> 8);
		b[18] = (byte) payload.length;
		System.arraycopy(payload, 0, b, 20, payload.length);
		return b;
	}

	/** samples of a 400 Hz tone at 8 kHz, mu-law encoded, continuing from block n. */
	static byte[] tone(int samples, int n) {
		byte[] out = new byte[samples];
		for (int i = 0; i < samples; i++) {
			double t = (n * (double) samples + i) / 8000.0;
			out[i] = pcmToUlaw((short) (8000 * Math.sin(2 * Math.PI * 400 * t)));
		}
		return out;
	}

	/** G.711 mu-law (ITU-T), written from the standard's segment rule. */
	static byte pcmToUlaw(short pcm) {
		int sign = (pcm >> 8) & 0x80;
		int v = sign != 0 ? -pcm : pcm;
		if (v > 32635) {
			v = 32635;
		}
		v += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (v & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (v >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulawToPcm(byte u) {
		int x = ~u & 0xff;
		int t = ((x & 0x0f) << 3) + 0x84;
		t <<= (x & 0x70) >> 4;
		return (short) ((x & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	@Override
	public void close() {
		running = false;
		for (Bridge b : bridges.values()) {
			b.closed = true;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
