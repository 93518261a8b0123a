/*
 * Wraps a native pool of UPnP port mappings for tcp or udp. A constructor may first send a
 * description to the library, then creates the pool with a port count. Creation errors are
 * printed, not thrown, and leave poolHandle at 0. lease_ports asks the library for a mapping and
 * returns it as a PortMapping; return_ports hands one back. destory frees the pool once and zeroes
 * the handle.
 */
package com.pellenor.p2p;

public class NativeUPnPPool {

	/**
	 * 0 means no pool, either before creation, after a failed creation, or after destory.
	 */
	private long poolHandle;
	private String protocol;
	/**
	 * lease_ports reads these two after a successful native lease to build its result.
	 */
	private short tmp_ePort;
	private short tmp_iPort;

	public class CreateException extends Exception {

		private static final long serialVersionUID = -4475958795173675801L;

		public CreateException() {
			super("cannnot create upnp pool:");
		}
	}

	static {
		try {
			System.loadLibrary("native-p2p-client");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	private native int setDescription(String description, int length);
	
	private native long createPool(String protocol);

	private native long createPoolWithPorts(int portCount, String protocol);

	private native int acquireports(long poolHandle, int portCount);

	private native int destoryPools(long poolHandle);
	
	private native int leaseMappingPorts(long poolHandle);

	private native int returnMappingPorts(long poolHandle, int iPort, int ePort);

	/**
	 * A protocol other than tcp or udp, in any case, leaves poolHandle 0 without an error. A null
	 * protocol throws NullPointerException, which the constructors catch and print.
	 */
	private void createUPnPPool(String protocol, int portCount)
			throws CreateException {
		if ((protocol.compareToIgnoreCase("tcp") == 0)
				|| (protocol.compareToIgnoreCase("udp") == 0)) {
			poolHandle = createPoolWithPorts(portCount, protocol);
			if (0 == poolHandle) {
				throw new CreateException();
			} else {
				this.protocol = protocol;
			}
		}
	}

	// call this function to force to release all the resources of this pool
	public void destory() {
		// The zero check plus resetting to 0 means destory and finalize free the native pool at
		// most once.
		if (0 != poolHandle) {
			try {
				destoryPools(poolHandle);
			} catch (Throwable e) {
			}
			poolHandle = 0;
		}
	}

	protected void finalize() throws Throwable {
		destory();
		super.finalize();
	}

	public int numberOfRemainingPortMappings() {
		// Always returns 0.
		return 0;
	}

	public NativeUPnPPool.PortMapping lease_ports() {
		// Any negative native result means no mapping was leased, so the caller gets null.
		if (leaseMappingPorts(poolHandle) < 0) {
			return null;
		} else {
			return new PortMapping(tmp_iPort, tmp_ePort);
		}
	}

	public void return_ports(short iPort, short ePort) {
		returnMappingPorts(poolHandle, iPort, ePort);
	}

	public class PortMapping {
		
		public short iPort;
		public short ePort;

		public PortMapping(short iPort, short ePort) {
			this.iPort = iPort;
			this.ePort = ePort;
		}
	}

	/**
	 * protocol: "tcp" or "udp"
	 * 
	 * @param protocol
	 * @param portCount
	 * @param description
	 */
	public NativeUPnPPool(String protocol, int portCount, String description) {
		// The description goes to the library before the pool is created.
		if (description != null)
			setDescription(description, description.length());
		try {
			createUPnPPool(protocol, portCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * protocol: "tcp" or "udp"
	 * 
	 * @param protocol
	 * @param portCount
	 */
	public NativeUPnPPool(String protocol, int portCount) {
		try {
			createUPnPPool(protocol, portCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
