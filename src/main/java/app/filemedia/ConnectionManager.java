/*
 * Base type for link managers such as P2pConnectionManager. Subclasses supply the lookups between
 * agents and bridges, connection state and packet sending, while connect, connectRelay,
 * reportEvent and onStatusChanged do nothing by default. Events flow back through the
 * RelayCallback given to the constructor.
 */
package app.filemedia;

import com.ralvovo.model.MediaStream;
import org.jboss.netty.buffer.ChannelBuffer;

public abstract class ConnectionManager {
    protected RelayCallback callback;

    public abstract void clear();

    public abstract boolean hasBridge(String targetId);

    public abstract String getAgentId(String bridgeId, boolean isP2p);

    public abstract boolean isAgentConnecting(String agentId);

    public abstract void disconnect(String bridgeId);

    public abstract void sendPacket(String bridgeId, ChannelBuffer ds);

    public void reportEvent(String ip, String agentId, String bridgeId, int port, String appId, int eventId) {

    }

    public void connect(String ip, int port, String token, String agentId,
                        String bridgeId, MediaStream stream) {
    }

    public void connectRelay(String ip, int port, String token, String agentId,
                             boolean local, MediaStream stream) {
    }

    public void onStatusChanged(String agentUid, String status) {
    }

    public abstract boolean isConnected(String targetId);

    /**
     * A bridge counts as registered whenever the subclass reports the target as connecting.
     */
    public boolean isBridgeRegistered(String targetId) {
        return isAgentConnecting(targetId);
    }

    public abstract String getBridgeId(String targetId, boolean isP2p);

    public ConnectionManager(RelayCallback cb, int kind) {
        callback = cb;
    }
}
