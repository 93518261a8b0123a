/*
 * Exposes Netty channel options as setters on a NativeP2P socket. setOption first lets
 * DefaultChannelConfig handle generic keys, then maps the P2P-specific keys (server name, ids,
 * protocol, session, ports, traversal method) to setters that forward straight to the socket. The
 * standard socket getters return fixed zero or false values and the matching setters do nothing.
 */
package com.pellenor.p2p.netty;

import com.pellenor.p2p.NativeP2P;

import org.jboss.netty.channel.DefaultChannelConfig;
import org.jboss.netty.channel.socket.SocketChannelConfig;

/**
 * A {@link SocketChannelConfig} implementation backed by a {@link NativeP2P}
 * socket.
 */
public class DefaultP2pSocketChannelConfig extends DefaultChannelConfig
		implements SocketChannelConfig {

	/**
	 * Every forwarding setter writes to this socket; P2pSocketChannel passes its own socket, so
	 * options set here affect the connection that channel opens.
	 */
	private final NativeP2P p2pSocket;

	/**
	 * Creates a new instance.
	 */
	public DefaultP2pSocketChannelConfig(NativeP2P p2pSocket) {
		// Rejecting null here lets every forwarding setter call the socket without its own check.
		if (p2pSocket == null) {
			throw new NullPointerException("nativeP2p");
		}
		this.p2pSocket = p2pSocket;
	}

	public void setExtPort(short p) {
		p2pSocket.setExtPort(p);
	}

	public void setIntPort(short p) {
		p2pSocket.setIntPort(p);
	}

	public void setMyId(String id) {
		p2pSocket.setMyId(id);
	}

	public boolean setOption(String key, Object value) {
		// Keys the superclass accepts never reach the P2P chain below.
		if (super.setOption(key, value)) {
			return true;
		}

		if (key.equals("serverName")) {
			setServerName((String) value);
		} else if (key.equals("myId")) {
			setMyId((String) value);
		} else if (key.equals("peerId")) {
			setPeerId((String) value);
		} else if (key.equals("proto")) {
			setProto((String) value);
		} else if (key.equals("sessionId")) {
			// Numeric options go through String.valueOf, so both the number 7 and the string "7"
			// become 7; a non-numeric string throws NumberFormatException.
			setSessionId(Integer.parseInt(String.valueOf(value)));
		} else if (key.equals("iPort")) {
			// Port keys parse as short, so a value above 32767, such as "40000", throws
			// NumberFormatException instead of wrapping.
			setIntPort(Short.parseShort(String.valueOf(value)));
		} else if (key.equals("ePort")) {
			setExtPort(Short.parseShort(String.valueOf(value)));
		} else if (key.equals("traversalMethod")) {
			setTraversalMethod(Integer.parseInt(String.valueOf(value)));
		} else if (key.equals("port")) {
			setPort(Short.parseShort(String.valueOf(value)));
		} else {
			// An unknown key returns false, so the caller can tell that it was not applied.
			return false;
		}

		return true;
	}

	public void setPeerId(String p2p) {
		p2pSocket.setPeerId(p2p);
	}

	public void setPort(short p) {
		p2pSocket.setPort(p);
	}

	public void setProto(String p2p) {
		p2pSocket.setProto(p2p);
	}

	public void setServerName(String p2p) {
		p2pSocket.setServerName(p2p);
	}

	public void setSessionId(int p2p) {
		p2pSocket.setSessionId(p2p);
	}

	public void setTraversalMethod(int state) {
		p2pSocket.setTraversalMethod(state);
	}

	public int getReceiveBufferSize() {
		return 0;
	}

	public int getSendBufferSize() {
		return 0;
	}

	public int getSoLinger() {
		return 0;
	}

	public int getTrafficClass() {
		return 0;
	}

	public boolean isKeepAlive() {
		return false;
	}

	public boolean isReuseAddress() {
		return false;
	}

	public boolean isTcpNoDelay() {
		return false;
	}

	public void setKeepAlive(boolean keepAlive) {
	}

	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
	}

	public void setReuseAddress(boolean reuseAddress) {
	}

	public void setSendBufferSize(int sendBufferSize) {
	}

	public void setSoLinger(int soLinger) {
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
	}

	public void setTrafficClass(int trafficClass) {
	}

}
