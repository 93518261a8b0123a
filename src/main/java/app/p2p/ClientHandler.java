/*
 * Upstream handler at the end of the CxClient pipeline. It forwards each decoded Packet to the
 * CxListener and asks the CxClient to report readiness when the channel connects. It turns
 * exceptions and closes into onFailure codes. detach() clears both references, after which every
 * callback does nothing beyond logging; CxClient calls it when it gives up on a connection, so
 * that late events from this pipeline no longer reach the listener.
 */
package app.p2p;

import util.log.Logger;
import app.proto.packet.Packet;

import java.net.SocketException;

import javax.net.ssl.SSLException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ClientHandler extends SimpleChannelUpstreamHandler
{
    private CxListener listener;
    private CxClient client;

    ClientHandler(CxListener listener, CxClient client)
    {
        this.listener = listener;
        this.client = client;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        try{
            if (client == null)
                return;
            if (e != null && listener != null) {
                Logger.log("CxHandler::exceptionCaught() str:" + e.toString() + ":: e.getClass=" + e.getCause().getClass().getName() + " this:" + this + " m_client:" + client);
                // The class is matched exactly, so subclasses keep 100. For example, a
                // ConnectException, which is a SocketException subclass, gives 100, as does the
                // ReadTimeoutException raised after 300 s without reads by CxClient's pipeline.
                int errCode = 100;
                Class c = e.getCause().getClass();
                if (c == SSLException.class) {
                    errCode = 113;
                } else if (c == SocketException.class) {
                    errCode = 107;
                }
                listener.onFailure(errCode);
            }
            // Stopping the client closes its channel and bootstrap; detach then clears the
            // references for any later events.
            if (client != null)
                client.stop();
            detach();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent stateEvent) throws Exception {
        super.channelClosed(ctx, stateEvent);
        Logger.log("CxHandler::channelClosed() str:" + stateEvent.toString() + " this:" + this + " m_client:" + client);

        // Both references are copied before detach(), so this close releases the bootstrap and
        // reports code 0. Any further event then finds both fields null.
        final CxListener li = listener;
        final CxClient cl = client;
        detach();

        if (cl != null) {
            cl.releaseBootstrap();
        }

        if (li != null)
            li.onFailure(0);
    }


    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent stateEvent) throws Exception {
        super.channelConnected(ctx, stateEvent);
        Logger.log("channelConnected() " + stateEvent.toString() + " this:" + this + " m_client:" + client);

        if (client != null)
            client.notifyIfReady();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent msgEvent) throws Exception {
        super.messageReceived(ctx, msgEvent);
        // The cast relies on PacketDecoder running ahead of this handler, and that decoder only
        // emits Packet objects.
        if (listener != null)
            listener.onPacket((Packet)msgEvent.getMessage());
    }

    public void detach() {
        listener = null;
        client = null;
    }
}
