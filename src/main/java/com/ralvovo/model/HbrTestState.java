/*
 * Snapshot of a test's progress: a numeric status, a sequence number, an address and three message
 * strings, all public fields. Each constructor goes through update, with seq defaulting to 0 and
 * the address to null.
 */
package com.ralvovo.model;

public class HbrTestState {

	public int status = 0;
	/**
	 * The messages start empty rather than null, so toString prints nothing after each label until
	 * they are set.
	 */
	public String msgPing = "";
	public String msgDown = "";
	public String msgUp = "";
	public int seq;
	public String hbrAddr;

	public HbrTestState(int status) {
		this.update(status, 0, null);
	}

	public HbrTestState(int status, String addr) {
		this.update(status, 0, addr);
	}

	public HbrTestState(int status, int seq, String addr) {
		this.update(status, seq, addr);
	}

	private void update(int status, int seq, String addr) {
		this.status = status;
		this.seq = seq;
		this.hbrAddr = addr;
	}

	@Override
	public String toString() {
		return "status:" + getStatusName() + " hbrAddr:" + this.hbrAddr
				+ " seq:" + this.seq + " msgPing:" + msgPing + " msgDown:"
				+ msgDown + " msgUp:" + msgUp;
	}

	/**
	 * Maps the status to a readable name for toString; codes without a case, such as 12, 15 or
	 * anything above 17, give "unknown".
	 */
	private String getStatusName() {
		String str = "unknown";
		switch (this.status) {
		case 0:
			str = "none";
			break;
		case 1:
			str = "start_test";
			break;
		case 2:
			str = "start_test_ack";
			break;
		case 3:
			str = "pinging";
			break;
		case 4:
			str = "ping_ack";
			break;
		case 5:
			str = "ping_avg";
			break;
		case 6:
			str = "hbr_connecting";
			break;
		case 7:
			str = "hbr_connected";
			break;
		case 8:
			str = "hbr_registering";
			break;
		case 9:
			str = "hbr_registered";
			break;
		case 10:
			str = "hbr_downloading";
			break;
		case 11:
			str = "hbr_downloaded";
			break;
		case 13:
			str = "hbr_agent_uploading";
			break;
		case 14:
			str = "hbr_agent_uploaded";
			break;
		case 16:
			str = "hbr_done_one";
			break;
		case 17:
			str = "hbr_done_all";
			break;
		}
		return str;
	}
}
