/*
 * Last handler in the DirectClient and P2pClient pipelines. It sends decoded ack messages to
 * onHbrPacket and RTP headers to onRtpPacket. It turns channel errors and disconnects into
 * onFinished with the tag given at construction. An error first stops the owning client; a
 * disconnect only releases its bootstrap.
 */
package app.p2p;

import util.log.Logger;
import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class P2pHandler extends SimpleChannelUpstreamHandler {
    private P2pCallback listener;
    private AbstractNettyClient owner;
    private String tag;

    P2pHandler(P2pCallback listener, String rcpt, AbstractNettyClient owner) {
        this.listener = listener;
        this.owner = owner;
        this.tag = rcpt;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        owner.stop();
        // true marks an error, whereas the disconnect path below passes false.
        listener.onFinished(tag, true);
    }


    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelConnected(ctx, e);
        Logger.log("channelConnected() %s", e.toString());
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelDisconnected(ctx, e);
        Logger.log("channelDisconnected() %s", e.toString());
        owner.releaseBootstrap();
        listener.onFinished(tag, false);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        super.messageReceived(ctx, e);

        Object message = e.getMessage();
        if (message instanceof AckMessage) {
            listener.onHbrPacket((AckMessage) e.getMessage());
        } else if (message instanceof PacketHeader) {
            listener.onRtpPacket((PacketHeader) e.getMessage());
        }
    }
}
