/*
 * Encodes raw audio with the native iLBCWrapper and wraps the bytes in a packet via encodePacket.
 * It reuses one grow-only scratch buffer sized to the largest input so far. finalize destroys the
 * native codec.
 */
package app.decoder;

import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.natives.avcodec.iLBCWrapper;

@Deprecated
public class IlbcEncoder extends PayloadEncoder {

    private byte[] encodeBuffer;
    private iLBCWrapper codec = new iLBCWrapper(960);

    // looks up the codec name once when the class loads
    static {
        CodecTypes.codecNameFromId(102);
    }

    public IlbcEncoder(String profile) {
        super(profile);
    }

    @Override
    public PacketHeader encode(byte[] buffer, int offset, int length) {
        PacketHeader packet = null;

        try {
            if (ValueChecks.isNonEmptyValue(buffer) && ValueChecks.isNonEmptyValue(codec)) {
                int inSize = length;
                if (encodeBuffer == null || encodeBuffer.length < inSize) {
                    encodeBuffer = null;
                    encodeBuffer = new byte[inSize];
                }

                // Writes into the scratch buffer from index 0, and only the first len bytes are
                // encoded output.
                int len = codec.encode(buffer, offset, inSize, encodeBuffer, 0);

                if (len > 0) {
                    // The trimmed copy keeps the packet's payload separate from the scratch buffer
                    // reused by later calls.
                    byte[] encBuff = new byte[len];
                    System.arraycopy(encodeBuffer, 0, encBuff, 0, len); 
                    packet = encodePacket(encBuff, encBuff.length, getCodecType());
                }
            }
        }
        catch(Throwable e) {
        }
        // Null for an empty buffer or codec, for zero-length output, or for any thrown error.
        return packet;
    }

    @Override
    protected void finalize() {
        if (codec != null) {
            codec.destroyCodec();
        }

        codec = null;
        encodeBuffer = null;
    }

    @Override
    public int getCodecType() {
        return 102;
    }

}
