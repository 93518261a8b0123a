package com.pellenor.p2p.netty;

import org.jboss.netty.bootstrap.Bootstrap;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;

/**
 * A {@link Bootstrap} which creates a client-side P2P channel and requests a
 * connection.
 */
public class P2pClientBootstrap extends Bootstrap {

    /**
     * Creates a new instance with no {@link ChannelFactory} set.
     * {@link #setFactory(ChannelFactory)} must be called before any I/O
     * operation is requested.
     */
    public P2pClientBootstrap() {
    }

    /**
     * Creates a new instance with the specified initial {@link ChannelFactory}.
     */
    public P2pClientBootstrap(ChannelFactory channelFactory) {
        super(channelFactory);
    }

    /**
     * Creates a new channel, applies the bootstrap options to it and requests
     * a connection.
     */
    public ChannelFuture connect() {
        final ChannelPipeline owner;
        try {
            // Any failure from the pipeline factory is rethrown as ChannelPipelineException before
            // a channel exists, so nothing needs closing.
            owner = getPipelineFactory().getPipeline();
        } catch (Exception e) {
            throw new ChannelPipelineException(
                    "Failed to initialize a pipeline.", e);
        }

        // Set the options.
        final Channel internal = getFactory().newChannel(owner);
        // If applying an option throws, for example on an unparsable port, the new channel is
        // closed before the exception propagates.
        boolean success = false;
        try {
            // The P2P settings, such as peer and server, reach the native socket only through
            // these options. They must therefore be set before connect.
            internal.getConfig().setOptions(getOptions());
            success = true;
        } finally {
            if (!success) {
                internal.close();
            }
        }

        // Connect using a placeholder address; the peer is set through the options.
        return internal.connect(new InetSocketAddress(0));
    }
}
