/*
 * Netty channel over a NativeP2P socket. State queries require the channel to be open and then
 * defer to the socket, addresses are read from the socket and cached, and subclasses supply the
 * streams. The config it builds wraps the same socket, so options set on the channel reach the
 * socket that later connects.
 */
package com.pellenor.p2p.netty;

import com.pellenor.p2p.NativeP2P;
import com.pellenor.p2p.P2PStatistic;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.channel.AbstractChannel;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelSink;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.SocketChannelConfig;

/**
 * A {@link SocketChannel} backed by a {@link NativeP2P} socket.
 */
public abstract class P2pSocketChannel extends AbstractChannel implements SocketChannel {

	final Object interestOpsLock = new Object();

	final NativeP2P p2pSocket;

	volatile Thread workerThread;

	private volatile InetSocketAddress localAddress;

	private volatile InetSocketAddress remoteAddress;

	private final SocketChannelConfig config;

	/**
	 * Creates a channel on top of the given P2P socket.
	 */
	P2pSocketChannel(
			Channel parent,
			ChannelFactory factory,
			ChannelPipeline pipeline,
			ChannelSink sink,
			NativeP2P channel) {

		super(parent, factory, pipeline, sink);
		this.p2pSocket = channel;
		config = new DefaultP2pSocketChannelConfig(channel);
	}

	public P2PStatistic getP2PStatistic() {
		return p2pSocket.getP2PStatistic();
	}

	@Override
	public boolean isBound() {
		// A closed channel reports false even if the native socket still claims to be bound.
		return isOpen() && p2pSocket.isBound();
	}

	@Override
	public boolean isConnected() {
		return isOpen() && p2pSocket.isConnected();
	}

	/**
	 * Overridden without change so that other classes in this package can call these protected
	 * methods.
	 */
	@Override
	protected boolean setClosed() {
		return super.setClosed();
	}

	@Override
	protected void setInternalInterestOps(int interestOps) {
		super.setInternalInterestOps(interestOps);
	}

	@Override
	public ChannelFuture write(Object message, SocketAddress remoteAddress) {
		// Writes go only to the connected peer: a null address or one equal to the remote address
		// is sent, and any other address gets an unsupported-operation future.
		if (remoteAddress == null || remoteAddress.equals(getRemoteAddress())) {
			return super.write(message, null);
		} else {
			return getUnsupportedOperationFuture();
		}
	}

	@Override
	public SocketChannelConfig getConfig() {
		return config;
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		InetSocketAddress localAddress = this.localAddress;
		// Read once and then cached. If the lookup throws, null is returned and the cache stays
		// empty, so the next call tries again.
		if (localAddress == null) {
			try {
				this.localAddress = localAddress = p2pSocket.getLocalSocketAddress();
			} catch (Throwable t) {
				localAddress = null;
			}
		}
		return localAddress;
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		InetSocketAddress remoteAddress = this.remoteAddress;
		// Same caching as the local address: null or a failed lookup leaves the field empty for a
		// later retry.
		if (remoteAddress == null) {
			try {
				this.remoteAddress = remoteAddress = p2pSocket.getRemoteSocketAddress();
			} catch (Throwable t) {
				remoteAddress = null;
			}
		}
		return remoteAddress;
	}

	abstract OutputStream getOutputStream();

	abstract InputStream getInputStream();

}
