package com.pellenor.p2p.netty;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.NotYetConnectedException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;

/**
 * The worker of one P2P socket channel: on its thread it reads the native socket's stream while
 * the channel wants reads and fires each chunk up the pipeline, until the stream ends or fails.
 * The static members are what the pipeline sink does for a channel: write, close and change the
 * interest ops.
 */
class P2pWorker implements Runnable {

    private final P2pSocketChannel channel;

    P2pWorker(P2pSocketChannel channel) {
        this.channel = channel;
    }

    public void run() {
        channel.workerThread = Thread.currentThread();
        InputStream in = channel.getInputStream();
        byte[] buf = new byte[16 * 1024];
        while (channel.isOpen()) {
            synchronized (channel.interestOpsLock) {
                while (channel.isOpen() && !channel.isReadable()) {
                    try {
                        channel.interestOpsLock.wait();
                    } catch (InterruptedException e) {
                        // woken to look at the interest ops again
                    }
                }
            }
            int n;
            try {
                n = in.read(buf);
            } catch (Throwable t) {
                if (channel.isOpen()) {
                    Channels.fireExceptionCaught(channel, t);
                }
                break;
            }
            if (n < 0) {
                break;
            }
            if (n > 0) {
                Channels.fireMessageReceived(channel,
                        channel.getConfig().getBufferFactory().getBuffer(buf, 0, n));
            }
        }
        channel.workerThread = null;
        close(channel, Channels.succeededFuture(channel));
    }

    static void write(P2pSocketChannel channel, ChannelFuture future, Object message) {
        OutputStream out = channel.getOutputStream();
        if (out == null) {
            Exception e = new NotYetConnectedException();
            future.setFailure(e);
            Channels.fireExceptionCaught(channel, e);
            return;
        }
        try {
            ChannelBuffer a = (ChannelBuffer) message;
            int length = a.readableBytes();
            synchronized (out) {
                a.getBytes(a.readerIndex(), out, length);
            }
            future.setSuccess();
            Channels.fireWriteComplete(channel, length);
        } catch (Throwable t) {
            future.setFailure(t);
            Channels.fireExceptionCaught(channel, t);
        }
    }

    static void setInterestOps(P2pSocketChannel channel, ChannelFuture future, int interestOps) {
        // Writes never block the caller here, so only the read bit can change.
        interestOps = (interestOps & ~Channel.OP_WRITE) | (channel.getInterestOps() & Channel.OP_WRITE);
        try {
            boolean changed = channel.getInterestOps() != interestOps;
            if (changed) {
                synchronized (channel.interestOpsLock) {
                    channel.setInternalInterestOps(interestOps);
                    channel.interestOpsLock.notifyAll();
                }
            }
            future.setSuccess();
            if (changed) {
                Channels.fireChannelInterestChanged(channel);
            }
        } catch (Throwable t) {
            future.setFailure(t);
            Channels.fireExceptionCaught(channel, t);
        }
    }

    static void close(P2pSocketChannel channel, ChannelFuture future) {
        boolean connected = channel.isConnected();
        boolean bound = channel.isBound();
        try {
            channel.p2pSocket.close();
            if (channel.setClosed()) {
                future.setSuccess();
                if (connected) {
                    Channels.fireChannelDisconnected(channel);
                }
                if (bound) {
                    Channels.fireChannelUnbound(channel);
                }
                Channels.fireChannelClosed(channel);
            } else {
                future.setSuccess();
            }
        } catch (Throwable t) {
            future.setFailure(t);
            Channels.fireExceptionCaught(channel, t);
        }
        synchronized (channel.interestOpsLock) {
            channel.interestOpsLock.notifyAll();
        }
    }
}
