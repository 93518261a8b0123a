/*
 * Client-side P2P channel that owns a new NativeP2P socket and has no parent. It fires its open
 * event as soon as it is built, and its streams stay null until the pipeline sink connects the
 * socket and assigns them.
 */
package com.pellenor.p2p.netty;

import com.pellenor.p2p.NativeP2P;

import java.io.InputStream;
import java.io.OutputStream;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelSink;
import org.jboss.netty.channel.Channels;

class P2pClientSocketChannel extends P2pSocketChannel {

    volatile InputStream in;
    volatile OutputStream out;

    P2pClientSocketChannel(
            ChannelFactory factory,
            ChannelPipeline pipeline,
            ChannelSink sink) {
        super(null, factory, pipeline, sink, new NativeP2P());
        Channels.fireChannelOpen(this);
    }

    @Override
    InputStream getInputStream() {
        return in;
    }

    @Override
    OutputStream getOutputStream() {
        return out;
    }
}
