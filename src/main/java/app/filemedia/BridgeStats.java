/*
 * Tracks packets for one bridge id in windows of 20 accepted packets. For each window it keeps the
 * sequence number and time of the first and latest packet, and shouldReport turns true once the
 * fifth packet of that window has been counted.
 */
package app.filemedia;

import app.proto.packet.PacketHeader;

public class BridgeStats {

    // socket statistics
    private long first_time = 0;
    private int startSeq = 0;
    private int endSeq = 0;
    private long startTime = 0;
    private long endTime = 0;

    private int count = 0;
    private int latestSeq = 0;
    private int qty = 0;

    private long bridgeId = 0;

    /**
     * If brID is not numeric, bridgeId stays 0, and update then accepts only packets whose session
     * id is 0.
     */
    public BridgeStats(String brID) {
        try {
            bridgeId = Long.parseLong(brID);
        } catch (Exception e) {
            // ignore
        }
    }

    public void update(PacketHeader packet) {

        // Packets for other sessions return here before count is touched, so they never move the
        // window.
        if (packet.getSessionId() != bridgeId) return;

        if (first_time == 0) {
            first_time = System.currentTimeMillis();
        }

        latestSeq = packet.getSeq();
        qty = packet.getMode();
        count++;

        endSeq = latestSeq;
        endTime = System.currentTimeMillis();

        // The window start is reset on counts 1, 21, 41 and so on. For example, the 21st packet
        // makes startSeq and startTime equal to its own endSeq and endTime.
        if ((count - 1) % 20 == 0) {
            startTime = endTime;
            startSeq = endSeq;
        }

    }

    public int getEndSeq() {
        return endSeq;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStartSeq() {
        return startSeq;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * This is meant to be read right after update. It is true at counts 5, 25, 45, when the window
     * holds five packets.
     */
    public boolean shouldReport() {
        return (count - 1) % 20 == 4;
    }

    public long getBridgeId() {
        return bridgeId;
    }

    public int getQty() {
        return qty;
    }

}
