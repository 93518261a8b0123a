/*
 * Serializable snapshot of one disk report, holding five string values fixed at construction. The
 * class has no getters, so toString is the only reader of the values, and it prints null for any
 * that were passed as null.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class DiskInfo implements Serializable {

    private String agentUid;
    private String clientUid;
    private String status;
    private String used;
    private String available;

    public DiskInfo(String agentUid, String clientUid, String status, String used, String available) {
        this.agentUid = agentUid;
        this.clientUid = clientUid;
        this.status = status;
        this.used = used;
        this.available = available;
    }

    @Override
    public String toString() {
        return "DiskInfo [agentUid=" + agentUid + ", clientUid=" + clientUid + ", status=" + status + ", used=" + used + ", available=" + available + "]";
    }
}
