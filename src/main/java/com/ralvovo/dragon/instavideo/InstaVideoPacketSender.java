/*
 * Forwards media packets from the base PacketSender's buffer to a set of agent connections.
 * sendPacket reads the direction bit, the timestamp and the payload from the current buffer, and
 * buildPacket wraps the payload in a PacketHeader with a running sequence number. The header then
 * goes to every agent uid given to setOutputAgentUids.
 */
package com.ralvovo.dragon.instavideo;

import android.util.Log;

import app.control.MessageSender;
import app.filemedia.VideoConnectionManager;
import app.proto.packet.PacketHeader;

import com.ralvovo.dragon.OGApplication;
import app.codec.ByteUtils;

import media.stream.transport.sender.PacketSender;

import java.util.ArrayList;

public class InstaVideoPacketSender extends PacketSender {

	private final static String TAG = InstaVideoPacketSender.class.getSimpleName();

	/**
	 * The manager is fetched once, when the sender is constructed.
	 */
	private VideoConnectionManager sender = MessageSender.getInstance()
			.getMediaManager();
	/**
	 * Counts up by one for each header built, starting at 0.
	 */
	protected int sequence = 0;

	protected ArrayList<String> outputAgentUids;

	/**
	 * The list is stored as given; sendPacket locks on the list object itself, not on this sender.
	 */
	public synchronized void setOutputAgentUids(ArrayList<String> agentUids) {
		this.outputAgentUids = agentUids;
	}

	/**
	 * Send packet if agent connected
	 */
	@Override
	protected void sendPacket()
	{
		// With no recipient uids the packet is dropped.
		if (outputAgentUids == null || outputAgentUids.isEmpty()) {
			Log.d(TAG, "empty mOutputAgentUids, abort sendTCP");
			return;
		}
		synchronized (outputAgentUids) {
			// The top bit of byte 1 gives the direction, e.g. 0x85 & 0x80 = 0x80, shifted right by
			// 7 gives 1.
			int direction = (buffers[index][1] & 0x80) >> 7;
			// Reads an unsigned 32-bit value at offset 4 and divides it by 1000, e.g. 90000
			// becomes 90.
			long timeStamp = ByteUtils.readUnsignedInt(buffers[index], 4) / 1000;
			// the payload follows a 12-byte header
			int length = packets[index].getLength() - 12;
			// A 1012-byte packet gives a 1000-byte payload copied from offset 12.
			byte[] payload = new byte[length];
			System.arraycopy(buffers[index], 12, payload, 0, length);
			PacketHeader reusePacket = buildPacket(direction, timeStamp, payload, length);
			sender.sendVideoPacketToAny(outputAgentUids, reusePacket);
		}

	}

	/**
	 * Returns null if any step throws. The sequence number is taken before the session id is
	 * parsed, so a username that is not a number still uses up one sequence value.
	 */
	protected PacketHeader buildPacket(int direction, long timeStamp, byte[] payload, int length) {
		try {
			PacketHeader p = new PacketHeader();
			p.setReserved(2);
			p.setPadding(0);
			p.setDirection(direction);
			p.setHasExt(1);
			p.setPacketType(100);
			p.setSeq(sequence++);
			p.setTimeStamp(System.currentTimeMillis());
			p.setSessionId(Integer.parseInt(OGApplication.getInstance().getSessionManager().currentUsername));
			p.setExtra(4);
			p.setLength(length);
			p.setPayload(payload);

			return p;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected int getBufferSize() {
		// Buffer size 0x8000, which is 32768 bytes.
		return 0x00008000;
	}

	@Override
	protected int getBufferCount() {
		// The base sender uses a single buffer.
		return 1;
	}
}
