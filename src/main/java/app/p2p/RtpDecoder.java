/*
 * Frame decoder for the P2P pipelines. It yields an AckMessage when the first byte marks one and
 * it parses, or a PacketHeader once the whole header and payload are buffered. Returning null
 * leaves the bytes for a later call.
 */
package app.p2p;

import android.util.Log;

import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class RtpDecoder extends FrameDecoder {

    /**
     * Built from the last nine characters of this instance's default string, so log lines from
     * different decoders can be told apart.
     */
    private final String tag = "RTPDec" + toString().substring(toString().length() - 9);

    private void logDebug(String msg) {

        Log.d(tag, msg);
    }


    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {

        int readable = buffer.readableBytes();

        if (readable < 7) {
            logDebug("invalid HBRh (" + readable + ")");
            return null;
        }

        byte flags = (byte) (0xFF & buffer.getByte(buffer.readerIndex()));
        if (flags == (byte) 0x78) {     // 0x78 in the first byte marks an ack message
            AckMessage ack = new AckMessage();
            if (ack.parse(buffer)) {
                return ack;
            }
        }
        // Also reached when the ack parse fails, so such a buffer is then tried as an RTP packet.
        if (readable < 20) {
            logDebug("invalid RTPh (" + readable + ")");
            return null;
        }

        // payload length is stored at offset 17 of the 20-byte header
        int plLen =  buffer.getUnsignedShort(buffer.readerIndex() + 17);
        // For example, plLen 100 needs 120 readable bytes; with 119 the decoder waits.
        if (readable < (20 + plLen)) { // not enough data to decode
            return null;
        }

        PacketHeader rtp = new PacketHeader();
        if (rtp.parse(buffer)) {
            return rtp;
        } else {
            return null;
        }

    }
}
