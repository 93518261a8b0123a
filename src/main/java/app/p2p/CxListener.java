package app.p2p;

import app.proto.packet.Packet;

public interface CxListener
{
    void onPacket(Packet pkt);
    // invoked once the connection is ready
    void onDisconnected();
    void onFailure(int errCode); // numeric failure code, 0 when the connection was closed
}
