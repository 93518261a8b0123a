/*
 * Mutable record of one P2P connection attempt; P2pClient.buildResult fills it through the setters
 * and hands it to P2pCallback.onResult, where the getters are read.
 */
package app.p2p;

import com.pellenor.p2p.P2PStatistic;

public class ConnectResult {
    String peerId;
    String sessionId;
    String protocol; // e.g. TCP
    String method; // e.g. UPNP
    boolean success;
    /**
     * Milliseconds from the start of connect() to the completion of its connect future, as
     * measured by P2pClient.
     */
    long timeSpent;
    P2PStatistic stat;

    public String getMethod() {
        return method;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSessionId() {
        return sessionId;
    }

    public P2PStatistic getStat() {
        return stat;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // stat must be set before this is called, since the string includes its client global IP.
        return String.format("peerId: %s, sessionId: %s, protocol: %s, method: %s, isSuccess: %s, P2pStat.client_real_IP: %s",
                peerId, sessionId, protocol, method, success, stat.getClientGlobalIp());
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStat(P2PStatistic stat) {
        this.stat = stat;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }
}
