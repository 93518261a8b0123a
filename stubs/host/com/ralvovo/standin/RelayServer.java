/*
 * Stand-in of the app's cloud server for tests and the start command: the relay (HBR) end of the
 * network speed test, on loopback TCP. The app registers (10 bytes: 0x78, 2, its uid, the test id),
 * the relay acknowledges (0x78, 1, the test id, status 0) and sends the download: RTP-framed
 * packets with sequence numbers 0..n-1 (20-byte header with the extension bit, length at offset
 * 17). The upload half is measured against the relay over loopback as the tested camera would,
 * and reported to the app by the cloud server as TEST_UPLOAD_REPORT.
 */
package com.ralvovo.standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class RelayServer implements Closeable {

	/** One speed test the cloud server started (START_TEST_ACK named this relay). */
	public static final class Test {
		public final int id;
		public final String agentUid;
		public final String type;
		final CloudServer.Link link;
		public volatile boolean registered;
		public volatile int packetsSent;
		public volatile int uploadKbps = -1;

		Test(int id, String agentUid, String type, CloudServer.Link link) {
			this.id = id;
			this.agentUid = agentUid;
			this.type = type;
			this.link = link;
		}
	}

	/** Download packets per test (the app expects 3) and their payload size. */
	public static final int PACKETS = 3;
	public static final int PAYLOAD = 32 * 1024;
	/** Upload samples reported per test, and the bytes each sample sends. */
	public static final int UPLOAD_REPORTS = 3;
	public static final int UPLOAD_BYTES = 256 * 1024;

	private final CloudServer cloud;
	private ServerSocket socket;
	private volatile boolean running;
	private final Map<Integer, Test> tests = new ConcurrentHashMap<>();
	private final List<String> registrations = new CopyOnWriteArrayList<>();

	RelayServer(CloudServer cloud) {
		this.cloud = cloud;
	}

	RelayServer start() throws IOException {
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		running = true;
		Thread t = new Thread(this::acceptLoop, "standin-relay-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String getHost() {
		return "127.0.0.1";
	}

	Test newTest(int id, String agentUid, String type, CloudServer.Link link) {
		Test t = new Test(id, agentUid, type, link);
		tests.put(id, t);
		return t;
	}

	public Test getTest(int id) {
		return tests.get(id);
	}

	/** "uid->testId" of every register message received, in order. */
	public List<String> getRegistrations() {
		return registrations;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s), "standin-relay-link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(sock.getInputStream());
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			int marker = in.readUnsignedByte();
			int kind = in.readUnsignedByte();
			int from = in.readInt();
			int testId = in.readInt();
			if (marker != 0x78) {
				return;
			}
			if (kind == 0x09) {
				// the tested camera's upload: count the bytes that follow
				drain(in, testId);
				return;
			}
			registrations.add(from + "->" + testId);
			Test test = tests.get(testId);
			out.writeByte(0x78);
			out.writeByte(0x01);
			out.writeInt(testId);
			out.writeByte(test != null ? 0 : 1);
			out.flush();
			if (test == null) {
				return;
			}
			test.registered = true;
			byte[] payload = new byte[PAYLOAD];
			for (int seq = 0; seq < PACKETS; seq++) {
				for (int i = 0; i < payload.length; i++) {
					payload[i] = (byte) (i + seq);
				}
				out.write(rtp(seq, testId, payload));
				out.flush();
				test.packetsSent = seq + 1;
			}
			// then the upload half is measured, while the app closes its socket
			Thread up = new Thread(() -> reportUpload(test), "standin-relay-upload");
			up.setDaemon(true);
			up.start();
			readUntilClosed(in);
		} catch (IOException e) {
			// the peer went away
		}
	}

	/** A 20-byte RTP-style header (extension bit set, length at offset 17) and the payload, as the media peer frames it. */
	static byte[] rtp(int seq, int session, byte[] payload) {
		return MediaPeer.rtp(0x60, false, seq, (int) System.currentTimeMillis(), session, payload);
	}

	private static void readUntilClosed(InputStream in) {
		try {
			byte[] buf = new byte[4096];
			while (in.read(buf) >= 0) {
				// ignore
			}
		} catch (IOException ignored) {
		}
	}

	private final Map<Integer, long[]> uploads = new ConcurrentHashMap<>();

	private void drain(InputStream in, int testId) throws IOException {
		long start = System.nanoTime();
		long n = 0;
		byte[] buf = new byte[16 * 1024];
		int r;
		while ((r = in.read(buf)) >= 0) {
			n += r;
		}
		uploads.put(testId, new long[] {n, Math.max(1, System.nanoTime() - start)});
	}

	/**
	 * The tested camera sends UPLOAD_BYTES to the relay UPLOAD_REPORTS times; each measured rate is
	 * pushed to the app as TEST_UPLOAD_REPORT (SEQ 1..TOTAL, BANDWIDTH in kbps, HBR_ADDR ip:port).
	 */
	private void reportUpload(Test test) {
		for (int seq = 1; seq <= UPLOAD_REPORTS; seq++) {
			int kbps = measureUpload(test.id);
			test.uploadKbps = kbps;
			Frame report = new Frame(CloudServer.PUSH_TO_ONE, "TEST_UPLOAD_REPORT").add("AGENT_UID", test.agentUid)
					.add("TYPE", test.type).add("TEST_ID", test.id).add("HBR_ADDR", getHost() + ":" + getPort())
					.add("TOTAL", UPLOAD_REPORTS).add("SEQ", seq).add("BANDWIDTH", kbps);
			report.cmd = CloudServer.SPEED_TEST + 1;
			if (test.link.isOpen()) {
				test.link.push(report);
			}
		}
	}

	private int measureUpload(int testId) {
		uploads.remove(testId);
		try (Socket agent = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
			OutputStream out = agent.getOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.writeByte(0x78);
			d.writeByte(0x09);
			d.writeInt(0);
			d.writeInt(testId);
			byte[] block = new byte[16 * 1024];
			for (int sent = 0; sent < UPLOAD_BYTES; sent += block.length) {
				d.write(block);
			}
			d.flush();
			agent.shutdownOutput();
			long end = System.currentTimeMillis() + 5000;
			while (!uploads.containsKey(testId) && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			return 0;
		}
		long[] m = uploads.get(testId);
		if (m == null) {
			return 0;
		}
		double seconds = m[1] / 1e9;
		return (int) Math.max(1, m[0] * 8 / 1024.0 / seconds);
	}

	@Override
	public void close() {
		running = false;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
