package com.ralvovo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in cloud server over a raw TLS socket: login, device list, keep-alive, arming. */
public class CloudServerTest {

	private CloudServer server;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	@Before
	public void setUp() throws Exception {
		server = new CloudServer(0).start();
		socket = Tls.trustAllClient().getSocketFactory().createSocket("127.0.0.1", server.getPort());
		socket.setSoTimeout(10_000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	@After
	public void tearDown() throws Exception {
		socket.close();
		server.close();
	}

	private Frame request(long from, int cmd, String group, String... kv) throws Exception {
		Frame f = new Frame(cmd, group);
		f.from = from;
		f.to = CloudServer.SERVER_UID;
		for (int i = 0; i < kv.length; i += 2) {
			f.add(kv[i], kv[i + 1]);
		}
		out.write(f.encode());
		out.flush();
		return f;
	}

	private Frame login(String user, String pwd) throws Exception {
		request(0, CloudServer.CONNECT, "AUTH_INFO", "PROTOCOL_VER", "2.0", "SW_VER", "3.0.0.4", "USER", user,
				"PWD", pwd, "SUPPLIER_CODE", "4096", "DEVICE_CODE", "257");
		return Frame.read(in);
	}

	@Test
	public void loginDeviceListAndKeepAlive() throws Exception {
		Frame ack = login("demo", "demo1234");
		assertEquals(CloudServer.CONNECT_ACK, ack.cmd);
		assertEquals("0", ack.get("STATUS"));
		assertEquals("10001", ack.get("UID"));
		assertNotNull(ack.get("TOKEN"));

		request(10001, CloudServer.GET_PUBLISHERS, "IPDLIST", "CLIENT_UID", "10001");
		Frame list = Frame.read(in);
		assertEquals("IPDLIST", list.group);
		assertEquals("20001", list.get("OPU_UID"));
		assertEquals("Home", list.get("DISPLAYNAME"));
		assertEquals(2, list.getAll("IPCAM_UID").size());
		assertTrue(list.getAll("SENSOR_UID").contains("40001"));
		assertEquals("1", list.pairs.get(list.pairs.size() - 1)[1]);
		assertEquals("END_MARK", list.pairs.get(list.pairs.size() - 1)[0]);

		Frame ka = new Frame(CloudServer.KEEP_ALIVE, null);
		ka.from = 10001;
		ka.to = 1;
		out.write(ka.encode());
		assertEquals(CloudServer.KEEP_ALIVE_ACK, Frame.read(in).cmd);
		assertEquals(java.util.List.of("AUTH_INFO", "IPDLIST", "cmd:8"), server.getRequestNames());
	}

	@Test
	public void wrongPasswordIsRefusedWithStatusOne() throws Exception {
		Frame ack = login("demo", "nope");
		assertEquals(CloudServer.CONNECT_ACK, ack.cmd);
		assertEquals("1", ack.get("STATUS"));
		assertEquals(0, server.loggedInCount());
	}

	@Test
	public void armingChangesTheStateAndIsPushed() throws Exception {
		login("demo", "demo1234");
		Frame f = new Frame(CloudServer.PUSH_TO_ONE_ACK - 1, "SET_ARM_ON").add("OPU_UID", "20001").add("MODE", "2");
		f.from = 10001;
		f.to = 1;
		f.frameCtrl = Frame.CTRL_AES;
		out.write(f.encode());
		Frame ack = Frame.read(in);
		assertEquals("SET_ARM_ON_ACK", ack.group);
		assertEquals("ok///:200", ack.get("STATUS"));
		Frame push = Frame.read(in);
		assertEquals("ARM_ON", push.group);
		assertEquals("2", push.get("MODE"));
		assertEquals(Home.STAY, server.getHome().gateway(20001).arm);
		assertTrue(server.getFaults().isEmpty());
	}

	@Test
	public void webConfigAndSpeedTestRelay() throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getWebUrl() + "/config.jsp?USER_UID=10001").openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"faq\":\"" + server.getWebUrl() + "/faq4app\""));

		login("demo", "demo1234");
		request(10001, CloudServer.SPEED_TEST, "START_TEST", "AGENT_UID", "30001", "TYPE", "2");
		Frame ack = Frame.read(in);
		assertEquals("START_TEST_ACK", ack.group);
		assertEquals(String.valueOf(server.getRelayPort()), ack.get("HBR_PORT"));
		try (Socket hbr = new Socket("127.0.0.1", Integer.parseInt(ack.get("HBR_PORT")))) {
			java.io.DataOutputStream o = new java.io.DataOutputStream(hbr.getOutputStream());
			o.writeByte(0x78);
			o.writeByte(2);
			o.writeInt(10001);
			o.writeInt(Integer.parseInt(ack.get("TEST_ID")));
			DataInputStream r = new DataInputStream(hbr.getInputStream());
			assertEquals(0x78, r.readUnsignedByte());
			assertEquals(1, r.readUnsignedByte());
			r.readInt();
			assertEquals(0, r.readByte());
			for (int seq = 0; seq < RelayServer.PACKETS; seq++) {
				byte[] h = new byte[20];
				r.readFully(h);
				assertEquals(seq, ((h[2] & 0xff) << 8) | (h[3] & 0xff));
				r.readFully(new byte[((h[17] & 0xff) << 8) | (h[18] & 0xff)]);
			}
		}
		Frame up = Frame.read(in);
		assertEquals("TEST_UPLOAD_REPORT", up.group);
		assertEquals("1", up.get("SEQ"));
	}
}
