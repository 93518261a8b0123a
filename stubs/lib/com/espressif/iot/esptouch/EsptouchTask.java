// Stand-in for Espressif's ESP-Touch library (com.espressif.iot.esptouch), which no registry serves. It sends the
// router's SSID, BSSID and password in UDP datagrams to the LAN (port 7001; the address is the broadcast address
// unless the "esptouch.host" setting names another) and waits for devices that joined the router to answer on UDP
// port 18266 with [ssid+password length, 6-byte BSSID, 4-byte IPv4]. With no device answering it finds none.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask {
    private static final int DEVICE_PORT = 7001;
    private static final int LISTEN_PORT = 18266;

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private final boolean ssidHidden;
    private volatile boolean interrupted;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        this.apSsid = apSsid == null ? "" : apSsid;
        this.apBssid = apBssid == null ? "" : apBssid;
        this.apPassword = apPassword == null ? "" : apPassword;
        this.ssidHidden = isSsidHidden;
    }

    /** Stops a running executeForResults, which then returns what it has found. */
    public void interrupt() {
        interrupted = true;
    }

    /**
     * Blocks until expectTaskResultCount devices (at least one) answered, the timeout passed or interrupt() was
     * called. The list is never empty: with no device found it holds one failed result.
     */
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long timeout = Long.getLong("esptouch.timeout.ms", 58000L);
        byte[] payload = encode();
        try (DatagramSocket send = new DatagramSocket(); DatagramSocket listen = new DatagramSocket(LISTEN_PORT)) {
            send.setBroadcast(true);
            listen.setSoTimeout(200);
            InetAddress target = InetAddress.getByName(System.getProperty("esptouch.host", "255.255.255.255"));
            long end = System.currentTimeMillis() + timeout;
            byte[] buffer = new byte[64];
            while (!interrupted && System.currentTimeMillis() < end && results.size() < Math.max(1, expectTaskResultCount)) {
                send.send(new DatagramPacket(payload, payload.length, target, DEVICE_PORT));
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    listen.receive(in);
                    IEsptouchResult result = decode(in);
                    if (result != null) {
                        results.add(result);
                    }
                } catch (SocketTimeoutException e) {
                    // nobody answered yet: send again
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (results.isEmpty()) {
            results.add(new Result(false, null, null));
        }
        return results;
    }

    private byte[] encode() {
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
        byte[] bssid = apBssid.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[4 + ssid.length + password.length + bssid.length];
        out[0] = (byte) ssid.length;
        out[1] = (byte) password.length;
        out[2] = (byte) bssid.length;
        out[3] = (byte) (ssidHidden ? 1 : 0);
        System.arraycopy(ssid, 0, out, 4, ssid.length);
        System.arraycopy(password, 0, out, 4 + ssid.length, password.length);
        System.arraycopy(bssid, 0, out, 4 + ssid.length + password.length, bssid.length);
        return out;
    }

    private IEsptouchResult decode(DatagramPacket in) throws Exception {
        byte[] data = in.getData();
        int expected = apSsid.getBytes(StandardCharsets.UTF_8).length + apPassword.getBytes(StandardCharsets.UTF_8).length;
        if (in.getLength() < 11 || (data[0] & 0xff) != (expected & 0xff)) {
            return null;
        }
        StringBuilder bssid = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            bssid.append(String.format("%02x", data[i] & 0xff));
        }
        InetAddress address = InetAddress.getByAddress(new byte[]{data[7], data[8], data[9], data[10]});
        return new Result(true, bssid.toString(), address);
    }

    private static final class Result implements IEsptouchResult {
        private final boolean success;
        private final String bssid;
        private final InetAddress address;

        Result(boolean success, String bssid, InetAddress address) {
            this.success = success;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return success;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
