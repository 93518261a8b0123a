/*
 * Callbacks through which DirectClient, P2pClient and P2pHandler report connection outcomes,
 * connect results and decoded packets. The tag passed to onConnected and onFinished is the session
 * id.
 */
package app.p2p;

import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;

public interface P2pCallback {
    void onConnected(String tag);

    void onPeerAddress(String peerId, String sessionId, int port, String otherIpAddress, int otherPort);

    void onResult(ConnectResult result);

    void onFinished(String tag, boolean authfailed);

    void onRtpPacket(PacketHeader packet);

    void onHbrPacket(AckMessage packet);
}
