/*
 * Groups a device's router, device access point, server and time zone values in one mutable data
 * class; every field has a default, so it can be built empty.
 */
package com.ralvovo.model

data class WifiDeviceInfo(var uid: Long = 0, var sn: String = "", var serverHost: String = "", var serverTcpPort: Int = 443, var serverUdpPort: Int = 6166, var routerSsid: String = "", var routerBssid: String = "", var routerKey: String = "", var devSsid: String = "", var devKey: String = "", var ip: String = "", var timeZone: String = "", var routerIsSecurity: Boolean = false, var opuId: Long = 0L, var agentUid: Long? = null, var isEspTouch: Boolean = false,
                          var isVOpuSupportCableCamera: Boolean = false, var isTISmartConfigMode: Boolean = false
)
