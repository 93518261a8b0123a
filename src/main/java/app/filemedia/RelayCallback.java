package app.filemedia;

import app.p2p.ConnectResult;
import app.proto.packet.PacketHeader;

/**
 * Events passed from a connection back to its owner. RelayType tells which kind of connection
 * raised them.
 */
public interface RelayCallback {
    enum RelayType {
        TYPE_SR,
        TYPE_P2P,
        TYPE_STUN;
    }

    boolean onPacketReceived(PacketHeader p, RelayType callFrom);

    void onConnected(String agentId, String bridgeId, RelayType callFrom);

    void onConnecting(String agentId, String bridgeId, RelayType callFrom);

    void onDisconnected(String agentId, String bridgeId, boolean error, RelayType callFrom);

    void onMessage(ConnectResult rs);

    void onConnectRequest(String agentId, String ip, String token, int port,
                          String sessionId, int bridgeId, RelayType type);


}
