/*
 * Holds the settings for one connection attempt; the NativeP2P constructors read them. The version
 * is limited to "1.0" and "1.1". An unknown version is logged and the default "1.0" is kept. Every
 * other field is a plain value that defaults to an empty string or zero.
 */
package com.pellenor.p2p;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class P2PRequest {
	
	/**
	 * Unmodifiable, so the accepted versions cannot be changed at run time.
	 */
	static final Set<String> versions;
	static {
		Set<String> ss = new HashSet<String>();
		ss.add("1.0");
		ss.add("1.1");
		versions = Collections.unmodifiableSet(ss);
	}
	private static final String Tag = P2PRequest.class.getSimpleName().intern();
	private String serverName = "";
	private String myID = "";
	private String peerID = "";
	private String proto = "";
	private short port = 0;
	private int timeout = 0;
	private int traversalMethod = 0;
	private String version = "1.0";
	private int sessionID = 0;
	
	
	public String getMyID() {
		return myID;
	}
	
	
	public String getP2Pversion() {
		return version;
	}


	public String getPeerID() {
		return peerID;
	}
	
	
	public short getPort() {
		return port;
	}
	
	
	public String getProto() {
		return proto;
	}
	
	
	public String getServerName() {
		return serverName;
	}

	public int getSessionID() {
		return sessionID;
	}
	
	
	public int getTimeout() {
		return timeout;
	}
	
	
	public int getTraversalMethod() {
		return traversalMethod;
	}
		
	public P2PRequest() {}
	
	/**
	 * Example: new P2PRequest("2.0") logs "Unknown version :2.0" and keeps "1.0". A null version
	 * is not in the set, so it is handled the same way.
	 */
	public P2PRequest(String version){
		if(versions.contains(version)) {
			this.version = version;
		} else {
			Log.i(Tag, "Unknown version :"+ version);
		}
	}
	
	public void setMyID(String myID) {
		this.myID = myID;
	}
	
	
	public void setPeerID(String peerID) {
		this.peerID = peerID;
	}
	
	
	public void setPort(short port) {
		this.port = port;
	}
	
	
	/**
	 * Stored as given; NativeP2P lower-cases it when it copies the request.
	 */
	public void setProto(String proto) {
		this.proto = proto;
	}
	
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}
	
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	
	public void setTraversalMethod(int traversalMethod){
		this.traversalMethod = traversalMethod;
	}
}
