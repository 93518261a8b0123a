/*
 * Runs one STUN hole-punching attempt to a peer through a native wrapper and passes the wrapper's
 * callbacks on to a P2pCallback. startBinding opens a socket, the wrapper reports this side's
 * public and local addresses through bindingResultCB, then startHolePunching supplies the peer's
 * addresses and punchingResultCB reports the outcome. The statistic is filled from both sides and
 * the result is created during binding, and both are shared across these calls. stop closes the
 * socket and clears the wrapper, so later sends and punching attempts are ignored.
 */
package app.p2p;

import com.pellenor.p2p.P2PStatistic;
import com.ralvovo.natives.p2pv2.StunHolePunchingListener;
import com.ralvovo.natives.p2pv2.StunHolePunchingWrapper;

import app.proto.packet.PacketHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import util.log.Logger;

public class PunchingSession implements StunHolePunchingListener {
    /**
     * Shared by all sessions: each new wrapper takes the next character, '1', '2' and so on, and
     * byte arithmetic wraps past 127 to -128.
     */
    private static byte nextBindingId = '1';

    private StunHolePunchingWrapper wrapper;
    private String bindingId;
    private String peerId;
    private P2pCallback callback;
    private ConnectResult result;
    private long startTime;
    private P2PStatistic statistic = new P2PStatistic();

    public void startBinding(String peerId, String bindingId, P2pCallback callback) {
        Logger.d("startBinding() bId=%s", bindingId);
        // A wrapper is made only when none exists, so repeated calls before stop reuse the same
        // wrapper and binding character.
        if (wrapper == null) {
            wrapper = new StunHolePunchingWrapper(nextBindingId++);
            wrapper.setListener(this);
        }
        this.bindingId = bindingId;
        this.peerId = peerId;
        this.callback = callback;

        // Timing starts here, so the time spent reported later covers binding as well as punching.
        startTime = System.currentTimeMillis();

        if (wrapper.create_p2p_sock(this.bindingId) < 0) {
            // no socket (as without the native library): the binding failed
            bindingResultCB(null, null, -1);
        }
    }

    public void stop() {
        if (wrapper == null) {
            return;
        }

        Logger.d("stop() %s", bindingId);
        wrapper.close_p2p_sock(bindingId);
        // Clearing the wrapper makes startHolePunching and sendData return early and lets the next
        // startBinding create a fresh one.
        wrapper = null;
        if (callback != null) {
            // Reports false here, while a binding failure and a socket timeout report true.
            callback.onFinished(bindingId, false);
        }
    }

    public void startHolePunching(String clientIp, int clientPort, String localIp, int localPort) {
        if (wrapper == null) {
            return;
        }

        Logger.d("startHolePunching() peerIp=" + clientIp + ":" + clientPort + "; " + localIp + ":" + localPort);
        statistic.setAgentGlobalIp(clientIp);
        statistic.setAgentGlobalPort(clientPort);
        statistic.setAgentLocalIp(localIp);
        statistic.setAgentLocalPort(localPort);

        wrapper.start_p2p_hole_punching(bindingId, clientIp, clientPort, localIp, localPort);
    }

    public void sendData(ChannelBuffer data) {
        if (wrapper == null) {
            return;
        }

        // Every readable byte of the buffer is sent.
        byte[] b = new byte[data.readableBytes()];
        // Absolute getBytes leaves readerIndex unchanged, so the caller's buffer still reads as
        // unconsumed after sending.
        data.getBytes(data.readerIndex(), b);
        wrapper.send_p2p_data(bindingId, b, b.length);
    }

    @Override
    public void bindingResultCB(String myAddress, String localAddress, int st) {
        try {
            Logger.d("bindingResultCB() myIp=" + myAddress + "; " + localAddress + " status=" + st);

            String globalIp, localIp;
            int globalPort = 0, localPort = 0;
            // Status 0 means the binding succeeded; any other value, including the -1 from
            // startBinding, takes the failure branch, which never reads the null addresses.
            if (st == 0) {
                String[] ipp = myAddress.split(":");
                if (ipp.length >= 2) {
                    globalIp = ipp[0];
                    globalPort = Integer.parseInt(ipp[1]);
                } else {
                    globalIp = "";
                }

                ipp = localAddress.split(":");
                if (ipp.length >= 2) {
                    localIp = ipp[0];
                    localPort = Integer.parseInt(ipp[1]);
                } else {
                    localIp = "";
                }

                if (callback != null) {
                    callback.onPeerAddress(this.bindingId, globalIp, globalPort, localIp, localPort);
                }
            } else {
                if (callback != null) {
                    callback.onFinished(this.bindingId, true);
                }
                globalIp = localIp = "";
            }

            // The result is created only when a callback is set, and punchingResultCB fills it in,
            // so binding must get this far before punching reports.
            if (callback != null) {
                result = new ConnectResult();
                statistic.setClientGlobalIp(globalIp);
                statistic.setClientGlobalPort(globalPort);
                statistic.setClientLocalIp(localIp);
                statistic.setClientLocalPort(localPort);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void punchingResultCB(int st) {
        Logger.d("punchingResultCB() bId=" + bindingId + " st=" + st);
        long spent = System.currentTimeMillis() - startTime;
        Logger.d("agent gip=" + statistic.getAgentGlobalIp() + " agent gport=" + statistic.getAgentGlobalPort() + " agent lip=" + statistic.getAgentLocalIp() + " agent lport=" + statistic.getAgentLocalPort() + "client gip=" + statistic.getClientGlobalIp() + " client gport=" + statistic.getClientGlobalPort() + " client lip=" + statistic.getClientLocalIp() + " client lport=" + statistic.getClientLocalPort() + " time spent=" + spent);
        result.setPeerId(peerId);
        result.setSessionId(bindingId);
        result.setProtocol("UDP");
        result.setMethod("STUN");
        result.setSuccess(st == 0);
        result.setStat(statistic);
        result.setTimeSpent(spent);
        if (callback != null) {
            // On success onConnected fires before onResult; onResult fires for both outcomes.
            if (st == 0) {
                callback.onConnected(bindingId);
            }

            callback.onResult(result);
        }
    }

    @Override
    public void receiveDataCB(byte[] data, int size) {
        // Wraps the first size bytes without copying, so the header parse reads the native array
        // directly.
        ChannelBuffer cd = ChannelBuffers.wrappedBuffer(data, 0, size);
        PacketHeader hdr = new PacketHeader();
        // Packets whose header fails to parse are dropped without notice.
        if (hdr.parse(cd)) {
            if (callback != null) {
                callback.onRtpPacket(hdr);
            }
        }
    }

    @Override
    public void socketTimeoutCB() {
        Logger.d("socketTimeoutCB() bId=%s", bindingId);
        if (callback != null) {
            callback.onFinished(bindingId, true);
        }
    }
}
