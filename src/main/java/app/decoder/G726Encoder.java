/*
 * Encodes raw audio buffers through the native G726Wrapper and wraps each result in a packet
 * header via encodePacket. One scratch buffer grows to the largest input seen and is reused across
 * calls. Each packet receives its own trimmed copy of the encoded bytes.
 */
package app.decoder;

import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.natives.avcodec.G726Wrapper;

@Deprecated
public class G726Encoder extends PayloadEncoder {

    private byte[] encodeBuffer;
    private G726Wrapper codec;

    // looks up the codec name once when the class loads
    static {
        CodecTypes.codecNameFromId(117);
    }

    public G726Encoder(String profile, int rate, int codecType) {
        super(profile);
        initCodec(rate, codecType);
    }

    private void initCodec(int rate, int codecType) {
        codec = new G726Wrapper(rate);
    }

    @Override
    public PacketHeader encode(byte[] buffer, int offset, int length) {
        PacketHeader packet = null;
        try {
            if (ValueChecks.isNonEmptyValue(buffer) && ValueChecks.isNonEmptyValue(codec)) {

                byte[] inBuff = buffer;

                int inSize = length;
                // Grows only when a longer input arrives, for example from 320 to 640 bytes, and
                // is otherwise reused.
                if (encodeBuffer == null || encodeBuffer.length < inSize) {
                    encodeBuffer = null;
                    encodeBuffer = new byte[inSize];
                }
                int len = codec.encode(inBuff, offset, inSize, encodeBuffer);

                if (len > 0) {
                    // Copying out the first len bytes keeps the packet independent of the scratch
                    // buffer, which the next call overwrites.
                    byte[] encBuff = new byte[len];
                    System.arraycopy(encodeBuffer, 0, encBuff, 0, len);

                    packet = encodePacket(encBuff, encBuff.length, getCodecType());
                }
            }
        }
        catch(Throwable e) {
        }
        // Null when the buffer or codec is empty, when the codec produces no bytes, or when any
        // step throws.
        return packet;
    }

    @Override
    protected void finalize() {
        codec = null;
        encodeBuffer = null;
    }

    @Override
    public int getCodecType() {
        return 117;
    }

}
