/*
 * Loads build metadata and server lists from the classpath resource /releng.properties and serves
 * them through a lazily created singleton. load() parses the properties and runs loadServers once
 * per ServerType, filling one name-keyed map and one primary host string per type, then copies the
 * version fields. The constructor calls reset() right after load(). That empties the control, web,
 * webstore and API maps and the properties, so those map getters call load() again on first use.
 * Host strings and version fields survive, because reset does not touch them.
 */
package com.ralvovo.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class RelengProperties 
{
	private static RelengProperties instance;
	private Properties props;
	private Map<String, ServerEntry>	controlServers = new LinkedHashMap<String, ServerEntry>();
	private Map<String, ServerEntry>	slaveServers = new LinkedHashMap<String, ServerEntry>();
	private Map<String, ServerEntry>	webServers = new LinkedHashMap<String, ServerEntry>();
	private Map<String, ServerEntry>	webstoreServers = new LinkedHashMap<String, ServerEntry>();
	private Map<String, ServerEntry>	apiServers = new LinkedHashMap<String, ServerEntry>();
	private Map<String, ServerEntry>	deviceServers = new LinkedHashMap<String, ServerEntry>();
	
	/**
	 * A device endpoint in the form "name,TCP=port,UDP=port". parse reads the layout that toString
	 * writes: "dev,TCP=5000,UDP=6000" gives deviceName "dev", tcpPort "5000" and udpPort "6000".
	 * Input with fewer than three comma parts, or a part without "=", is logged and yields null.
	 */
	public static class DeviceServer {
		public String deviceName;
		public String tcpPort;
		public String udpPort;

		public DeviceServer() {
		}

		public static DeviceServer parse(String string) {
			DeviceServer pairs = null;
			try {
				pairs = new DeviceServer();
				String[] arrays = string.split(",");
				pairs.deviceName = arrays[0];
				pairs.tcpPort = arrays[1].split("=")[1];
				pairs.udpPort = arrays[2].split("=")[1];
			} catch (Exception e) {
				pairs = null;
				Log.i("RelengProperties", "Invalid device server: " + string);
			}
			return pairs;
		}

		@Override
		public String toString() {
			return deviceName + "," + "TCP=" + tcpPort + "," + "UDP=" + udpPort;
		}

		public DeviceServer(String deviceName, String tcpPort, String udpPort) {
			this.deviceName = deviceName;
			this.tcpPort = tcpPort;
			this.udpPort = udpPort;
		}
	}
	
	/**
	 * Non-static, so instances are created from inside the singleton. primary is true only for the
	 * entry at index 0 of its type.
	 */
	public class ServerEntry
	{
		public boolean	primary = false;
		public String name;
		public String address;
	}
	private enum ServerType
	{
		CONTROL,
		SLAVE,
		WEB,
		WEBSTORE,
		API,
		DEVICE
	};

	/**
	 * Indexed by ServerType.ordinal(), so the order here must follow the enum's declaration order.
	 */
	private final String[] serverPrefixes =
	{
		"control.server.",
		"control.slave.server.",
		"web.server.",
		"webstore.server.",
		"api.server.",
		"device.server."
	};
	
	private String controlHost;
	private String slaveHost;
	private String webHost;
	private String webstoreHost;
	private String apiHost;
	private String deviceHost;
	
	private String getProperty(String name)
	{
		if (props.containsKey(name))
			return props.getProperty(name);
		else
			return "";
	}

	public static RelengProperties getInstance()
	{
		if (instance == null)
		{
			instance = new RelengProperties();
		}
		return instance;
	}

	private RelengProperties()
	{
		load();
		reset();
	}

	private void load()
	{
		props = new Properties();

		// slaveServers is not cleared here. Reloading re-puts the same names, which replaces the
		// values while keeping their LinkedHashMap order.
		controlServers.clear();
		webServers.clear();
		webstoreServers.clear();
		apiServers.clear();
		deviceServers.clear();

		try
		{
			final InputStream inputStream = this.getClass()
					.getResourceAsStream("/releng.properties");
			try
			{
				props.load(inputStream);
			}
			finally
			{
				inputStream.close();
			}

			loadServers(ServerType.CONTROL);
			loadServers(ServerType.SLAVE);
			loadServers(ServerType.WEB);
			loadServers(ServerType.WEBSTORE);
			loadServers(ServerType.API);
			loadServers(ServerType.DEVICE);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Read outside the try, so these fields are still set, to "" for missing keys, when
		// reading the stream fails with an IOException.
		this.version = getProperty("version");
		this.fixpack = getProperty("fixpack");
		this.buildType = getProperty("buildType");
		this.revision = getProperty("revision");
		this.buildId = getProperty("buildId");
		this.trail = getProperty("trail");
	}
	
	public Map<String, RelengProperties.ServerEntry> getApiServers() {
		// An empty map triggers a full reload, which also refreshes the version fields and the
		// other maps. A type with no configured servers reloads on every call.
		if (apiServers.size() == 0) load();
		return apiServers;
	}

	public String getBuildId() {
		return this.buildId;
	}
	
	public String getApiHost() {
		return apiHost;
	}
	
	public String getControlHost() {
		return controlHost;
	}

	public String getSlaveHost() {
		return slaveHost;
	}

	public String getWebstoreHostName() {
		return deviceHost;
	}

	public String getWebHost() {
		return webHost;
	}

	public String getWebstoreHost() {
		return webstoreHost;
	}

	public Map<String, RelengProperties.ServerEntry> getDeviceServers() {
		if (deviceServers.size() == 0) load();
		return deviceServers;
	}
	
	private String version = "";
	private String fixpack = "";
	private String revision = "";
	private String buildType = "";
	private String buildId = "";
	private String trail = "";
	/**
	 * Joins with a dot: version "2.1" and fixpack "3" give "2.1.3".
	 */
	public String getFullVersion() {
		return version + "." + fixpack;
	}

	public String getVersion()
	{
		return version;
	}

	public String getRevision()
	{
		return revision;
	}

	public Map<String, RelengProperties.ServerEntry> getControlServers() {
		if (controlServers.size() == 0) load();
		return controlServers;
	}
	
	public Map<String, RelengProperties.ServerEntry> getSlaveServers() {
		if (slaveServers.size() == 0) load();
		return slaveServers;
	}

	/**
	 * Returns 0 when trail is empty or is not a valid long, such as "12a".
	 */
	public long getTrailNumber()
	{
		if (TextUtils.isEmpty(trail))
		{
			return 0L;
		}
		try
		{
			return Long.parseLong(trail);
		}
		catch (Exception e)
		{
			return 0L;
		}
	}

	public Map<String, RelengProperties.ServerEntry> getWebServers() {
		if (webServers.size() == 0) load();
		return webServers;
	}
	
	public Map<String, RelengProperties.ServerEntry> getWebstoreServers() {
		if (webstoreServers.size() == 0) load();
		return webstoreServers;
	}

	/** Production builds connect to the servers of this file; others may use the ones set in the preferences. */
	public boolean useDefaultServers() {
		return isProduction();
	}

	/** The primary control server, "host:port". */
	public String getMasterServer() {
		return getControlHost();
	}

	/** The primary sign-up (slave) control server, "host:port". */
	public String getSlaveServer() {
		return getSlaveHost();
	}

	/**
	 * Any buildType other than "dev", in any letter case and including an empty one, counts as
	 * production.
	 */
	public boolean isProduction() {
		return !buildType.equalsIgnoreCase("dev");
	}

	/**
	 * Reads the keys prefix0, prefix1 and so on, and stops at the first missing index, so a gap
	 * hides every later entry; the props.size() bound only caps the loop. An index without a
	 * ".location" key is skipped but still counted. If index 0 lacks a location, the type gets no
	 * primary host.
	 */
	private void loadServers(ServerType type)
	{
		final String prefix = serverPrefixes[type.ordinal()];
		final boolean hasPort = (type == ServerType.CONTROL || type == ServerType.SLAVE);
		int serverCount = 0;
		for (int i=0; i<props.size(); i++)
		{
			final String server = prefix + String.valueOf(serverCount);
			final String keyLocation = server + ".location";
			final String keyPort = server + ".port";
			if (!props.containsKey(server)) break;
			serverCount ++;

			final String name = props.getProperty(server);

			if (props.containsKey(keyLocation))
			{
				String url = props.getProperty(keyLocation);
				
				// set the port
				String port = "443";
				// Device addresses are rewritten into DeviceServer form: location "dev" with
				// tcpport 5000 and udpport 6000 becomes "dev,TCP=5000,UDP=6000". Missing port keys
				// leave the values empty.
				if (type == ServerType.DEVICE) {
					String tcpPort = getPropertyOrEmpty(props, server + ".tcpport");
					String udpPort = getPropertyOrEmpty(props, server + ".udpport");
					url = new DeviceServer(url, tcpPort, udpPort).toString();
				}

				// Only CONTROL and SLAVE take a port. Location "ctl.host" with no ".port" key
				// gives "ctl.host:443"; with port 7000 it gives "ctl.host:7000".
				if (hasPort && (props.containsKey(keyPort)))port = props.getProperty(keyPort);
				
				ServerEntry serverEntry = new ServerEntry();
				serverEntry.name = name;

				if (hasPort)
					serverEntry.address = url + ":" + port;
				else
					serverEntry.address = url;
				
				serverEntry.primary = ((serverCount-1)==0);	// the first one is primary, others are secondary
				if (serverEntry.primary)
				{
					setHost(type, serverEntry.address);
				}
				addServer(type, serverEntry);
			}
		}
	}
	private String getPropertyOrEmpty(Properties props, String key) {
		return (props.containsKey(key))?props.getProperty(key):"";
	}
	private void setHost(ServerType type, String host)
	{
		switch (type)
		{
		case CONTROL:
			controlHost = host;
			break;
		case SLAVE:
			slaveHost = host;
			break;
		case WEB:
			webHost = host;
			break;
		case WEBSTORE:
			webstoreHost = host;
			break;
		case API:
			apiHost = host;
			break;
		case DEVICE:
			deviceHost = host;
			break;
		}
	}
	/**
	 * Entries are keyed by name, so when two indexes share a name, the later entry is stored at
	 * the earlier one's position.
	 */
	private void addServer(ServerType type, ServerEntry server)
	{
		switch (type)
		{
		case CONTROL:
			controlServers.put(server.name, server);
			break;
		case SLAVE:
			slaveServers.put(server.name, server);
			break;
		case WEB:
			webServers.put(server.name, server);
			break;
		case WEBSTORE:
			webstoreServers.put(server.name, server);
			break;
		case API:
			apiServers.put(server.name, server);
			break;
		case DEVICE:
			deviceServers.put(server.name, server);
			break;
		}
	}
	/**
	 * Clearing props makes getProperty return "" until load runs again. The slave and device maps
	 * keep their entries.
	 */
	public void reset() {
		controlServers.clear();
		webServers.clear();
		webstoreServers.clear();
		apiServers.clear();
		props.clear();
	}

}
