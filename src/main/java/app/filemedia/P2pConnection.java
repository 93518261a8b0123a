/*
 * Runs one P2P link for an agent and bridge. connect leases a UPnP port mapping, then starts a
 * P2pClient that reports back through the P2pCallback methods here. Those callbacks set the
 * connected flag and forward events to the RelayCallback with TYPE_P2P, and onFinished also
 * returns the leased ports. connect blocks while it retries the lease, and every failure inside it
 * reports a disconnect with error set instead of throwing.
 */
package app.filemedia;

import android.util.Log;

import app.p2p.ConnectResult;
import app.p2p.P2pCallback;
import app.p2p.P2pClient;
import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;
import com.pellenor.p2p.NativeUPnPPool;
import com.ralvovo.dragon.OGApplication;
import org.jboss.netty.buffer.ChannelBuffer;

public class P2pConnection implements P2pCallback {
    private static final String TAG;
    private P2pClient session;
    private String bridgeId;
    private RelayCallback callback;
    private String peerId;
    private boolean connected = false;
    private NativeUPnPPool.PortMapping portMapping;

    static {
        TAG = "j";
    }

    public void connect(final String serverIp, final int localPort, final String sessionId, String peerId, String bridgeId,
                         RelayCallback callback) {
        try {
            this.peerId = peerId;
            this.bridgeId = bridgeId;
            this.callback = callback;
            this.session = new P2pClient("p2p-" + bridgeId);

            // Up to 4 lease attempts, 500 ms apart, when the pool throws IllegalStateException;
            // the fourth failure is rethrown and ends in the outer catch. A NullPointerException
            // reports the disconnect and stops at once.
            int lease_count = 4;
            for (int i=0 ;i< lease_count;i++) {
                try {
                    Log.i(TAG, "connect() " + serverIp + " peerId:" + peerId + " bId:"+bridgeId+" tries:"+i);

                    portMapping =
                            OGApplication
                                    .getInstance()
                                    .getSessionManager()
                                    .getUpnpPool()
                                    .lease_ports();
                    break;
                } catch (IllegalStateException ill) {
                    if (i == lease_count-1) {
                        throw ill;
                    }
                    Thread.currentThread().sleep(500);
                } catch (NullPointerException nex) {
                    onFinished(bridgeId, true);
                    return;
                }
            }
            session.setPortMapping(portMapping);

            this.session.connect(serverIp, localPort, sessionId, peerId, bridgeId, this);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "connect() " + serverIp + " peerId:" + peerId + " bId:"+bridgeId+" Fake p2p hbrDisconnected");
            onFinished(bridgeId, true);
        }
    }

    public String getBridgeId() {
        return this.bridgeId;
    }

    public boolean isConnected() {
        return this.connected;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.close();
        } finally {
            super.finalize();
        }

    }

    /**
     * Errors while stopping are ignored; if stop throws, session is left set.
     */
    public void close() {
        try {
            this.session.stop();
            this.session = null;
        } catch (Exception ex) {
        }

    }

    /**
     * Write failures, including a null session after close, are silently dropped.
     */
    public void send(ChannelBuffer ds) {
        try {
            this.session.getChannel().write(ds);
        } catch (Exception ex) {
        }

    }

    @Override
    public void onConnected(String bridgeId) {
        // The flag is set before the owner hears of it, so isConnected already reads true inside
        // the callback.
        this.connected = true;
        this.callback.onConnected(this.peerId, bridgeId, RelayCallback.ConnectionType.TYPE_P2P);
    }

    @Override
    public void onPeerAddress(String peerId, String sessionId, int port, String otherIpAddress, int otherPort) {

    }

    /**
     * Also called from connect on failure, when portMapping may still be null. Ports are returned
     * only if a mapping was leased, and a pool IllegalStateException is ignored.
     */
    @Override
    public void onFinished(String bridgeId, boolean error) {
        this.connected = false;
        this.callback.onDisconnected(this.peerId, bridgeId, error, RelayCallback.ConnectionType.TYPE_P2P);

        if (portMapping != null) {
            try {
                OGApplication
                        .getInstance()
                        .getSessionManager()
                        .getUpnpPool()
                        .return_ports(portMapping.iPort, portMapping.ePort);
            } catch (IllegalStateException ill) {

            }
        }
    }

    @Override
    public void onRtpPacket(PacketHeader p) {
        // Marks the packet not ready before handing it to the owner.
        p.setReady(false);
        this.callback.onPacketReceived(p, RelayCallback.ConnectionType.TYPE_P2P);
    }

    @Override
    public void onResult(ConnectResult rs) {
        this.callback.onMessage(rs);
    }

    @Override
    public void onHbrPacket(AckMessage ack) {
    }


}
