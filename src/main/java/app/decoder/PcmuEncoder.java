/*
 * Converts a byte range to shorts with FileUtils, compresses each short to one mu-law byte via
 * MuLawCodec, and wraps the result with encodePacket.
 */
package app.decoder;

import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.utils.FileUtils;
import java.util.Arrays;

public class PcmuEncoder extends PayloadEncoder {

    // looks up the codec name once when the class loads
    static {
        CodecTypes.codecNameFromId(0);
    }

    public PcmuEncoder(String profile) {
        super(profile);
    }

    @Override
    public PacketHeader encode(byte[] buffer, int offset, int length) {
        PacketHeader packet = null;

        // Null or empty input yields no packet, and the method returns null.
        if (buffer != null && buffer.length > 0) {
            short[] shortBuf = FileUtils.bytesToShorts(Arrays.copyOfRange(buffer, offset, offset + length));
            // The output length equals the number of shorts, since compress maps each sample to
            // one byte.
            byte[] encBuff = MuLawCodec.compress(shortBuf);

            packet = encodePacket(encBuff, encBuff.length, getCodecType());
        }

        return packet;
    }

    @Override
    public int getCodecType() {
        return 0;
    }

}
