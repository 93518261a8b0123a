/*
 * Base for encoders that turn a byte range into a PacketHeader. Subclasses encode the payload and
 * call encodePacket, which fills the header and numbers the packets in order.
 */
package app.decoder;

import app.proto.packet.PacketHeader;

public abstract class PayloadEncoder {

    protected int sequence = 0;
    private int payloadType;

    PayloadEncoder(String typeVal) {
        try {
            // A non-numeric profile leaves the session id at 0.
            payloadType = Integer.parseInt(typeVal);

        }
        catch(Exception e) {

        }
    }
    
    public abstract int getCodecType();

    public abstract PacketHeader encode(byte[] buffer, int offset, int length);

    PacketHeader encodePacket(byte[] buffer, int length, int codecType) {
        try {
            final PacketHeader packet = new PacketHeader();
            packet.setReserved(2);
            packet.setPadding(0);
            packet.setDirection(1);
            packet.setHasExt(1);
            packet.setPacketType(codecType);
            // Post-increment, so the first packet gets 0 and the next gets 1, counted per encoder
            // instance.
            packet.setSeq(sequence++);
            packet.setTimeStamp(System.currentTimeMillis());
            packet.setSessionId(payloadType);
            packet.setExtra(4);
            packet.setLength(length);
            packet.setPayload(buffer);

            return packet;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
