package app.protocol.transport;

import io.buffer.CandidateData;
import io.buffer.CandidateDataFactory;

import app.proto.packet.Packet;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class PacketSender {

    public static ChannelFuture sendMessage(Channel channel, Packet packet) {
        CandidateData buf = CandidateDataFactory.allocate();
        buf.writeBytes(packet.toBytes());
        // The write is asynchronous; use the returned future to learn when it completes.
        return channel.write(buf);
    }
}
