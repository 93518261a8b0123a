/*
 * Holds one chat line: its text, whether the local user sent it, and whether it is private. It
 * also keeps the peer's name, id and presenter flag, and gives a key for grouping lines by
 * conversation.
 */
package com.ralvovo.nettouch;

import java.io.Serializable;

public class NettouchChatMessage implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private String msg;
	private boolean isMine;
	private boolean isPrivate;
	private String peerUname;
	private int peerUid;
	private boolean isPresenter;

	public static final String ALL = "all";

	@Override
	public Object clone() {
		try {
			return (NettouchChatMessage) super.clone();
		} catch (Exception e) {
			return null;
		}
	}

	public String getMsg() {
		return msg;
	}

	public boolean isMine() {
		return isMine;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public String getPeerUname() {
		return peerUname;
	}
	
	public int getPeerUid(){
		return peerUid;
	}
	
	public boolean isPresenter(){
		return isPresenter;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public NettouchChatMessage(String _msg, String peerUname, int peerUid,
			boolean isPrivate, boolean isMine, boolean isPresenter) {
		this.msg = _msg;
		this.peerUname = peerUname;
		this.peerUid = peerUid;
		this.isPrivate = isPrivate;
		this.isMine = isMine;
		this.isPresenter = isPresenter;
	}

	/**
	 * Public message form: the peer name is null, the id is -1, and it is neither private nor from
	 * a presenter.
	 */
	public NettouchChatMessage(String _msg, boolean isMine) {
		this.msg = _msg;
		this.isMine = isMine;
		this.peerUname = null;
		this.peerUid = -1;
		this.isPrivate = false;
		this.isPresenter = false;
	}

	/**
	 * A private message is keyed by its peer; for example, name alice with id 7 gives alice(7).
	 * Every other message shares ALL.
	 */
	public String getPeerUnique(){
		if (isPrivate)
			return peerUname + "(" + peerUid + ")";
		return ALL;
	}
	
	// mine -> me:..
	public String toString() {
		// For example, me:hi when mine, otherwise alice:hi, or null:hi when no peer name was set.
		if (isMine) {
			return "me:" + msg;
		} else {
			return peerUname + ":" + msg;
		}

	}

}
