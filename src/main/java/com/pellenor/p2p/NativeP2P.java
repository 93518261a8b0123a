/*
 * Wraps a native peer-to-peer connection library behind a socket-like API. Settings arrive from a
 * P2PRequest or the setters. connect() passes them to native init, runs process with the traversal
 * method and timeout, then fetches a socket descriptor and switches it to blocking mode. A
 * non-zero handle together with sd != -1 is the shared "connected" state; the stream classes and
 * isConnected and its siblings test this pair. Data moves through the inner streams, or through
 * readData/writeData, as native recvData/sendData calls on sd. close() releases the handle and
 * resets that state, after which connect can run again.
 */
package com.pellenor.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class NativeP2P {
	final public int P2P_LIB_1_0 = 0;
	final public int P2P_LIB_1_1 = 1;
	static {
	    // Every native method below needs this library. If it cannot be loaded, the native calls
	    // throw UnsatisfiedLinkError, which connect's callers catch as a failed connection.
	    try {
	        System.loadLibrary("native-p2p-client");
	    } catch (Throwable t) {
	        t.printStackTrace();
	    }
	}
	private String version;
	private int serverConnectTimeout = 2000000;
	private int serverConnectCount = 2;
	private int upnpConnectTimeout = 2000000;
	private int stuntConnectTimeout = 500000;
	private String serverName = "";
	private String myId = "";
	private String peerId = "";
	private String proto = "";
	private short intPort = 0;
	private short extPort = 0;
	private int sessionId = 0;
	private int traversalMethod = 0;
	private short port = 0;
	private int timeout = 0;
	/**
	 * Native session handle; 0 means no session. connect sets it from init and close clears it.
	 */
	private long handle = 0;
	/**
	 * Descriptor returned by getSocket; -1 means there is none.
	 */
	private int sd = -1;
	private NativeP2pOutputStream out = null;
	private NativeP2pInputStream in = null;
	private InetSocketAddress remoteAddress = new InetSocketAddress(0);
	private InetSocketAddress localAddress = new InetSocketAddress(0);

	private P2PStatistic statistic = new P2PStatistic();
	private String agent_global_ip = "";
	private int agent_global_port = 0;
	private String agent_local_ip = "";
	private int agent_local_port = 0;
	private String client_global_ip = "";
	private int client_global_port = 0;
	private String client_local_ip = "";
	private int client_local_port = 0;

	
	/**
	 * selfLock guards handle, sd and stream creation. readData and writeData take separate locks,
	 * so a read and a write can run at the same time.
	 */
	private Object selfLock = new Object();
	private Object writeLock = new Object();
	private Object readLock = new Object();
	
	
	/**
	 * Returns the session handle, or 0 on failure, which connect turns into an IOException.
	 */
	private native long init(String serverName, String myID, String peerID, String proto, int session_id);

	// return true if success, false if unknown error
	private native boolean process(long handle, int traversalMethod, int timeout);
	
	private native void deinit(long handle);
	
	private native int getSocket(long handle);

	private native void updateInfo(long handle); 
	
	private native int setBlockMode(int socket, boolean blocking);

	
	// returns the number of bytes sent, or -1 on error
	private native long sendData(int sd, byte[] buffer, int offset, int length);
	
	// returns the number of bytes received, -1 on error, -2 when the peer has closed
	private native long recvData(int sd, byte[] buffer, int offset, int length);
	
	
	public native static int version();  
	
	public NativeP2P() {}
	
	/**
	 * Only acts while a handle exists, so a second call does nothing. Clearing in and out makes
	 * the next connection get fresh stream objects. Old streams then see handle == 0 and throw.
	 */
	public void close() {
		synchronized (selfLock){
			if(handle != 0) {
				deinit(handle);
				handle = 0;
				sd = -1;
				in = null;
				out = null;
			}
		}
	}
	
	
	public void connect() throws IOException  {
		synchronized (selfLock){
			// A handle left by an earlier connect, including one whose process step failed, must
			// be released with close before connecting again.
			if (handle!=0) {
				throw new IOException("p2p(handle already set)");
			}
			
			handle = init(serverName, myId, peerId, proto, sessionId);
			if (handle == 0) {
				throw new IOException("p2p(init)");
			}
			// On failure updateInfo still runs before the throw, and the handle stays set.
			if(!process(handle, traversalMethod, timeout)){
				updateInfo(handle);
				throw new IOException("p2p(process)");
			}

			updateInfo(handle);
			
			sd = getSocket(handle);
			if (sd == -1) {
				throw new IOException("p2p(invalid socket)");
			} else {
				// sd is already assigned here, so if setBlockMode returns -1 the object still
				// reports connected until close is called.
				if(setBlockMode(sd, true) == -1) {
					throw new IOException("p2p(set blocking)");
				}
			}
		}
	}
	
	protected void finalize() {
		close();
	}
	public short getExtPort() {
		return extPort;
	}

	/**
	 * Creates the stream lazily. Later calls return the same instance until close clears it.
	 */
	public InputStream getInputStream() throws IOException {
		synchronized (selfLock) {
			if(handle==0 || sd==-1){
				throw new IOException("not connected yet");
			}

			if(in==null){
				in = new NativeP2pInputStream();
			}
			return in;
		}
	}

	public short getIntPort() {
		return intPort;
	}

	public InetSocketAddress getLocalSocketAddress(){
		return localAddress;
	}
	
	public OutputStream getOutputStream() throws IOException {
		synchronized (selfLock) {
			if(handle==0 || sd==-1){
				throw new IOException("not connected yet");
			}

			if(out==null){
				out = new NativeP2pOutputStream();
			}
			return out;
		}
	}

	/**
	 * Always returns the same P2PStatistic object, overwritten with the current field values. A
	 * caller holding an earlier result sees it change.
	 */
	public P2PStatistic getP2PStatistic(){
		statistic.setAgentGlobalIp(agent_global_ip);
		statistic.setAgentGlobalPort(agent_global_port);
		statistic.setAgentLocalIp(agent_local_ip);
		statistic.setAgentLocalPort(agent_local_port);
		statistic.setClientGlobalIp(client_global_ip);
		statistic.setClientGlobalPort(client_global_port);
		statistic.setClientLocalIp(client_local_ip);
		statistic.setClientLocalPort(client_local_port);
		return statistic;
	}
	
	public InetSocketAddress getRemoteSocketAddress(){
		return remoteAddress;
	}
	
	/**
	 * isBound, isConnected and isClosed all test the same handle/sd pair. isClosed returns the
	 * negation.
	 */
	public boolean isBound(){
		synchronized (selfLock) {
			if (handle!=0 && sd !=-1) return true;
			return false;
		}
	}
	
	public boolean isClosed(){
		synchronized (selfLock){
			if (handle!=0 && sd!=-1) return false;
			return true;
		}
	}
	
	public boolean isConnected(){
		synchronized (selfLock) {
			if (handle!=0 && sd!=-1) return true;
			return false;
		}
	}

	/**
	 * Skips the stream checks: there is no connection or bounds test. It returns recvData's raw
	 * code, where -1 is an error and -2 means the peer closed.
	 */
	public long readData(byte[] buffer, int offset, int length){
		synchronized(readLock){
			return recvData(sd,buffer,offset,length);
		}
	}
	
	public void setExtPort(short extPort) {
		this.extPort = extPort;
	}

	public void setIntPort(short intPort) {
		this.intPort = intPort;
	}


	public void setMyId(String myId) {
		this.myId = myId;
	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public void setPort(short port) {
		this.port = port;
	}

	/**
	 * Lower-cased as in the constructors, so "TCP" and "tcp" reach init the same way.
	 */
	public void setProto(String proto) {
		this.proto = proto.toLowerCase();
	}
	
	public void setServerConnectOption(int timeout, int count){
		this.serverConnectTimeout = timeout;
		this.serverConnectCount = count;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setStuntConnectOption(int timeout){
		this.stuntConnectTimeout = timeout;
	}
	
	public void setTraversalMethod(int traversalMethod) {
		this.traversalMethod = traversalMethod;
	}
	
	public void setUpnpConnectOption(int timeout){
		this.upnpConnectTimeout = timeout;
	}
	
	public long writeData(byte[] buffer, int offset, int length){
		synchronized(writeLock){
			return sendData(sd,buffer,offset,length);
		}
	}
	
	/**
	 * Copies the request's settings and lower-cases proto. A null proto from the request throws
	 * NullPointerException here.
	 */
	public NativeP2P(P2PRequest request) {
		version = request.getP2Pversion();
		serverName = request.getServerName();
		myId = request.getMyID();
		peerId = request.getPeerID();
		proto = request.getProto().toLowerCase();
		sessionId = request.getSessionID();
		traversalMethod = request.getTraversalMethod();
		port = request.getPort();
		timeout = request.getTimeout();
		handle = 0;
		sd = -1;
		out = null;
		in = null;
		remoteAddress = new InetSocketAddress(0);
		localAddress = new InetSocketAddress(0);
		selfLock = new Object();
		writeLock = new Object();
		readLock = new Object();
	}
	
	
	/**
	 * Same as the one-argument form, but also stores the internal and external ports as given.
	 */
	public NativeP2P(P2PRequest request, short intPort, short extPort){
		version = request.getP2Pversion();
		serverName = request.getServerName();
		myId = request.getMyID();
		peerId = request.getPeerID();
		proto = request.getProto().toLowerCase();

		sessionId = request.getSessionID();
		traversalMethod = request.getTraversalMethod();
		port = request.getPort();
		timeout = request.getTimeout();
		this.intPort = intPort;
		this.extPort = extPort; 
		handle = 0;
		sd = -1;
		out = null;
		in = null;
		remoteAddress = new InetSocketAddress(0);
		localAddress = new InetSocketAddress(0);
		selfLock = new Object();
		writeLock = new Object();
		readLock = new Object();
	}
	
	
	/**
	 * Only array writes do anything; close and single-byte write always throw.
	 */
	class NativeP2pOutputStream extends OutputStream {
		public void close() throws IOException {
			throw new IOException("not implemented");
		}
		
		public void write(byte[] buffer) throws IOException {
			write(buffer,0,buffer.length);
		}
		
		/**
		 * Locks on this stream object, not on writeLock, so stream writes and writeData do not
		 * exclude each other.
		 */
		public void write(byte[] buffer, int offset, int length) throws IOException {
			synchronized (this) {
				if( handle==0 || sd==-1 ){
					throw new IOException("not connected yet");
				}
				
				// Example: with a buffer of length 10, offset 8 and length 3, the sum is 11 > 10,
				// so this throws.
				if (offset < 0 || length < 0 || (offset + length) > buffer.length) {
					throw new ArrayIndexOutOfBoundsException();
				}
				if (length == 0) return;
				
				// Anything other than exactly length is an error. -1 means the send failed, 0
				// means nothing was sent, and a count such as 4 of 10 is a partial send.
				long ret = sendData(sd,buffer,offset,length);
				if(ret == -1){
					throw new IOException("send exception");
				}else if(ret == 0){
					throw new IOException("send unfinished");
				}else if(ret != length) {
					throw new IOException("send unfinished");
				}
			}
		}
		
		public void write(int oneByte) throws IOException {
			throw new IOException("not implemented");
		}
	}

	
	/**
	 * Only array reads work; available, close and single-byte read always throw.
	 */
	class NativeP2pInputStream extends InputStream {
		public int available() throws IOException {
			throw new IOException("not implemented");
		}
		
		public void close() throws IOException {
			throw new IOException("not implemented");
		}
		
		public int read() throws IOException {
			throw new IOException("not implemented");
		}

		public int read(byte[] buffer) throws IOException {
			return read(buffer,0,buffer.length);
		}

		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			synchronized (this) {
				if( handle==0 || sd==-1 ){
					throw new IOException("not connected yet");
				}
					
				if (offset < 0 || length < 0 || (offset + length) > buffer.length) {
					throw new ArrayIndexOutOfBoundsException();
				}
				// A zero-length request returns 0 without calling the native code.
				if (length == 0) return 0;
				
				long ret = recvData(sd,buffer,offset,length);
				// Here a 0 from recvData is an error. End of stream comes natively as -2 and is
				// mapped to the usual -1.
				if(ret == 0){
					throw new IOException("recv zero byte");
				}else if(ret == -1){
					throw new IOException("recv error");
				}else if(ret == -2){
					return -1;     // the peer has closed the connection: end of stream
				}else{
					return (int)ret;
				}
			}
		}
	}
}
