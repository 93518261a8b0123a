/*
 * Holds one comgo device's name, MAC, firmware, battery level and charging state in mutable
 * fields, and compares, hashes and prints instances by all five of them.
 */
package com.ralvovo.dragon.comgo.devices

class ComgoDevice(
    var deviceName: String = "",
    var mac: String = "",
    var firmware: String = "",
    var battery: Int = 0,
    var charging: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComgoDevice) return false

        return (deviceName == other.deviceName
                && mac == other.mac
                && firmware == other.firmware
                && battery == other.battery
                && charging == other.charging)
    }

    /**
     * Combines the five fields with the multiply-by-31 scheme, so devices that are equal hash
     * alike. Because every field is a var, changing one after the device is put in a hash set or
     * map changes its hash.
     */
    override fun hashCode(): Int {
        var result = deviceName.hashCode()
        result = 31 * result + mac.hashCode()
        result = 31 * result + firmware.hashCode()
        result = 31 * result + battery
        result = 31 * result + (if (charging) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "ComgoDevice(deviceName=$deviceName, mac=$mac, firmware=$firmware, battery=$battery," +
                " isCharging=$charging)"
    }
}
