/*
 * Frame decoder for CxClient that turns buffered bytes into Packets. Returning null makes Netty
 * wait for more data and call again.
 */
package app.p2p;

import app.proto.packet.Packet;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class PacketDecoder extends FrameDecoder {
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer)
    {
        // wait until at least 20 bytes are readable
        if(buffer.readableBytes() < 20) {
            return null;
        }

        Packet packet = new Packet();

        if(packet.decode(buffer) == -1) {
            // A decode result of -1 also yields null, so the decoder is called again when more
            // bytes arrive.
            return null;
        }

        packet.verify();
        return packet;
    }
}
