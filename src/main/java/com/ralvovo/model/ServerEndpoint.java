/*
 * Serializable set of connection settings: credentials, a token, host, path and port, filled by
 * setters after the empty constructor. The port is the only field parsed; the rest are stored as
 * given.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class ServerEndpoint implements Serializable {
	private String username;
	private String password;
	private String token;
	private String host;
	private String path;
	private int port;

	public ServerEndpoint() {
		super();
	}

	public String getUsername() {
		return username;
	}

	public String getHost() {
		return host;
	}

	public String getToken() {
		return token;
	}

	public String getPath() {
		return path;
	}

	public String getPassword() {
		return password;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Takes the port as text: "8080" stores 8080, while null, empty or non-numeric text falls back
	 * to 443. Until this is called the port is 0.
	 */
	public void setPort(String port) {
		try {
			this.port = Integer.parseInt(port);
		} catch (Exception e) {
			this.port = 443;
		}
	}
	
	public void ignoreVersion(String version) {
	}
	
	public void ignoreProtocol(String protocol) {
	}
	
	public void ignoreTimeout(String timeout) {
	}
	
	public void ignoreRetry(String retry) {
	}

	public void setToken(String token) {
		this.token = token;
	}
}
