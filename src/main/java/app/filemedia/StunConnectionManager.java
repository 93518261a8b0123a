/*
 * Keeps one StunConnection per agent plus a reverse map from bridge id to agent id, so lookups by
 * either id reach the same connection. onStatusChanged creates and starts a connection only for an
 * agent not yet present; disconnect and clear stop connections and remove them from both maps.
 * Requests for unknown agents are ignored, and exceptions are printed rather than thrown.
 */
package app.filemedia;

import org.jboss.netty.buffer.ChannelBuffer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StunConnectionManager extends ConnectionManager
{
	/** agentId -> StunConnection */
	private Map<String, StunConnection> connections = new ConcurrentHashMap<String, StunConnection>();
	private Map<String, String> agentIdByBridgeId = new ConcurrentHashMap<String, String>();
	
	public StunConnectionManager(ConnectionListener callback, int connectionCategory)
	{
		super(callback, connectionCategory);
	}
	
	@Override
	public void onStatusChanged(String agentUid, String bridgeUid)
	{
		try {
			if (!connections.containsKey(agentUid)) {
				StunConnection conn = new StunConnection();
				connections.put(agentUid, conn);
				agentIdByBridgeId.put(bridgeUid, agentUid);
				
				// Both maps are filled before start(), so isAgentConnecting and getAgentId already
				// answer for this agent while binding runs.
				conn.start(agentUid, bridgeUid, (ConnectionListener) callback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isAgentConnecting(String agentUid)
	{
		// True as soon as a connection object exists, even before it connects; isConnected also
		// requires the connection to report connected.
		return connections.containsKey(agentUid);
	}

	@Override
	public boolean isConnected(String agentUid)
	{
		StunConnection conn = connections.get(agentUid);
		return (conn != null && conn.isConnected());
	}

	@Override
	public void disconnect(String agentUid)
	{
		try {
			if (connections.containsKey(agentUid)) {
				StunConnection conn = connections.get(agentUid);
				String bridgeId = conn.getBridgeId();
				conn.stop();
				connections.remove(agentUid);
				agentIdByBridgeId.remove(bridgeId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is ignored; the stored connection's bridge id is returned, or null when the agent
	 * has none.
	 */
	@Override
	public String getBridgeId(String agentUid, boolean isIncludeDisconnecting)
	{
		if (connections.containsKey(agentUid)) {
			StunConnection conn = connections.get(agentUid);
			return conn.getBridgeId();
		}
		return null;
	}

	@Override
	public boolean hasBridge(String peerId)
	{
		return (getAgentId(peerId, true) != null);
	}
	
	@Override
	public void reportEvent(String agentUid, String peerId, String ip, int port, String localIp, int localPort)
	{
		try {
			// ip, port, localIp and localPort are passed to sendStunPacket in that order.
			if (connections.containsKey(agentUid)) {
				StunConnection conn = connections.get(agentUid);
				conn.sendStunPacket(ip, port, localIp, localPort);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendPacket(String agentUid, ChannelBuffer packet)
	{
		try {
			StunConnection conn = connections.get(agentUid);
			// Packets for an agent without a connection are dropped without notice.
			if (conn != null) conn.sendData(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear()
	{
		// Every connection is stopped before the maps are cleared, so no session keeps running
		// after its entry is gone.
		Collection<StunConnection> entries = connections.values();
		for (StunConnection conn : entries) {
			conn.stop();
		}
		connections.clear();
		agentIdByBridgeId.clear();
	}

	/**
	 * The flag is ignored; returns the agent registered for this bridge id, or null.
	 */
	@Override
	public String getAgentId(String peerId, boolean isIgnoreDisconnecting)
	{
		if (this.agentIdByBridgeId.containsKey(peerId))
			return agentIdByBridgeId.get(peerId);
		return null;
	}
}
