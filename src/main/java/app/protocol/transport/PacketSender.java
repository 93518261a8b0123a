/*
 * Serialises a packet into a dynamic buffer and writes it to a Netty channel, returning the future
 * that reports when the asynchronous write completes.
 */
package app.protocol.transport;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import app.proto.packet.Packet;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class PacketSender {

    public static ChannelFuture sendMessage(Channel channel, Packet packet) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        buf.writeBytes(packet.toBytes());
        return channel.write(buf);
    }
}
