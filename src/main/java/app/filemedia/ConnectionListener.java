package app.filemedia;

import app.proto.packet.PacketHeader;

/**
 * The RelayCallback of the media managers, with the names they answer a link's events by: a
 * packet, a link up, a link down, a bridge the relay refused.
 */
public interface ConnectionListener extends RelayCallback {
    boolean onHbrReceived(PacketHeader packet, ConnectionType type);

    void onHbrConnected(String agentId, String bridgeId, ConnectionType type);

    void onHbrDisconnected(String agentId, String bridgeId, boolean error, ConnectionType type);

    void onHbrError(String agentId, String bridgeId, ConnectionType type);
}
