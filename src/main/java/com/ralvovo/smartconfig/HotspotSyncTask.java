package com.ralvovo.smartconfig;

import com.ralvovo.model.ProtocolFrame;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Hands the home Wi-Fi credentials, the signed-in user and this phone's id to a gateway waiting
 * in set-up mode on the LAN: one config frame a second by UDP to port 6167 (the broadcast address,
 * or the host the "smartconfig.host" setting names), until the gateway answers, stop() is called
 * or the timeout passes.
 */
public class HotspotSyncTask {
    private static final int DEVICE_PORT = 6167;

    private final String ssid;
    private final String password;
    private final String user;
    private final String deviceId;
    private final int timeoutSec;
    private volatile boolean stopped;

    public HotspotSyncTask(String ssid, String password, String user, String deviceId, int timeoutSec) {
        this.ssid = ssid;
        this.password = password;
        this.user = user;
        this.deviceId = deviceId;
        this.timeoutSec = timeoutSec;
    }

    /** Blocks; true once a gateway answered, false on stop() or timeout. */
    public boolean runHotspotSync() {
        byte[] frame = encode();
        long end = System.currentTimeMillis() + timeoutSec * 1000L;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
            InetAddress target = InetAddress.getByName(System.getProperty("smartconfig.host", "255.255.255.255"));
            byte[] reply = new byte[1024];
            while (!stopped && System.currentTimeMillis() < end) {
                socket.send(new DatagramPacket(frame, frame.length, target, DEVICE_PORT));
                try {
                    socket.receive(new DatagramPacket(reply, reply.length));
                    return !stopped;
                } catch (SocketTimeoutException e) {
                    // no gateway yet: send again
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stop() {
        stopped = true;
    }

    private byte[] encode() {
        ProtocolFrame message = new ProtocolFrame() {
        };
        message.addField((byte) 2, new byte[]{1});
        message.addField((byte) 3, ssid == null ? "" : ssid);
        message.addField((byte) 4, new byte[]{(byte) (password == null || password.isEmpty() ? 1 : 2)});
        message.addField((byte) 5, password == null ? "" : password);
        message.addField((byte) -28, user == null ? "" : user);
        message.addField((byte) -27, deviceId == null ? "" : deviceId);
        return message.toBytes();
    }
}
