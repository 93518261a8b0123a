package app.filemedia;

import app.p2p.ConnectResult;
import app.proto.packet.PacketHeader;

/**
 * Events passed from a connection back to its owner. ConnectionType tells which kind of connection
 * raised them.
 */
public interface RelayCallback {
    enum ConnectionType {
        TYPE_SR,
        TYPE_P2P,
        TYPE_STUN;
    }

    boolean onPacketReceived(PacketHeader p, ConnectionType callFrom);

    void onConnected(String agentId, String bridgeId, ConnectionType callFrom);

    void onConnecting(String agentId, String bridgeId, ConnectionType callFrom);

    void onDisconnected(String agentId, String bridgeId, boolean error, ConnectionType callFrom);

    void onMessage(ConnectResult rs);

    void onConnectRequest(String agentId, String ip, String token, int port,
                          String sessionId, int bridgeId, ConnectionType type);


}
