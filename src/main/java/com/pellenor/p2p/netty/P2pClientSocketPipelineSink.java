/*
 * Turns downstream events on a client P2P channel into socket actions. Close, disconnect,
 * interest-ops and write requests go to P2pWorker. A connect request opens the native socket on
 * the thread that sank the event, stores its streams on the channel, fires the bound and connected
 * events and then starts a P2pWorker on the worker executor.
 */
package com.pellenor.p2p.netty;

import org.jboss.netty.util.ThreadRenamingRunnable;
import org.jboss.netty.util.internal.DeadLockProofWorker;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

import org.jboss.netty.channel.AbstractChannelSink;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelState;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

class P2pClientSocketPipelineSink extends AbstractChannelSink {

    private final Executor workerExecutor;

    P2pClientSocketPipelineSink(
            Executor workerExecutor) {
        this.workerExecutor = workerExecutor;
    }

    private void connect(
            P2pClientSocketChannel channel, ChannelFuture future,
            SocketAddress remoteAddress) {
        // Read before connecting, so the bound event fires only if the channel was not already
        // bound.
        boolean bound = channel.isBound();
        // If the future ends in failure, this listener closes the channel.
        future.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        boolean bossStarted = false;
        try {
            channel.p2pSocket.connect();

            bossStarted = true;
            // The streams are stored before success is signalled, so code that reacts to the
            // future or to the connected event finds them set.
            channel.in = channel.p2pSocket.getInputStream();
            channel.out = channel.p2pSocket.getOutputStream();
            future.setSuccess();
            if (!bound) {
                Channels.fireChannelBound(channel, channel.getLocalAddress());
            }
            Channels.fireChannelConnected(channel, channel.getRemoteAddress());
            // The worker starts only after the connected event has fired, so any event it fires
            // comes after that one.
            DeadLockProofWorker.start(workerExecutor,
                    new ThreadRenamingRunnable(
                            new P2pWorker(channel),
                            "P2P I/O client worker (" + channel + ')'));

        } catch (Throwable t) {
            // Failure is reported first to the future and then to the pipeline; the finally block
            // still runs if either of those throws.
            try {
                future.setFailure(t);
                Channels.fireExceptionCaught(channel, t);
            } finally {
                // Close a socket that connected but failed afterwards.
                if (bossStarted) {
                    P2pWorker.close(channel, future);
                }
            }
        }
    }

    public void eventSunk(
            ChannelPipeline pipeline, ChannelEvent e) {
        P2pClientSocketChannel channel =
                (P2pClientSocketChannel) e.getChannel();
        ChannelFuture future = e.getFuture();
        if (e instanceof ChannelStateEvent) {
            ChannelStateEvent stateEvent = (ChannelStateEvent) e;
            ChannelState state = stateEvent.getState();
            Object value = stateEvent.getValue();
            switch (state) {
                case OPEN:
                    if (Boolean.FALSE.equals(value)) {
                        P2pWorker.close(channel, future);
                    }
                    break;
                case CONNECTED:
                    // A non-null value is the requested address; null is a disconnect request,
                    // which is handled as a full close.
                    if (value != null) {
                        connect(channel, future, (SocketAddress) value);
                    } else {
                        P2pWorker.close(channel, future);
                    }
                    break;
                // Other states, such as BOUND, fall through without any action.
                case INTEREST_OPS:
                    P2pWorker.setInterestOps(
                            channel, future, ((Integer) value).intValue());
                    break;
            }
        } else if (e instanceof MessageEvent) {
            P2pWorker.write(channel, future, ((MessageEvent) e).getMessage());
        }
    }

}
