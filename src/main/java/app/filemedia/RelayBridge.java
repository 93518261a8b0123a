/*
 * Keeps one RelayConnection per relay server, keyed by "host:port", and routes agent-level calls
 * to those connections. connectRelay creates or reuses the connection for a server and hands it
 * the stream to register. The lookup methods scan each connection's four maps. disconnect drops an
 * agent's receive mappings and closes a connection once its receive map is empty. Every method
 * that reads or changes the map does so inside synchronized (bridges), so the map also serves as
 * the lock.
 */
package app.filemedia;

import com.ralvovo.model.MediaStream;

import org.jboss.netty.buffer.ChannelBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayBridge extends ConnectionManager {

    /**
     * Keys are the same "host:port" strings that connectRelay builds and RelayConnection stores as
     * its relay server.
     */
    private final Map<String, RelayConnection> bridges = new ConcurrentHashMap<String, RelayConnection>();
    private String currIp = null;

    RelayBridge(RelayCallback callback, int type) {
        super(callback, type);
    }

    @Override
    public void connectRelay(String svrHost, int svrPort, String svrAddress, String agentUid, boolean useTls,
                             MediaStream info) {
        synchronized (bridges) {
            try {
                String strRelayServer = svrHost + ":" + svrPort;
                // A new connection is put in the map before connect is called. An existing one
                // gets connect again, which adds the stream's mappings and either registers at
                // once over its open channel or queues the registration.
                if (!bridges.containsKey(strRelayServer)) {
                    RelayConnection conn = new RelayConnection();
                    conn.setRelayServer(strRelayServer);
                    bridges.put(strRelayServer, conn);
                    conn.connect(svrHost, svrPort, agentUid, info, callback, false);
                } else {
                    RelayConnection conn = bridges.get(strRelayServer);
                    conn.connect(svrHost, svrPort, agentUid, info, callback, false);
                }
                // currIp holds the last server used. sendPacket falls back to it when no
                // connection maps the given agentId.
                currIp = strRelayServer;
            } catch (Exception e) {
                // nothing
            }
        }
    }

    @Override
    public boolean isAgentConnecting(String agentId) {
        // True when any connection has agentId as a key in its receive map recvBridgesByAgent.
        String bridgeId = getBridgeId(agentId, true);
        if (bridgeId != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isConnected(String agentUid) {
        // Always reports not connected, whatever the agent.
        return false;
    }

    @Override
    public void disconnect(String agentId) {
        synchronized (bridges) {
            try {
                // Removing from the ConcurrentHashMap while iterating its values is allowed. Its
                // iterators are weakly consistent and do not throw
                // ConcurrentModificationException.
                for (RelayConnection conn : bridges.values()) {
                    if (conn.recvBridgesByAgent.containsKey(agentId)) {
                        String relaySvr = conn.getRelayServer();
                        String bridgeId = conn.recvBridgesByAgent.get(agentId);
                        conn.recvBridgesByAgent.remove(agentId);
                        conn.recvAgentsByBridge.remove(bridgeId);
                        // A connection is closed and dropped only when its receive map is empty.
                        // Send mappings alone do not keep it open.
                        if (conn.recvBridgesByAgent.isEmpty()) {
                            // disconnect it
                            conn.disconnect();
                            bridges.remove(relaySvr);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getBridgeId(String agentId, boolean recvOnly) {
        synchronized (bridges) {
            // The first match wins. ConcurrentHashMap has no defined iteration order, so if two
            // connections hold the same key, either value may be returned.
            for (RelayConnection conn : bridges.values()) {
                if (recvOnly) {
                    if (conn.recvBridgesByAgent.containsKey(agentId)) {
                        return conn.recvBridgesByAgent.get(agentId);
                    }
                } else {
                    if (conn.sendBridgesByAgent.containsKey(agentId)) {
                        return conn.sendBridgesByAgent.get(agentId);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void clear() {
        synchronized (bridges) {
            try {
                // Every connection is disconnected before the map is emptied. An exception part
                // way through leaves the map uncleared.
                for (RelayConnection conn : bridges.values()) {
                    conn.disconnect();
                }
                bridges.clear();
            } catch (Exception e) {
                // nothing
            }
        }
    }

    @Override
    public boolean hasBridge(String agentId) {
        // The agentId argument is used as a key into the receive map recvAgentsByBridge through
        // getAgentId.
        String bridgeId = getAgentId(agentId, true);
        if (bridgeId != null) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String getAgentId(String bridgeId, boolean recvOnly) {
        synchronized (bridges) {
            for (RelayConnection conn : bridges.values()) {
                if (recvOnly) {
                    if (conn.recvAgentsByBridge.containsKey(bridgeId)) {
                        return conn.recvAgentsByBridge.get(bridgeId);
                    }
                } else {
                    if (conn.sendAgentsByBridge.containsKey(bridgeId)) {
                        return conn.sendAgentsByBridge.get(bridgeId);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void sendPacket(String agentId, ChannelBuffer packet) {
        synchronized (bridges) {
            try {
                RelayConnection conn = null;
                for (RelayConnection c : bridges.values()) {
                    // Keys in either the send map or the receive map select the connection.
                    if (c.sendBridgesByAgent.containsKey(agentId) || c.recvBridgesByAgent.containsKey(agentId)) {
                        conn = c;
                        break;
                    }
                }
                if (conn == null) {
                    // If connectRelay has never succeeded, currIp is null, and
                    // ConcurrentHashMap.get(null) throws. The catch swallows it, so nothing is
                    // sent.
                    conn = bridges.get(currIp);
                }
                if (conn != null) {
                    conn.writePacket(packet);
                }
            } catch (Exception e) {
                // nothing
            }
        }
    }

}
