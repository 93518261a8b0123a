/*
 * Tracks the media session for each agent as a list of entries with a type code and an enabled
 * flag. Type 0 is created by requestStartMedia, type 1 by handleStartMediaCmd or requestStopMedia,
 * type 2 by handleP2pConnected and type 3 by onStopMediaAck. Each public method takes both the
 * object lock and the list lock, finds the first matching entry, changes or removes it, and
 * returns an integer code for the caller to act on. The enabled flag decides whether an entry
 * advances or is dropped when a stop or connect event arrives.
 */
package app.filemedia;

import android.util.Log;

import java.util.ArrayList;

public class MediaStateMachine {
    private String TAG = MediaStateMachine.class.getName();
    private ArrayList<ConfigEntry> sessions = new ArrayList<>();

    public synchronized void clear() {
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /**
     * Only the first entry of the agent with type 0, 1 or 2 is changed: types 0 and 1 are disabled
     * and return 0, and type 2 becomes 3 and returns 2. Entries of type 3 are skipped.
     */
    public synchronized int onStopMediaAck(String agentUid) {
        int rs = 0;
        synchronized (sessions) {
            for (ConfigEntry session : sessions) {
                if (session.getUid().equals(agentUid)) {
                    int type = session.getType();
                    if (type == 0) {
                        rs = 0;
                        session.disable();
                        break;
                    } else if (type == 1) {
                        rs = 0;
                        session.disable();
                        break;
                    } else if (type == 2) {
                        rs = 2;
                        session.setType(3);
                        break;
                    }
                }
            }
        }

        return rs;
    }

    /**
     * Acts on the agent's type 0 entry only. If it is enabled, it moves to type 1 with the bridge
     * attached and 3 is returned; if disabled, it is removed and 2 is returned; with no such
     * entry, 0.
     */
    public synchronized int requestStopMedia(String agentUid, String bridgeId) {
        int rs = 0;
        synchronized (sessions) {
            ConfigEntry found = null;
            for (ConfigEntry c : sessions) {
                if (c.getUid().equals(agentUid) && c.getType() == 0) {
                    found = c;
                    break;
                }
            }
            if (found != null) {
                if (found.isEnabled()) {
                    rs = 3;
                    found.setType(1);
                    found.setConfig(bridgeId);
                } else {
                    logWarning("Upper layer has already requested to stop, send STOP_MEDIA agentUid=" + agentUid + " bridgeId=" + bridgeId);
                    // Removal happens after the loop, so the iterator is not disturbed.
                    sessions.remove(found);
                    rs = 2;

                }
            }
        }
        return rs;
    }


    /**
     * An entry already at type 1 or 2 for this agent and bridge returns 0 with no change.
     * Otherwise a new type 1 entry is added and 3 is returned, even if an entry of another type
     * exists.
     */
    public synchronized int handleStartMediaCmd(String agentUid, String bridgeId) {
        int rs = 3;
        synchronized (sessions) {
            boolean hit = false;
            for (ConfigEntry c : sessions) {
                if (c.getUid().equals(agentUid) && bridgeId.equals(c.getConfig())) {
                    int state = c.getType();
                    logWarning("handleStartMediaCmd state:" + state);
                    if (state == 1) {
                        rs = 0;
                        hit = true;
                        break;
                    } else if (state == 2) {
                        rs = 0;
                        hit = true;
                        break;
                    }
                }
            }
            if (!hit) {
                sessions.add(new ConfigEntry(agentUid, 1, bridgeId));
            }
        }
        return rs;
    }


    /**
     * The first entry of the agent with type 0, 1 or 2 is enabled and 0 is returned. A type 0
     * entry older than 27 seconds, e.g. one created 30000 ms ago, is replaced by a fresh one and 1
     * is returned, as happens when there is no entry at all.
     */
    public synchronized int requestStartMedia(String agentUid) {
        int rs = 0;
        synchronized (sessions) {
            ConfigEntry found = null;
            int state = -1;
            for (ConfigEntry c : sessions) {
                int type = c.getType();
                if (c.getUid().equals(agentUid) && (type == 0 || type == 1 || type == 2)) {
                    found = c;
                    break;
                }
            }
            if (found != null) {
                state = found.getType();
                if (state == 0) {
                    if (System.currentTimeMillis() - found.getCreatedAt() > 27 * 1000L) {
                        logWarning("P2P START_MEDIA_ACK timeout agent=" + agentUid + " restart connection again!!");
                        sessions.remove(found);
                        sessions.add(new ConfigEntry(agentUid, 0));
                        rs = 1;
                    } else {
                        found.enable();
                        rs = 0;
                    }
                } else if (state == 1) {
                    found.enable();
                    rs = 0;
                } else if (state == 2) {
                    found.enable();
                    rs = 0;
                }
            } else {
                sessions.add(new ConfigEntry(agentUid, 0));
                rs = 1;
            }

        }
        return rs;
    }

    /**
     * Removes the first entry matching both agent and bridge, returning 0 if it had reached type 3
     * and 2 for any other type; no match returns 0. Returning right after remove leaves the
     * for-each loop before its iterator can fail.
     */
    public synchronized int handleDisconnected(String agentUid, String bridgeId) {
        int rs = 0;
        synchronized (sessions) {
            for (ConfigEntry c : sessions) {
                if (c.getUid().equals(agentUid)) {
                    int type = c.getType();
                    if (bridgeId.equals(c.getConfig())) {
                        if (type == 3) {
                            rs = 0;
                            logWarning("Disconnected done agentId=" + agentUid + " bridgeId=" + bridgeId);
                            sessions.remove(c);
                        } else {
                            rs = 2;
                            logWarning("Disconnected from agentId=" + agentUid + " bridgeId=" + bridgeId);
                            sessions.remove(c);
                        }
                        return rs;
                    }

                }
            }
        }
        logWarning("Disconnected cannot found agentId=" + agentUid + " bridgeId=" + bridgeId + " ignore this");
        rs = 0;

        return rs;
    }

    protected void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Only a type 1 entry with the same bridge counts. If enabled, it moves to type 2 and 4 is
     * returned; if disabled, it is removed and 2 is returned; no such entry gives 5.
     */
    public synchronized int handleP2pConnected(String agentUid, String bridgeId) {
        int rs = 5;
        synchronized (sessions) {
            for (ConfigEntry c : sessions) {
                if (c.getUid().equals(agentUid)) {
                    int type = c.getType();
                    String uid = c.getConfig();
                    if (type == 1 && uid.equals(bridgeId)) {
                        //p2p connected
                        if (c.isEnabled()) {
                            rs = 4;
                            c.setType(2);
                        } else {
                            rs = 2;
                            sessions.remove(c);
                            logWarning("Stopped p2p connected, agentId=" + agentUid + " old bridgeId=" + bridgeId);
                        }
                        return rs;
                    }
                }
            }
        }
        logWarning("Invalid p2p connected, agentId=" + agentUid + " old bridgeId=" + bridgeId);
        rs = 5;
        return rs;
    }

    /**
     * Removes at most one entry, the first with this agent and type, and breaks at once so the
     * loop does not continue over the changed list.
     */
    public synchronized void removeSession(String agentUid, int type) {
        synchronized (sessions) {
            for (ConfigEntry c : sessions) {
                if (c.getUid().equals(agentUid)) {
                    int entryType = c.getType();
                    if (type == entryType) {
                        sessions.remove(c);
                        break;
                    }

                }
            }
        }
    }
}
