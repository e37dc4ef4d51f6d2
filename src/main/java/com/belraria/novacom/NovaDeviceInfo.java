package com.belraria.novacom;

/**
 * One device as the daemon lists it. The session id and control port are set only for a device
 * in restricted mode.
 */
public class NovaDeviceInfo {

	private final int port;
	private final String uid;
	private final String transport;
	private final String machineName;
	private final String sessionId;
	private final int ctrlPort;

	public NovaDeviceInfo(int port, String uid, String transport, String machineName, String sessionId,
			int ctrlPort) {
		this.port = port;
		this.uid = uid;
		this.transport = transport;
		this.machineName = machineName;
		this.sessionId = sessionId;
		this.ctrlPort = ctrlPort;
	}

	public int getPort() {
		return port;
	}

	public String getUIDString() {
		return uid;
	}

	public String getTransport() {
		return transport;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getCtrlPort() {
		return ctrlPort;
	}
}
