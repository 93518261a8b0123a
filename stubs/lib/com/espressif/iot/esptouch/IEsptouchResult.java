// Stand-in for Espressif's ESP-Touch library (com.espressif.iot.esptouch), which no registry serves: the outcome of
// one provisioning run.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    /** True when a device answered. */
    boolean isSuc();

    /** The answering device's BSSID as hex, or null. */
    String getBssid();

    /** The answering device's address on the LAN, or null when none answered. */
    InetAddress getInetAddress();
}
