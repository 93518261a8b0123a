/*
 * Keeps one P2pConnection per agent plus a reverse map from bridge id to agent, both concurrent
 * maps updated together. connect registers the agent before starting a background thread for the
 * blocking connect, so isAgentConnecting is true at once and a second connect for the same agent
 * is ignored.
 */
package app.filemedia;

import com.ralvovo.model.MediaStream;
import org.jboss.netty.buffer.ChannelBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2pConnectionManager extends ConnectionManager {
    private Map<String, P2pConnection> connections;
    private Map<String, String> agentByBridge;

    @Override
    public boolean isConnected(String agentId) {
        // True only after the connection's onConnected has fired; an unknown agent gives false.
        P2pConnection net = connections.get(agentId);
        if (net != null) {
            return net.isConnected();
        }
        return false;
    }


    @Override
    public void disconnect(String agentId) {
        // Closes the link and removes both map entries, finding the bridge from the connection
        // itself. Exceptions are dropped.
        try {
            if (connections.containsKey(agentId)) {
                P2pConnection net = connections.get(agentId);
                String bId = net.getBridgeId();
                net.close();
                connections.remove(agentId);
                agentByBridge.remove(bId);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void connect(final String ip, final int port, final String token, final String agentId,
                        final String bridgeId, final MediaStream stream) {
        try {
            if (!connections.containsKey(agentId)) {
                final P2pConnection session = new P2pConnection();
                connections.put(agentId, session);
                agentByBridge.put(bridgeId, agentId);
                // The connect call retries the UPnP lease with sleeps, so it runs off the caller's
                // thread; if it throws, both entries are removed again.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            session.connect(ip, port, token, agentId, bridgeId, P2pConnectionManager.this.callback);
                        } catch (Exception e) {
                            connections.remove(agentId);
                            agentByBridge.remove(bridgeId);
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean isAgentConnecting(String agentId) {
        return connections.containsKey(agentId);
    }

    @Override
    public String getBridgeId(String agentId, boolean isOk) {
        // The boolean is not consulted; the result is null when the agent has no connection.
        return connections.containsKey(agentId) ?
                connections.get(agentId).getBridgeId() : null;
    }

    @Override
    public void clear() {
        // Every connection is closed before both maps are emptied.
        for (P2pConnection session : connections.values()) {
            session.close();
        }
        connections.clear();
        agentByBridge.clear();
    }

    @Override
    public boolean hasBridge(String bridgeId) {
        // Looks the bridge up in the reverse map.
        return getAgentId(bridgeId, true) != null;
    }


    @Override
    public String getAgentId(String bridgeId, boolean isOk) {
        return agentByBridge.containsKey(bridgeId) ? agentByBridge.get(bridgeId) : null;
    }

    @Override
    public void sendPacket(String agentId, ChannelBuffer ds) {
        try {
            P2pConnection session = connections.get(agentId);
            if (session != null) {
                session.send(ds);
            }
        } catch (Exception ex) {
        }
    }

    public P2pConnectionManager(RelayCallback cb, int kind) {
        super(cb, kind);
        connections = new ConcurrentHashMap<>();
        agentByBridge = new ConcurrentHashMap<>();
    }
}
