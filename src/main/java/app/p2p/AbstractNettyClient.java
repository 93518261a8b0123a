/*
 * Base for the Netty 3 clients in this package. Subclasses build a bootstrap in configure() and
 * keep the open channel in the shared channel field. stop() runs the subclass's doStop(), which
 * hands its bootstrap to stopAndRelease(). The bootstrap is freed either there, once the channel's
 * close completes, or through releaseBootstrap() when a handler sees the channel go away.
 */
package app.p2p;

import util.log.Logger;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.channel.Channel;

abstract public class AbstractNettyClient {
    private String tag;
    Channel channel;
    boolean useSsl;

    AbstractNettyClient(String _tag) {
        init(_tag, false);
    }

    AbstractNettyClient(String _tag, boolean _useSsl) {
        init(_tag, _useSsl);
    }

    protected void init(String _tag, boolean _useSsl) {
        tag = _tag;
        useSsl = _useSsl;
    }

    protected void configure() {
         // prefer IPv4 over IPv6
         System.setProperty("java.net.preferIPv4Stack", "true");
         System.setProperty("java.net.preferIPv6Addresses","false");
    }

    public Channel getChannel() {
        return channel;
    }

    void stopAndRelease(final Bootstrap bootstrap) {
        Logger.log("stopInThread(): %s - channel %s", this, channel);

        // The field is copied first so the null check and the close future refer to the same
        // channel.
        Channel nettyChannel = channel;
        if (nettyChannel == null)
            return;

        try {
            // release the bootstrap on a separate thread once the channel is closed
            nettyChannel.getCloseFuture().addListener(future -> new Thread(() -> releaseResources(bootstrap)).start());

            channel.close();
            // Clearing the field makes getChannel() return null after a stop, and makes a second
            // stop return at the null check.
            channel = null;
        } catch (Exception e) {
            // ignored
        }
    }

    public void stop() {
        doStop();
    }

    abstract void doStop();

    public abstract void releaseBootstrap();

    void releaseResources(Bootstrap bootstrap) {
        try {
            Logger.log("--- netty releaseExtraRes-1 tag:%s bs:%s", tag, bootstrap);
            if (bootstrap != null) {
                bootstrap.releaseExternalResources();
            }
        } catch (Exception ex) {
            // ignored
        }
    }
}
