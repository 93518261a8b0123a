/*
 * Accumulates byte counts between reports and turns them into a readable bit rate. Each
 * describeAndReset call measures from the previous call, or from construction, and then starts a
 * fresh window.
 */
package com.ralvovo.utils;

import java.text.NumberFormat;

public class BitrateCounter {
    private long totalBytes = 0;
    private int packetCount = 0;
    private long startNanos = System.nanoTime();

    public BitrateCounter(String label) {
    }

    public void addBytes(long sz) {
        totalBytes += sz;
    }

    public void incrementPacketCount() {
        packetCount += 1;
    }

    public static String formatNumber(double n) {
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(1);
        return f.format(n);
    }

    public String describeAndReset() {
        long now = System.nanoTime();
        // Elapsed seconds of the current window. For example, 250,000 bytes over 2 s give
        // 2,000,000 bits / 2 = 1,000,000 bps, which prints as "bitrate 976.6 Kbps". A zero-length
        // window reports 0 instead of dividing by zero.
        double secs = (now - startNanos) / 1e9;
        double bits = totalBytes * 8.0;
        // Counters are cleared only after the rate is computed, so the next window starts exactly
        // at this call's timestamp.
        startNanos = now;
        totalBytes = 0;
        packetCount = 0;

        return "bitrate " + formatBitrate(secs > 0 ? bits / secs : 0);
    }

    /**
     * Thresholds step by 1024. For example, 2,000,000 bps exceeds 1,048,576 and prints as "1.9
     * Mbps". Rates of 1024 or less skip NumberFormat and print the raw double, as in "512.0 bps".
     */
    public static String formatBitrate(double bitsPerSec) {
        if (bitsPerSec > 1024*1024)
            return formatNumber(bitsPerSec / (1024 * 1024)) + " Mbps";
        else if (bitsPerSec > 1024)
            return formatNumber(bitsPerSec / 1024) + " Kbps";
        else
            return String.valueOf(bitsPerSec) + " bps";
    }
}
