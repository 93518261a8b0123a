/*
 * Stand-in of a device on the home LAN that waits to be set up: a gateway in set-up mode, or a Wi-Fi
 * camera or sensor. It answers the app's provisioning on loopback: the config frame on UDP 6167 (the
 * gateway's Wi-Fi hand-over and the camera/sensor config message; it answers the sender), ESP-Touch on
 * UDP 7001 (it answers on the phone's port 18266 with its BSSID and address) and TI SmartConfig on UDP
 * 15000. The app reaches it through the settings its senders read: the "smartconfig.host" and
 * "esptouch.host" properties, and the phone's DHCP gateway while on the device's own AP. Once it has
 * its Wi-Fi it is on the Internet: the cloud stand-in's device waiting under its serial goes on line.
 */
package com.ralvovo.standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanDevice implements Closeable {
	public static final int CONFIG_PORT = 6167;
	public static final int ESPTOUCH_PORT = 7001;
	public static final int ESPTOUCH_REPLY_PORT = 18266;
	public static final int TI_PORT = 15000;

	private final CloudServer cloud;
	private final String serial;
	private final byte[] bssid;
	private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();
	/** The config frames received (6167 and 15000), in order. */
	public final List<byte[]> configs = new CopyOnWriteArrayList<>();
	/** ESP-Touch requests received (router SSID and password in them). */
	public final List<byte[]> esptouch = new CopyOnWriteArrayList<>();
	private volatile boolean online;

	/** A device that goes on line at the cloud stand-in under this serial once it has its Wi-Fi. */
	public LanDevice(CloudServer cloud, String serial, byte[] bssid) {
		this.cloud = cloud;
		this.serial = serial;
		this.bssid = Arrays.copyOf(bssid, 6);
	}

	public LanDevice start() throws SocketException {
		listen(CONFIG_PORT, this::config);
		listen(ESPTOUCH_PORT, this::espTouch);
		listen(TI_PORT, (socket, in) -> configs.add(Arrays.copyOf(in.getData(), in.getLength())));
		return this;
	}

	public boolean isOnline() {
		return online;
	}

	private interface Handler {
		void handle(DatagramSocket socket, DatagramPacket in) throws Exception;
	}

	private void listen(int port, Handler handler) throws SocketException {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		sockets.add(socket);
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[2048];
			while (!socket.isClosed()) {
				try {
					DatagramPacket in = new DatagramPacket(buffer, buffer.length);
					socket.receive(in);
					handler.handle(socket, in);
				} catch (Exception e) {
					// closed, or a frame it could not answer
				}
			}
		}, "standin-lan-" + port);
		t.setDaemon(true);
		t.start();
	}

	/** A config frame: kept, answered to its sender, and the device joins the home Wi-Fi it names. */
	private void config(DatagramSocket socket, DatagramPacket in) throws Exception {
		configs.add(Arrays.copyOf(in.getData(), in.getLength()));
		byte[] ok = {'O', 'K'};
		socket.send(new DatagramPacket(ok, ok.length, in.getSocketAddress()));
		if (!online) {
			online = true;
			cloud.deviceOnline(serial);
		}
	}

	/**
	 * ESP-Touch ([ssid length, password length, bssid length, hidden, ssid, password, bssid]): the device
	 * joins the router and says so on the phone's port 18266: [ssid+password length, its BSSID, its IPv4].
	 */
	private void espTouch(DatagramSocket socket, DatagramPacket in) throws Exception {
		byte[] data = Arrays.copyOf(in.getData(), in.getLength());
		esptouch.add(data);
		byte[] answer = new byte[11];
		answer[0] = (byte) ((data[0] & 0xff) + (data[1] & 0xff));
		System.arraycopy(bssid, 0, answer, 1, 6);
		System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 7, 4);
		socket.send(new DatagramPacket(answer, answer.length, in.getAddress(), ESPTOUCH_REPLY_PORT));
	}

	@Override
	public void close() {
		for (DatagramSocket s : sockets) {
			s.close();
		}
		sockets.clear();
	}
}
