/*
 * Callback contract for receiving timestamps, packets and completed frames.
 */
package app.decoder;

import app.proto.packet.PacketHeader;

public interface PacketListener {
    void onTimestamp(long time);
    void onPacket(PacketHeader packet);
    void onFrame(PacketHeader packet);
}
