/*
 * Serializable description of one media stream: its call id, media type, port, an enabled flag and
 * an optional direction.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class MediaStream implements Serializable {
	public static enum StreamDirection {
		SENDRECV, RECVONLY, SENDONLY, INACTIVE
	}

	private String id;
	private String mediaType;
	private int port;
	/**
	 * The constructor overwrites this from isFocus, so the default never outlasts construction.
	 */
	private boolean enabled = false;
	private StreamDirection direction;

	public String getMediaType() {
		return mediaType;
	}

	public String getId() {
		return id;
	}

	public int getPort() {
		return port;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Fields are set only from callId, mediaType, isFocus and port; direction stays null with this
	 * constructor.
	 */
	public MediaStream(String callId, String mediaType, String protocol,
			String format, String bandwidth, String framerate, String sendParam,
			int port, boolean isFocus) {
		this.id = callId;
		this.mediaType = mediaType;
		this.enabled = isFocus;
		if (bandwidth != null) {
			try {
				int bw = Integer.parseInt(bandwidth);
			} catch (Exception ex) {
			}
		}
		if (framerate != null) {
			try {
				int fr = Integer.parseInt(framerate);
			} catch (Exception ex) {
			}
		}
		if (sendParam.equals("0")) {
		}
		this.port = port;
	}

	public StreamDirection getDirection() {
		return direction;
	}

	public MediaStream(String callId, String mediaType, String protocol,
			String format, String bandwidth, String framerate, String sendParam,
			int port, boolean isFocus, StreamDirection streamDirection) {
		// Runs the shorter constructor first, then adds the direction.
		this(callId, mediaType, protocol, format, bandwidth, framerate,
				sendParam, port, isFocus);
		this.direction = streamDirection;
	}
}
