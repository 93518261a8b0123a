/*
 * Copies a byte range unchanged into a fresh array and wraps it as a packet of type 116.
 */
package app.decoder;

import app.proto.packet.PacketHeader;

public class RawEncoder extends PayloadEncoder {

    public RawEncoder(String profile) {
        super(profile);
    }

    @Override
    public PacketHeader encode(byte[] buffer, int offset, int length) {
        PacketHeader packet = null;


        try {
            byte[] encBuff = new byte[length];
            // A null buffer or an out-of-range offset or length throws, and the method returns
            // null.
            System.arraycopy(buffer, offset, encBuff, 0, length);

            packet = encodePacket(encBuff, encBuff.length, getCodecType());
        }
        catch(Exception e) {
        }

        return packet;

    }

    @Override
    public int getCodecType() {
        return 116;
    }
}
