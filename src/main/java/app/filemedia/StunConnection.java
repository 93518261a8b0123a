/*
 * Wraps one PunchingSession for a single agent and bridge and forwards its P2P callbacks to a
 * ConnectionListener, tagged TYPE_STUN. start() must run before other calls because it creates the
 * session; stop() ends the session and clears the reference, and finalize() also calls stop().
 * Incoming RTP packets pass a one-packet reordering step before reaching the listener.
 */
package app.filemedia;

import android.util.Log;

import app.p2p.ConnectResult;
import app.p2p.P2pCallback;
import app.p2p.PunchingSession;
import app.proto.packet.AckMessage;
import app.proto.packet.PacketHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public class StunConnection implements P2pCallback
{
	private static final String TAG = "s";
	
	private String bridgeId;
	private String agentId;
	private PunchingSession session;
	private ConnectionListener listener;
	private boolean connected = false;
	/**
	 * -1 means no packet has been seen yet; onConnected resets it for each new connection.
	 */
	private int lastSeq = -1;
	/**
	 * At most one held packet, waiting for the gap before it to close.
	 */
	private PacketHeader expectedPacket;
	
	public StunConnection() {}
	
	public void start(String agentId, String bridgeId, ConnectionListener listener)
	{
		this.agentId = agentId;
		this.bridgeId = bridgeId;
		this.listener = listener;
		
		this.session = new PunchingSession();
		this.session.startBinding(agentId, bridgeId, this);
	}
	
	public String getBridgeId()
	{
		return bridgeId;
	}
	
	public boolean isConnected()
	{
		return this.connected;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try {
			stop();
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Arguments go to startHolePunching in the same order; failures are printed, not thrown.
	 */
	public void sendStunPacket(String agentId, int port, String ip, int internalPort)
	{
		try {
			session.startHolePunching(agentId, port, ip, internalPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nulling the session turns a second call into a no-op.
	 */
	public void stop() {
		if (this.session != null) {
			this.session.stop();
			this.session = null;
		}
	}
	
	/**
	 * After stop() the session is null, so the call throws inside the try and only a stack trace
	 * is printed.
	 */
	public void sendData(ChannelBuffer packet) {
		try {
			this.session.sendData(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPeerAddress(String peerId, String ip, int port, String localIp, int localPort)
	{
		if (this.listener != null) listener.onConnectRequest(this.agentId, peerId, ip, port, localIp, localPort, ConnectionListener.ConnectionType.TYPE_STUN);
	}

	@Override
	public void onConnected(String bridgeId)
	{
		lastSeq = -1;
		this.connected = true;
		if (this.listener != null) listener.onHbrConnected(this.agentId, bridgeId, ConnectionListener.ConnectionType.TYPE_STUN);
	}
	
	@Override
	public void onFinished(String bridgeId, boolean dueToErr)
	{
		this.connected = false;
		if (this.listener != null) listener.onHbrDisconnected(this.agentId, bridgeId, dueToErr, ConnectionListener.ConnectionType.TYPE_STUN);
	}

	@Override
	public void onRtpPacket(PacketHeader header)
	{
		// keep one out-of-order packet and deliver it once the gap before it is filled
		int seq = header.getSeq();
		// Example: with lastSeq 10, seq 12 arrives and is held. Then 11 is delivered and lastSeq
		// becomes 11; the held 12 equals 11 + 1, so it is delivered too. If 14 arrived instead, 14
		// > 12 drops any held packet and jumps ahead. Duplicates and older numbers are also held,
		// then discarded at the next delivery.
		if (this.lastSeq == -1) {
			lastSeq = seq;
		} else if (seq == this.lastSeq + 1) {
			lastSeq = seq;
		} else if (seq > this.lastSeq + 2) {
			expectedPacket = null;
			lastSeq = seq;
		} else {
			this.expectedPacket = header;
			return;
		}
		if (this.listener != null) listener.onHbrReceived(header, ConnectionListener.ConnectionType.TYPE_STUN);
		if (this.expectedPacket != null) {
			if (this.expectedPacket.getSeq() == lastSeq + 1) {
				Log.d(TAG, "put back rtp " + expectedPacket.getSeq());
				this.listener.onHbrReceived(this.expectedPacket, ConnectionListener.ConnectionType.TYPE_STUN);
				lastSeq += 1;
			}
			this.expectedPacket = null;
		}
	}

	@Override
	public void onHbrPacket(AckMessage message)
	{
		
	}
	
	@Override
	public void onResult(ConnectResult connectResult) {
		listener.onMessage(connectResult);
	}
}
