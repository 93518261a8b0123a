/*
 * Holds one client socket to a single address and port, registers a numeric id with the peer once
 * connected, and passes the peer's replies and numbered data packets to an HbrListener. connect
 * opens the socket with this object as its callback. onConnected then sends the register message
 * and reports link up. onHbrPacket reports registration, onRtpPacket reports each packet and stops
 * the socket after the last expected sequence, and onFinished reports link down. Every listener
 * call carries the "addr:port" key, which is how a listener tells connections apart.
 */
package app.control;

import android.util.Log;

import app.p2p.ConnectResult;
import app.p2p.DirectClient;
import app.p2p.P2pCallback;
import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;

import com.ralvovo.dragon.OGApplication;

import org.jboss.netty.buffer.ChannelBuffer;

public class HbrConnection implements P2pCallback {

    private String logTag = HbrConnection.class.getSimpleName();
    private String hbrAddr;
    private int hbrPort;
    private String hbrKey;
    private String registerId;
    private int expectedCount;
    private DirectClient socket;
    private HbrListener listener;
    private boolean logEnabled=true;

    public HbrConnection(String hbrAddr, int hbrPort, String testId, int expectedCount, HbrListener l) {
        this.hbrAddr = hbrAddr;
        this.hbrPort = hbrPort;
        // Same "addr:port" form the manager uses as its map key, so listener callbacks can be
        // matched to a monitor.
        this.hbrKey = hbrAddr+":"+hbrPort;
        this.registerId = testId;
        this.expectedCount = expectedCount;
        this.listener = l;
    }

    private void sendRegister() {
        try {
            // Both ids must parse as integers. If either does not, the exception is caught here,
            // nothing is written, and onConnected still reports link up.
            int nFromId = Integer.parseInt(OGApplication.getInstance().getSessionManager().currentUsername);
            int nToId = Integer.parseInt(registerId);
            ChannelBuffer p = AckMessage.buildAck(nFromId, nToId);
            log("-> send register cmd currentHbr=" + hbrKey + " bId=" + registerId);
            socket.getChannel().write(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeSocket() {
        try {
            if (socket!=null) {
                socket.stop();
            }
            socket = null;
        } catch (Throwable e) {
        }
    }

    public void connect() {
        try {

            // Any previous client is stopped first, so calling connect again leaves only one open
            // socket per connection.
            if (socket!=null) {
                socket.stop();
            }
            socket = null;

            log("open hbr socket " + hbrKey);
            socket = new DirectClient(hbrKey, false);
            socket.connect(hbrAddr, hbrPort, this, false, null);

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the half-built client is stopped and dropped, so a later connect starts
            // with no socket.
            closeSocket();
        }
    }


    @Override
    public void onResult(ConnectResult connectResult) {

    }

    @Override
    public void onPeerAddress(String peerId, String sessionId, int port, String otherIpAddress, int otherPort) {

    }

    @Override
    public void onConnected(String tag) {
        try {
            log("hbr connected hbr=" + hbrKey + " bId=" + registerId + " ;; sending register");
            sendRegister();
            if (listener!=null) {
                listener.onLinkUp(hbrKey, this.registerId);
            }
        } catch (Exception e) {
        }
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.d(logTag, msg);
        }
    }

    @Override
    public void onFinished(final String tag, final boolean error) {
        // print finished event
        try {
            log("hbr disconnected hbr=" + hbrKey + " bId=" + registerId);
            if (listener!=null) {
                listener.onLinkDown(hbrKey, this.registerId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onHbrPacket(AckMessage p) {
        try {
            log("<- register received");
            if (listener!=null) {
                listener.onRegistered(hbrKey, this.registerId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRtpPacket(PacketHeader p) {
        try {
            long nowTs = System.currentTimeMillis();
            log("<- rtp received currentADdr=" + hbrKey + " seq=" + p.getSeq() + " ts=" + nowTs);
            if (listener!=null) {
                // After the listener has seen the packet, a sequence equal to expectedCount - 1
                // stops the socket. With the count of 3 that the manager uses, packets 0, 1 and 2
                // are reported and seq 2 ends the link.
                listener.onRtpReceived(hbrKey, p.getSeq(), p.getLength());
            }

            // everything received?
            if (p.getSeq()==this.expectedCount-1) {
                // stop socket
                socket.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives events from an HbrConnection, each identified by its "addr:port" key and, for link
     * and registration events, also by the id it registered.
     */
    public interface HbrListener {

        void onRegistered(String currentHbrAddr, String registerId);
        void onRtpReceived(String currentHbrAddr, int seq, int length);
        void onLinkDown(String currentHbrAddr, String registerId);
        void onLinkUp(String currentHbrAddr, String registerId);
    }

}
