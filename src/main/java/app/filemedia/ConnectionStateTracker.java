/*
 * Tracks media connection entries per agent as a small state machine and tells the caller which
 * control step to take next. Requests from above (requestStart, requestStop, requestStopMedia) and
 * network events (onMediaStarted, onMediaStopped, onStunConnected, onDisconnected) each find the
 * agent's entry in entries, move its type and return an int code. An entry begins in STATE_START,
 * and requestStopMedia binds it to a bridge id and moves it to type 4. The two media callbacks,
 * arriving in either order, then bring it to STATE_STUN_CONNECTED, after which onStunConnected
 * starts media. A separate map holds one TurnServer per agent, and every access to either
 * collection runs under the entries lock.
 */
package app.filemedia;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ConnectionStateTracker {
    /**
     * Fully qualified class name, used as the Android log tag by logWarn.
     */
    private String tag = ConnectionStateTracker.class.getName();

    /**
     * Values stored as an entry's type; the code also sets and tests types 4, 5 and 6, which have
     * no named constant.
     */
    public static final int STATE_START = 0;
    public static final int STATE_STUN_CONNECTED = 1;
    public static final int STATE_MEDIA_STARTED = 2;
    public static final int STATE_STOP = 3;

    /**
     * Milliseconds an entry may stay in STATE_START before requestStart treats it as stale and
     * restarts it; 27000 ms is 27 seconds.
     */
    private static final long MEDIA_ACKED_TIMEOUT = 27000;

    /**
     * ACTION_DONE means nothing needs sending; besides these constants, methods here also return
     * 3, 4, 5 or 6.
     */
    public static final int ACTION_DONE = 0x0;
    public static final int ACTION_SEND_START_MEDIA = 0x01;
    public static final int ACTION_SEND_STOP_MEDIA = 0x02;

    /**
     * One ConfigEntry per connection attempt, and also the lock object. An agent can have several
     * entries, for example an old STATE_STOP entry next to a new one, because requestStart and
     * requestStop skip STATE_STOP entries.
     */
    private ArrayList<ConfigEntry> entries = new ArrayList<ConfigEntry>();
    /**
     * TURN server per agent uid, guarded by the entries lock rather than its own.
     */
    private HashMap<String, TurnServer> endpoints = new HashMap<String, TurnServer>();

    public ConnectionStateTracker() {}

    /**
     * Holder for one TURN server's host, port, username and priority, stored per agent in
     * endpoints.
     */
    public static class TurnServer {
        String host;
        int port;
        String username;
        int priority;

        public TurnServer(String host, int port, String username, int priority)
        {
            this.host = host;
            this.port = port;
            this.username = username;
            this.priority = priority;
        }

        public String getHost()
        {
            return host;
        }

        public int getPort()
        {
            return port;
        }

        public String getUsername()
        {
            return username;
        }

        public int getPriority()
        {
            return priority;
        }
    }

    /**
     * Drops every entry and endpoint in one step under the shared lock.
     */
    public synchronized void reset()
    {
        synchronized (entries) {
            entries.clear();
            endpoints.clear();
        }
    }

    /**
     * Returns ACTION_SEND_START_MEDIA when a new STATE_START entry is created and ACTION_DONE when
     * an entry for the agent is still in progress.
     */
    public synchronized int requestStart(String agentUid)
    {
        synchronized (entries) {
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid)) {
                    int state = info.getType();
                    // Example: an entry created at t=0 and a repeat request at t=30000 gives 30000
                    // > 27000, so the entry is replaced and START_MEDIA is sent again; at t=20000
                    // it is only re-enabled and ACTION_DONE is returned.
                    if (state == STATE_START) {
                        // verify timeout.

                        if (System.currentTimeMillis() - info.getCreatedAt() > MEDIA_ACKED_TIMEOUT) {
                            // remove it and create new.
                            logWarn("STUN START_MEDIA_ACK timeout agent=" + agentUid + " restart connection again!!");
                            // Returning straight after the remove keeps the for-each iterator from
                            // advancing over the changed list.
                            entries.remove(info);
                            entries.add(new ConfigEntry(agentUid, STATE_START));
                            return ACTION_SEND_START_MEDIA;
                        } else {
                            // Re-enabling undoes a disable() from an earlier requestStop;
                            // requestStopMedia and onStunConnected branch on isEnabled().
                            info.enable();
                            return ACTION_DONE;
                        }
                    } else if (state == STATE_STUN_CONNECTED) {
                        info.enable();
                        return ACTION_DONE;
                    } else if (state == STATE_MEDIA_STARTED) {
                        info.enable();
                        return ACTION_DONE;
                    } else if (state == STATE_STOP) {
                        // Stopped entries, like any type without a branch here, fall through to
                        // the next entry; if none matches, a new STATE_START entry is appended
                        // after the loop.
                        continue;
                    } else if (state == 5) {
                        info.enable();
                        return ACTION_DONE;
                    } else if (state == 4) {
                        info.enable();
                        return ACTION_DONE;
                    }
                }
            }
            // create new one.
            entries.add(new ConfigEntry(agentUid, STATE_START));
            return ACTION_SEND_START_MEDIA;
        }
    }

    /**
     * Only an entry whose media has started produces ACTION_SEND_STOP_MEDIA. Earlier entries are
     * disabled and kept, so requestStopMedia or onStunConnected can act on the stop later. No
     * matching entry also gives ACTION_DONE.
     */
    public synchronized int requestStop(String agentUid)
    {
        synchronized (entries) {
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid)) {
                    int state = info.getType();
                    if (state == STATE_START) {
                        info.disable();
                        return ACTION_DONE;
                    } else if (state == STATE_STUN_CONNECTED) {
                        info.disable();
                        return ACTION_DONE;
                    } else if (state == STATE_MEDIA_STARTED) {
                        // The entry stays in the list as STATE_STOP until onDisconnected removes
                        // it.
                        info.setType(STATE_STOP);
                        return ACTION_SEND_STOP_MEDIA;
                    } else if (state == STATE_STOP) {
                        continue;
                    } else if (state == 5) {
                        info.disable();
                        return ACTION_DONE;
                    } else if (state == 4) {
                        info.disable();
                        return ACTION_DONE;
                    }
                }
            }
            return ACTION_DONE;
        }
    }

    protected void logWarn(String msg)
    {
        Log.w(tag, msg);
    }

    /**
     * Matches only entries bound to agentId by requestStopMedia. Type 4 moves to 5 and returns
     * ACTION_DONE. Type 6, which is set only when onMediaStopped came first, moves to
     * STATE_STUN_CONNECTED and returns 3. Every other case returns ACTION_DONE.
     */
    public synchronized int onMediaStarted(String agentUid, String agentId, String ip, int port, String userName, int priority)
    {
        synchronized (entries) {
            int resp = ACTION_DONE;
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid) && info.getConfig() != null && info.getConfig().equals(agentId)) {
                    int type = info.getType();
                    if (type == 4) {
                        info.setType(5);
                        return ACTION_DONE;
                    } else if (type == 6) {
                        info.setType(STATE_STUN_CONNECTED);
                        resp = 3;
                        break;
                    }
                }
            }
            return resp;
        }
    }

    /**
     * Acts only on a STATE_STUN_CONNECTED entry for this agent and bridge. If the entry is
     * enabled, it moves to STATE_MEDIA_STARTED and 4 is returned. If it is disabled, it is removed
     * and ACTION_SEND_STOP_MEDIA is returned. When nothing matches, resp keeps 5 and a warning is
     * logged.
     */
    public synchronized int onStunConnected(String agentUid, String agentId)
    {
        synchronized (entries) {
            int resp = 5;
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid) && info.getConfig() != null && info.getConfig().equals(agentId)) {
                    if (info.getType() != STATE_STUN_CONNECTED) continue;
                    if (info.isEnabled()) {
                        info.setType(STATE_MEDIA_STARTED);
                        resp = 4;
                    } else {
                        resp = ACTION_SEND_STOP_MEDIA;
                        // stop was already requested, drop the entry.
                        entries.remove(info);
                        logWarn("Stopped stun connected, agentId=" + agentUid + " old bridgeId=" + agentId);
                    }
                    // Breaking right after the possible remove keeps the for-each from continuing
                    // over a changed list.
                    break;
                }
            }
            if (resp == 5) {
                logWarn("Invalid stun connected, agentId=" + agentUid + " old bridgeId=" + agentId);
            }
            return resp;
        }
    }

    /**
     * Considers only the first STATE_START entry for the uid. If it is enabled, it is bound to
     * agentId, moved to type 4 and 6 is returned. If it is disabled, it is removed and
     * ACTION_SEND_STOP_MEDIA is returned. No such entry gives ACTION_DONE.
     */
    public synchronized int requestStopMedia(String agentUid, String agentId)
    {
        synchronized (entries) {
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid) && info.getType() == STATE_START) {
                    if (info.isEnabled()) {
                        info.setType(4);
                        // onMediaStarted, onMediaStopped, onStunConnected and onDisconnected match
                        // only entries whose config equals their agentId, so they ignore an entry
                        // until this is set.
                        info.setConfig(agentId);
                        return 6;
                    } else {
                        logWarn("Upper layer has already requested to stop, send STOP_MEDIA agentUid=" + agentUid + " bridgeId=" + agentId);
                        entries.remove(info);
                        return ACTION_SEND_STOP_MEDIA;
                    }
                }
            }
            return ACTION_DONE;
        }
    }

    /**
     * Mirror of onMediaStarted: type 4 moves to 6 with ACTION_DONE, and type 5, reached when
     * onMediaStarted came first, moves to STATE_STUN_CONNECTED and returns 3.
     */
    public synchronized int onMediaStopped(String agentUid, String agentId, String ip, int port, String username, int priority)
    {
        synchronized (entries) {
            int resp = ACTION_DONE;
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid) && info.getConfig() != null && info.getConfig().equals(agentId)) {
                    int type = info.getType();
                    if (type == 4) {
                        info.setType(6);
                        return ACTION_DONE;
                    } else if (type == 5) {
                        info.setType(STATE_STUN_CONNECTED);
                        resp = 3;
                        break;
                    }
                }
            }
            return resp;
        }
    }

    /**
     * Removes at most one entry, the first with this uid and type; nothing happens when none
     * matches.
     */
    public synchronized void removeEntry(String agentUid, int type)
    {
        synchronized (entries) {
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid) && info.getType() == type) {
                    entries.remove(info);
                    break;
                }
            }
        }
    }

    /**
     * Removes the first entry of this uid that is bound to agentId. An entry already in STATE_STOP
     * gives ACTION_DONE, and any other state gives ACTION_SEND_STOP_MEDIA. Entries of the uid that
     * are bound to another bridge stay in the list.
     */
    public synchronized int onDisconnected(String agentUid, String agentId)
    {
        synchronized (entries) {
            for (ConfigEntry info : entries) {
                if (info.getUid().equals(agentUid)) {
                    int type = info.getType();
                    if (info.getConfig() != null && info.getConfig().equals(agentId)) {
                        if (type == STATE_STOP) {
                            logWarn("Disconnected done agentId=" + agentUid + " bridgeId=" + agentId);
                            entries.remove(info);
                            return ACTION_DONE;
                        } else {
                            logWarn("Disconnected from agentId=" + agentUid + " bridgeId=" + agentId);
                            entries.remove(info);
                            return ACTION_SEND_STOP_MEDIA;
                        }
                    }
                }
            }
        }
        // Reached only when no entry matched; the warning is logged after the lock is released.
        logWarn("Disconnected cannot found agentId=" + agentUid + " bridgeId=" + agentId + " ignore this");
        return ACTION_DONE;
    }

    /**
     * Replaces any earlier TurnServer for the agent and takes only the entries lock, not the
     * object monitor.
     */
    public void putEndpoint(String agentUid, TurnServer turnServer)
    {
        synchronized (entries) {
            endpoints.put(agentUid, turnServer);
        }
    }

    /**
     * Returns null when no server was stored for the agent.
     */
    public TurnServer getEndpoint(String agentUid)
    {
        synchronized (entries) {
            return endpoints.get(agentUid);
        }
    }
}
