package app.p2p;

import app.proto.packet.Packet;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import app.p2p.FrameDecoder;

public class PacketDecoder extends FrameDecoder {
    @Override
    protected Object a(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer)
    {
        // wait until at least 20 bytes are readable
        if(buffer.k() < 20) {
            return null;
        }

        Packet packet = new Packet();

        if(packet.decode(buffer) == -1) {
            return null;
        }

        packet.verify();
        return packet;
    }
}
