/*
 * Keeps one ConfigEntry per agent, with a type that moves through the states named in the field
 * comment, and returns small int codes telling callers what to do next. The start requests create
 * an entry of type 0, or restart a stale one, and otherwise call enable on the existing entry.
 * finishStopMedia moves an enabled type 0 entry to type 1 with a bridge id, and onSrConnected
 * moves that to type 2. The stop paths call disable or remove entries. Each method holds both the
 * tracker's monitor and the list's, so calls run one at a time.
 */
package app.filemedia;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class SrSessionTracker {

    private String tag = SrSessionTracker.class.getName();
    // agent states: 0 = starting, 1 = connecting, 2 = connected
    private ArrayList<ConfigEntry> agentStates = new ArrayList<ConfigEntry>();

    public synchronized void clear() {
        synchronized (agentStates) {
            agentStates.clear();
        }
    }

    /**
     * Returns 1 when a fresh type 0 entry is added, either because none matched or because the
     * matching one timed out. Returns 0 when an existing entry is kept and enable is called on it.
     */
    public synchronized int requestStartMedia(String agentUid) {
        synchronized (agentStates) {
            for (ConfigEntry state : agentStates) {
                if (state.getUid().equals(agentUid)) {
                    int type = state.getType();
                    if (type == 0) {
                        long current = System.currentTimeMillis();
                        long start = state.getCreatedAt();
                        // The type 0 timeout is measured from getCreatedAt. For an entry created
                        // at t, a call at t+28000 ms exceeds 27000 and restarts it with 1, while
                        // t+20000 ms calls enable and returns 0.
                        if (current - start > 27 * 1000) {
                            logWarning("SR START_MEDIA_ACK timeout agent=" + agentUid + " restart connection again!!");
                            // Changing the list inside the for-each is only safe because return
                            // follows immediately. Continuing the loop would make the ArrayList
                            // iterator throw ConcurrentModificationException.
                            agentStates.remove(state);
                            agentStates.add(new ConfigEntry(agentUid, 0));
                            return 1;
                        } else {
                            // add enabled count
                            state.enable();
                            return 0;
                        }
                    } else if (type == 1) {
                        long current = System.currentTimeMillis();
                        // The type 1 timeout is 10000 ms measured from getSequence rather than
                        // getCreatedAt. For example, 12000 ms later the entry is replaced and 1 is
                        // returned.
                        long start = state.getSequence();
                        if (current - start > 10000) {
                            logWarning("SR CONNECTING timeout agent=" + agentUid + " restart connection again!!");
                            agentStates.remove(state);
                            agentStates.add(new ConfigEntry(agentUid, 0));
                            return 1;
                        } else {
                            // add enabled count
                            state.enable();
                            return 0;
                        }
                    } else if (type == 2) {
                        state.enable();
                        return 0;
                    }
                }
            }
            // Reached when no entry matched this agent.
            agentStates.add(new ConfigEntry(agentUid, 0));
            return 1;
        }
    }

    /**
     * Returns 2 only when a type 2 entry was removed. It returns 0 for type 0 or 1, after calling
     * disable, and also when there is no entry.
     */
    public synchronized int requestStopMedia(String agentUid) {
        synchronized (agentStates) {
            for (ConfigEntry state : agentStates) {
                if (state.getUid().equals(agentUid)) {
                    int type = state.getType();
                    if (type == 0) {
                        // cancel enabled count
                        state.disable();
                        return 0;
                    } else if (type == 1) {
                        // cancel enabled count
                        state.disable();
                        return 0;
                    } else if (type == 2) {
                        // just stop media
                        agentStates.remove(state);
                        return 2;
                    }
                }
            }
            return 0;
        }
    }

    protected void logWarning(String msg) {
        Log.w(tag, msg);
    }

    public synchronized void removeAgent(String agentUid) {
        synchronized (agentStates) {
            for (Iterator<ConfigEntry> iterator = agentStates.iterator(); iterator.hasNext(); ) {
                ConfigEntry state = iterator.next();
                if (state.getUid().equals(agentUid)) {
                    // Removing through the list instead of the iterator works here because break
                    // ends the loop at once.
                    agentStates.remove(state);
                    break;
                }
            }
        }
    }

    /**
     * Same decisions and return codes as requestStartMedia, including both timeouts.
     */
    public synchronized int requestStartSr(String agentUid) {
        synchronized (agentStates) {
            for (ConfigEntry state : agentStates) {
                if (state.getUid().equals(agentUid)) {
                    int type = state.getType();
                    if (type == 0) {
                        long current = System.currentTimeMillis();
                        long start = state.getCreatedAt();
                        if (current - start > 27 * 1000) {
                            logWarning("SR START_MEDIA_ACK timeout agent=" + agentUid + " restart connection again!!");
                            agentStates.remove(state);
                            agentStates.add(new ConfigEntry(agentUid, 0));
                            return 1;
                        } else {
                            // add enabled count
                            state.enable();
                            return 0;
                        }
                    } else if (type == 1) {
                        long current = System.currentTimeMillis();
                        long start = state.getSequence();
                        if (current - start > 10000) {
                            logWarning("SR CONNECTING timeout agent=" + agentUid + " restart connection again!!");
                            agentStates.remove(state);
                            agentStates.add(new ConfigEntry(agentUid, 0));
                            return 1;
                        } else {
                            // add enabled count
                            state.enable();
                            return 0;
                        }
                    } else if (type == 2) {
                        state.enable();
                        return 0;
                    }
                }
            }
            agentStates.add(new ConfigEntry(agentUid, 0));
            return 1;
        }
    }

    public synchronized int requestShareCameraStart(String agentUid, String bridgeUid) {
        synchronized (agentStates) {
            for (ConfigEntry state : agentStates) {
                String stateBridgeId = state.getConfig();
                // Only entries whose agent and bridge both match count, and entries with a null
                // bridge are skipped.
                if (state.getUid().equals(agentUid) && stateBridgeId != null && stateBridgeId.equals(bridgeUid)) {
                    int type = state.getType();
                    logWarning("handleShareCameraStartMediaCmd state:" + type);
                    if (type == 1) {
                        return 0;
                    } else if (type == 2) {
                        return 0;
                    }
                }
            }
            // Anything short of an existing type 1 or 2 entry for this pair adds a new type 1
            // entry tied to bridgeUid and returns 3, even if another entry for the same agent
            // exists.
            agentStates.add(new ConfigEntry(agentUid, 1, bridgeUid));
            return 3;
        }
    }

    public synchronized int finishStopMedia(String agentUid, String bridgeUid) {
        synchronized (agentStates) {
            for (ConfigEntry state : agentStates) {
                if (state.getUid().equals(agentUid)) {
                    // Only type 0 entries are handled. An enabled one becomes type 1 with
                    // bridgeUid and returns 3. One that is not enabled is removed and returns 2.
                    // Anything else returns 0.
                    if (state.getType() == 0) {
                        if (state.isEnabled()) {
                            state.setType(1);
                            state.setConfig(bridgeUid);
                            return 3;
                        } else {
                            logWarning("Upper layer has already requested to stop, send STOP_MEDIA agentUid=" +
                                    agentUid + " bridgeId=" + bridgeUid);
                            agentStates.remove(state);
                            return 2;
                        }
                    }
                }
            }
            return 0;
        }
    }

    public synchronized int onSrConnected(String agentUid, String bridgeUid) {
        synchronized (agentStates) {
            for (ConfigEntry state : agentStates) {
                if (state.getUid().equals(agentUid)) {
                    int type = state.getType();
                    String bId = state.getConfig();
                    // The type is tested first, so bId is dereferenced only for type 1 entries,
                    // which get a bridge id when set to type 1.
                    if (type == 1 && bId.equals(bridgeUid)) {
                        if (state.isEnabled()) {
                            // connected
                            state.setType(2);
                            // Returns 4 when an enabled entry moves to type 2. A disabled one is
                            // removed and returns 2 instead.
                            return 4;
                        } else {
                            agentStates.remove(state);
                            logWarning("Stopped sr connected, agentId=" + agentUid + " old bridgeId=" + bridgeUid);
                            return 2;
                        }

                    }
                }
            }
            // Returns 5 when no type 1 entry for this agent carries this bridgeUid.
            logWarning("Invalid sr connected, agentId=" + agentUid + " old bridgeId=" + bridgeUid);
            return 5;
        }
    }
}
