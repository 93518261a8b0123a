// Stand-in for TI's SmartConfig library (com.integrity_project.smartconfiglib), which no registry serves. While
// transmitting it sends the router's SSID and key (with the free data and device name) in a UDP datagram to the given
// gateway address every 200 ms, on port 15000, until stopTransmitting() or the one-minute limit (then FTC_TIMEOUT).
// Devices that hear it join the router on their own; nothing answers here.
package com.integrity_project.smartconfiglib;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SmartConfig {
    private static final int PORT = 15000;
    private static final long LIMIT_MS = 60000L;

    private final SmartConfigListener listener;
    private final byte[] payload;
    private final String gateway;
    private volatile boolean transmitting;
    private Thread sender;

    public SmartConfig(SmartConfigListener listener, byte[] freeData, String key, byte[] token, String gateway,
            String ssid, byte paddingByte, String deviceName) {
        this.listener = listener;
        this.gateway = gateway;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeField(out, ssid == null ? new byte[0] : ssid.getBytes(StandardCharsets.UTF_8));
        writeField(out, key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8));
        writeField(out, freeData == null ? new byte[0] : freeData);
        writeField(out, deviceName == null ? new byte[0] : deviceName.getBytes(StandardCharsets.UTF_8));
        out.write(paddingByte);
        this.payload = out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) {
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    public synchronized void transmitSettings() throws Exception {
        if (transmitting) {
            return;
        }
        final InetAddress target = InetAddress.getByName(gateway);
        transmitting = true;
        sender = new Thread(() -> {
            long end = System.currentTimeMillis() + LIMIT_MS;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                while (transmitting && System.currentTimeMillis() < end) {
                    socket.send(new DatagramPacket(payload, payload.length, target, PORT));
                    Thread.sleep(200);
                }
                if (transmitting && listener != null) {
                    listener.onSmartConfigEvent(SmartConfigListener.SmtCfgEvent.FTC_TIMEOUT, null);
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (Exception e) {
                if (listener != null) {
                    listener.onSmartConfigEvent(SmartConfigListener.SmtCfgEvent.FTC_ERROR, e);
                }
            } finally {
                transmitting = false;
            }
        }, "smartconfig");
        sender.start();
    }

    public synchronized void stopTransmitting() {
        transmitting = false;
        if (sender != null) {
            sender.interrupt();
            sender = null;
        }
    }
}
