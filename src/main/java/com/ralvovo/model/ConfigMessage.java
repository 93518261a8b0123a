package com.ralvovo.model;

/**
 * Frame sent from source 0 to destination 3, with fields filled from a WifiDeviceInfo.
 */
public class ConfigMessage extends ProtocolFrame {

	public ConfigMessage() {
		super();
		sourceId = 0;
		destinationId = 3;
	}

	public void encode(WifiDeviceInfo wifi) {
		addField((byte) 2, new byte[]{1});
		addField((byte) 3, wifi.getRouterSsid()); // AP SSID
		if (wifi.getRouterIsSecurity()) {
			// The security mode is 2 when the router uses security and 1 otherwise.
			addField((byte) 4, new byte[]{2}); // Security mode
		} else {
			addField((byte) 4, new byte[]{1}); // Security mode
		}
		addField((byte)5, wifi.getRouterKey()); // AP Key
		addField((byte) 7, new byte[]{1});
		addField((byte) -32, (int) wifi.getUid()); // OPU ID
		addField((byte) -31, wifi.getTimeZone()); // Time zone ID
		addField((byte) -30, wifi.getServerHost()); // Server host
		// The casts keep only the low bits: port 50000 becomes -15536 as a short.
		addField((byte) -25, (short) wifi.getServerTcpPort()); // Server TCP port
		addField((byte) -24, (short) wifi.getServerUdpPort()); // Server UDP port
		addField((byte) -23, (int) wifi.getOpuId()); // Unique OPU ID
	}

	/**
	 * Same addressing as the no-argument form, but the fields are encoded immediately.
	 */
	public ConfigMessage(WifiDeviceInfo wifi) {
		super();
		sourceId = 0;
		destinationId = 3;
		encode(wifi);
	}
}
