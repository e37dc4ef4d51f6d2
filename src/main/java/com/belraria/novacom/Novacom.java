package com.belraria.novacom;

import com.belraria.novacom.internal.NovacomController;

/**
 * Entry point of the library: the controller of the novacom daemon that serves the devices.
 */
public class Novacom {

	/** The port the novacom daemon on this machine lists its devices on. */
	public static final int DEFAULT_PORT = 6968;

	public enum DeviceState { OS, INSTALLER, BOOTLOADER, UNKNOWN }

	public static INovacomController getController() {
		return getController("localhost", DEFAULT_PORT);
	}

	public static INovacomController getController(String host, int port) {
		return new NovacomController(host, port);
	}
}
