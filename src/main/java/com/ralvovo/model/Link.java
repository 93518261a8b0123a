/*
 * Serializable pair of endpoint ids with the connection type between them; only aId has a getter,
 * and toString prints all three.
 */
package com.ralvovo.model;

import app.filemedia.ConnectionListener;

import java.io.Serializable;

public class Link implements Serializable {
	public Link(String aId, String bId, ConnectionListener.ConnectionType connType) {
		this.aId = aId;
		this.bId = bId;
		this.connType = connType;
	}

	private String aId;

	public String getAId() {
		return aId;
	}

	private String bId;

	private ConnectionListener.ConnectionType connType;

	@Override
	public String toString() {
		return "aId:" + aId + " bId:" + bId + " conntype:" + connType;
	}
}
