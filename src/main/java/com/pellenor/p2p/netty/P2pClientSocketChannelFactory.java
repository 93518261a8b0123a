package com.pellenor.p2p.netty;

import org.jboss.netty.util.internal.ExecutorUtil;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.SocketChannel;

/**
 * A {@link ClientSocketChannelFactory} which creates client-side P2P
 * {@link SocketChannel}s whose I/O runs on threads of the given worker
 * {@link Executor}.
 * <p>
 * {@link P2pClientSocketChannelFactory#releaseExternalResources()}
 * terminates the {@code workerExecutor} which was specified when this
 * factory was created.
 */
public class P2pClientSocketChannelFactory implements ClientSocketChannelFactory {

    private final Executor workerExecutor;

    final P2pClientSocketPipelineSink sink;

    /**
     * Creates a new instance.
     *
     * @param workerExecutor the {@link Executor} which will execute the worker
     *                       threads.
     */
    public P2pClientSocketChannelFactory(
            final Executor workerExecutor) {

        if (workerExecutor == null) {
            throw new NullPointerException("workerExecutor");
        }

        this.workerExecutor = workerExecutor;

        // One sink serves every channel from this factory. Each connected channel runs its own
        // worker on workerExecutor.
        sink = new P2pClientSocketPipelineSink(workerExecutor);
    }

    /**
     * This stops the executor passed to the constructor, so every channel created by this factory
     * loses its worker threads.
     */
    public void releaseExternalResources() {
        ExecutorUtil.terminate(workerExecutor);
    }

    public SocketChannel newChannel(ChannelPipeline pipeline) {
        return new P2pClientSocketChannel(this, pipeline, sink);
    }

    public void shutdown() {
        // Nothing to do.
    }
}
