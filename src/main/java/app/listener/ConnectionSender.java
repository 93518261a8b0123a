/*
 * Builds and writes connection-control packets on one Netty channel: CONNECT with authentication
 * details, a periodic KEEP_ALIVE and DISCONNECT. connect and connectAnonymous both go through the
 * four-argument connect, which assembles an AUTH_INFO group and tells NetworkDiagnostics about the
 * attempt after sending. Every send catches its own exceptions, so failures are printed or dropped
 * and never reach the caller.
 */
package app.listener;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.ralvovo.model.NetworkDiagnostics;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.HexUtils;
import com.ralvovo.utils.RelengProperties;

import app.control.AppSession;
import app.protocol.transport.PacketSender;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import java.util.TimeZone;

import org.jboss.netty.channel.Channel;

public class ConnectionSender {
    private Channel channel;

    public ConnectionSender(Channel channel) {
        this.channel = channel;
    }

    public void connect(String user, String password, int network) {
        connect(user, password, network, false);
    }

    /**
     * beginRound runs only after sendMessage returns without throwing, so a failed send does not
     * start a diagnostics round.
     */
    public void sendKeepAlive() {
        try {
            Packet message = AppSession.createConnection(1L,
                ServiceCategory.BASIC, CommandType.KEEP_ALIVE);
            PacketSender.sendMessage(this.channel, message);
            log("KeepAlive ---------------------------------------------------------->");
            NetworkDiagnostics.getInstance().beginRound();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes empty credentials with viewPublic true, so addCredentials leaves USER and PWD out of
     * the packet.
     */
    public void connectAnonymous(int network) {
        connect("", "", network, true);
    }

    public void connect(String user, String password, int network, boolean viewPublic) {
        String phoneName = "";
        try {
            // The Bluetooth name is optional: getDefaultAdapter returns null on devices without
            // Bluetooth, the resulting exception is caught, and PHONE_NAME is sent as an empty
            // string.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            phoneName = bluetoothAdapter.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null credentials end the call before anything is sent; empty strings, as used by
        // connectAnonymous, pass this check.
        if (user == null || password == null) {
            return;
        }
        try {
            Packet message = new Packet(0L, 1L, ServiceCategory.BASIC, CommandType.CONNECT, 0);
            String appVersion = RelengProperties.getInstance().getFullVersion();
            message.setGroupName("AUTH_INFO");
            message.addKeyValue("PROTOCOL_VER", "2.0");
            message.addKeyValue("SW_VER", appVersion);
            message.addKeyValue("KEEP_ALIVE_TIMEOUT", "20");
            message.addKeyValue("DEVICE_TYPE", "0");
            addCredentials(message, user, password, viewPublic);
            message.addKeyValue("SUPPLIER_CODE", String.valueOf(4096));
            message.addKeyValue("DEVICE_CODE", String.valueOf(257));
            message.addKeyValue("NETWORK", String.valueOf(network));
            // VIEW_PUBLIC is sent in both modes, converted by UrlUtils.booleanToFlag.
            message.addKeyValue("VIEW_PUBLIC", UrlUtils.booleanToFlag(viewPublic));
            message.addKeyValue("APP_ID", UrlUtils.getAppId());
            message.addKeyValue("APP_DEVICE_ID", AppSession.upnpAddress);
            message.addKeyValue("CONFIRMED", AppSession.currentDeviceId);
            message.addKeyValue("LOCALE", UrlUtils.getLocalesCode());
            message.addKeyValue("PHONE_NAME", phoneName);
            message.addKeyValue("PHONE_TYPE", Build.MANUFACTURER);
            TimeZone tz = TimeZone.getDefault();
            log("timezone id=" + tz.getID());
            message.addKeyValue("TIME_ZONE", tz.getID());
            // An exception while building the packet skips both the send and startConnect, so
            // diagnostics only record attempts that were written.
            PacketSender.sendMessage(this.channel, message);
            log("Connect --->");
            NetworkDiagnostics.getInstance().startConnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addCredentials(Packet message, String user, String password, boolean viewPublic) {
        if (viewPublic) {
            return;
        }
        message.addKeyValue("USER", user);
        message.addKeyValue("PWD", password);
    }

    /**
     * Sends only when the packet was built and the channel exists and is still connected;
     * otherwise, or if anything throws, it returns quietly without logging.
     */
    public void disconnect() {
        try {
            Packet message = AppSession.createConnection(1L, ServiceCategory.BASIC,
                    CommandType.DISCONNECT);
            if ((message != null) && (this.channel != null) && (this.channel.isConnected())) {
                PacketSender.sendMessage(this.channel, message);
                log("Disconnect from CmdServer --->");
            }
        } catch (Exception e) {
            return;
        }
    }

    private void log(String msg) {
        System.out.println(msg);
    }
}
