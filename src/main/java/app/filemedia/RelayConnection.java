/*
 * Manages one client link to a relay server, plus four maps between stream ids and media types for
 * the receive and send directions. connect records the stream's mapping, then does one of three
 * things: opens a new DirectClient and queues the registration, sends the registration straight
 * away if the channel is up, or queues it until the channel exists. The P2pCallback methods drive
 * the rest. onConnected sends the queued registrations, onHbrPacket passes registration acks to
 * the RelayCallback, onRtpPacket forwards media packets, and onFinished reports the disconnect and
 * empties every map.
 */
package app.filemedia;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.MediaStream;

import app.p2p.ConnectResult;
import app.p2p.DirectClient;
import app.p2p.P2pCallback;
import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;
import org.jboss.netty.buffer.ChannelBuffer;
import util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayConnection implements P2pCallback {

    /**
     * The maps come in pairs written together. One is keyed by agentUid with the media type as
     * value, and its partner holds the reverse. RelayBridge reads them directly.
     */
    Map<String, String> recvAgentsByBridge = new ConcurrentHashMap<String, String>();
    Map<String, String> recvBridgesByAgent = new ConcurrentHashMap<String, String>();
    Map<String, String> sendAgentsByBridge = new ConcurrentHashMap<String, String>();
    Map<String, String> sendBridgesByAgent = new ConcurrentHashMap<String, String>();
    /**
     * Stays null until the first connect and is set back to null by disconnect. Whether it is null
     * decides if connect opens a new client.
     */
    private DirectClient m_hbrClient = null;
    /**
     * Registrations waiting for the channel, keyed by agentUid. They are sent and removed in
     * onConnected.
     */
    private Map<String, MediaStream> pendingRegisters = new ConcurrentHashMap<String, MediaStream>();
    private RelayCallback callback;

    private String m_relaySvr = null;

    RelayConnection() {

    }

    public void clearPendingRegisters() {
        pendingRegisters.clear();
    }

    void setRelayServer(String relaysvr) {
        this.m_relaySvr = relaysvr;
    }

    String getRelayServer() {
        return this.m_relaySvr;
    }

    /**
     * Runs disconnect when the object is collected. Any failure inside disconnect is swallowed
     * there.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            disconnect();
        } finally {
            super.finalize();
        }

    }

    private void sendRegisterBridge(String bId) {
        try {
            // Both bId and the current username must parse as int. Otherwise NumberFormatException
            // is caught, and no registration is written.
            int agentId = Integer.parseInt(bId);
            int userId = Integer.parseInt(OGApplication.getInstance().getSessionManager().currentUsername);
            ChannelBuffer packet = AckMessage.buildRequest(userId, agentId);
            System.out.println("RegisterBridge ---> MediaRS " + bId);
            writePacket(packet);
        } catch (Exception e) {
            // nothing
        }
    }


    public void connect(String svrHost, int svrPort,
                         final String agentUid, final MediaStream info,
                         final RelayCallback listener, boolean useTls) {
        try {
            // The value from getPort selects the mapping. 0 or 2 maps as receive, 3 maps by stream
            // direction, and any other value maps as send.
            int streamType = info.getPort();
            if (streamType == 0 || streamType == 2)
            {
                recvAgentsByBridge.put(agentUid, info.getMediaType());
                recvBridgesByAgent.put(info.getMediaType(), agentUid);
            } else if (streamType == 3){
                // two-ways
                addMapping(info.getDirection(), agentUid, info.getMediaType());
            } else {
                sendAgentsByBridge.put(agentUid, info.getMediaType());
                sendBridgesByAgent.put(info.getMediaType(), agentUid);

            }

            if (m_hbrClient == null) {
                // Stored in the same "host:port" form that RelayBridge uses as its map key.
                m_relaySvr = svrHost + ":" + svrPort;
                this.callback = listener;
                m_hbrClient = new DirectClient(m_relaySvr, info.isEnabled());

                // Queued before connecting, so the registration goes out from onConnected once the
                // link is up.
                pendingRegisters.put(agentUid, info);

                m_hbrClient.connect(svrHost, svrPort, this, useTls, null);

            } else if (m_hbrClient.getChannel() != null) {
                System.out.println("C4miHBRSRConn::connect() : going to send RegisterBridge:" + agentUid);
                sendRegisterBridge(agentUid);
            } else {
                // The client exists but has no channel yet. The stream waits in the queue for
                // onConnected.
                pendingRegisters.put(agentUid, info);
            }

        } catch (Exception e) {
            // nothing
        }
    }

    public void disconnect() {
        try {
            clearPendingRegisters();
            // On an instance with no client, stop throws and the catch swallows it, so calling
            // disconnect twice only clears the queue again.
            m_hbrClient.stop();
            m_hbrClient = null;
        } catch (Exception e) {
            // nothing
        }
    }

    public void writePacket(ChannelBuffer data) {

        try {
            // A UDP channel needs the remote address on every write. The listener only logs the
            // write's outcome.
            if (m_hbrClient.isUdp()) {
                m_hbrClient.getChannel().write(data, m_hbrClient.getRemoteAddress()).addListener(future ->
                        System.out.println("udp write complete isCanceled=" + future.isCancelled() + " isDone="
                                + future.isDone() + " isSuccess=" + future.isSuccess()));

            } else {
                m_hbrClient.getChannel().write(data);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(String remoteAddress) {
        // Sends every queued registration, removing each one as it is sent.
        for (String key : pendingRegisters.keySet()) {
            System.out.println("C4miHBRSRConn::connected() going to sendRegisterBridge:" + key + " m_relaySvr=" + m_relaySvr);
            sendRegisterBridge(key);
            // Removing keys while iterating keySet is allowed on a ConcurrentHashMap.
            pendingRegisters.remove(key);
        }
    }

    @Override
    public void onFinished(String remoteAddress, boolean disconnected) {
        Logger.log("C4miHBRSRConn::disconnected() dueToErr=%s", disconnected);
        try {
            // Only a true disconnected flag triggers callbacks. Each receive mapping is reported
            // as disconnected, each queued stream as connecting, and then the server address
            // itself as connecting with a null first argument.
            if (disconnected) {
                for (String key : recvBridgesByAgent.keySet()) {
                    callback.onDisconnected(key, recvBridgesByAgent.get(key), true, RelayCallback.ConnectionType.TYPE_SR);
                }
                for (MediaStream info : pendingRegisters.values()) {
                    callback.onConnecting(info.getMediaType(), info.getId(), RelayCallback.ConnectionType.TYPE_SR);
                }
                callback.onConnecting(null, remoteAddress, RelayCallback.ConnectionType.TYPE_SR);
            }

            // The maps are emptied either way, so the next connect starts from no mappings.
            // m_hbrClient is not reset here.
            clearPendingRegisters();
            recvBridgesByAgent.clear();
            recvAgentsByBridge.clear();
            sendBridgesByAgent.clear();
            sendAgentsByBridge.clear();
        } catch (Exception e) {
            // nothing
        }
    }

    @Override
    public void onHbrPacket(AckMessage pkt) {
        try {
            // The session id in decimal form is looked up as a key of the receive map
            // recvAgentsByBridge first, then of the send map sendAgentsByBridge.
            String bId = Long.toString(pkt.getSessionId());
            String agentId = recvAgentsByBridge.get(bId);
            System.out.println("HBRSRConn::registerReceived bId=" + bId);
            if (agentId == null) {
                agentId = sendAgentsByBridge.get(bId);
            }
            // A failed ack reports onConnecting and a successful one onConnected. An id found in
            // neither map is only logged.
            if (!pkt.isSuccess()) {
                if (agentId != null) {
                    callback.onConnecting(agentId, bId, RelayCallback.ConnectionType.TYPE_SR);
                }
                System.out.println("REGISTER_ACK Fail bid=" + bId + " agentuid=" + agentId);
            } else {
                if (agentId != null) {
                    callback.onConnected(agentId, bId, RelayCallback.ConnectionType.TYPE_SR);
                }
                System.out.println("REGISTER_ACK success bid=" + bId + " agentuid=" + agentId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRtpPacket(PacketHeader packet) {
        // The packet is marked ready before it is handed to the callback.
        packet.setReady(true);
        callback.onPacketReceived(packet, RelayCallback.ConnectionType.TYPE_SR);

    }

    @Override
    public void onResult(ConnectResult r) {
        callback.onMessage(r);
    }


    /**
     * two-ways: maps the stream by its direction
     */
    private void addMapping(MediaStream.StreamDirection direction,String id, String mediaType) {
        // A null direction makes the switch throw. When called from connect, that is caught there.
        // Directions other than these two add no mapping.
        switch(direction) {
            case RECVONLY:
                recvAgentsByBridge.put(id, mediaType);
                recvBridgesByAgent.put(mediaType, id);
                break;
            case SENDONLY:
                sendAgentsByBridge.put(id, mediaType);
                sendBridgesByAgent.put(mediaType, id);
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onPeerAddress(String peerId, String localAddress, int localPort,
            String externalAddress, int externalPort) {

    }

}
