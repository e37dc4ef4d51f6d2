/*
 * A connection to one device through the daemon. File transfers, terminals, programs, scripts,
 * putInMemory and device ports each hand back an INovacomStream for that command. The other calls
 * query the device's state or handle its password and tokens.
 */
package com.belraria.novacom;

import java.io.IOException;

public interface INovacomDevice {

	void close();

	String getHost();

	int getPort();

	NovaDeviceInfo getDeviceInfo();

	INovacomStream getFile(String path) throws NovacomException, IOException;

	INovacomStream putFile(String path) throws NovacomException, IOException;

	/**
	 * Returns a plain boolean and declares no exception, unlike getFile and putFile.
	 */
	boolean checkFile(String path);

	INovacomStream openTerminal(int tty) throws NovacomException, IOException;

	INovacomStream runProgram(String path, String[] args) throws NovacomException, IOException;

	/**
	 * Unlike runProgram, this hands back no stream, so the program's output and return code are
	 * not exposed.
	 */
	void runProgramAndWait(String path, String[] args) throws NovacomException, IOException;

	INovacomStream runScript(String script, String path) throws NovacomException, IOException;

	INovacomStream putInMemory(long address, boolean boot) throws NovacomException, IOException;

	INovacomStream putInMemory(String address, boolean boot) throws NovacomException, IOException;

	INovacomStream connectDevicePort(int port) throws NovacomException, IOException;

	/**
	 * Gives one of the four Novacom.DeviceState values: OS, INSTALLER, BOOTLOADER or UNKNOWN.
	 */
	Novacom.DeviceState getState() throws IOException;

	void killConnection() throws IOException, NovacomException;

	void waitForDeviceToAppear() throws IOException, NovacomException;

	void waitForDeviceToAppear(long timeout) throws IOException, NovacomException;

	boolean isConnected() throws IOException, NovacomException;

	void devPass(String devicePass) throws NovacomException;

	boolean devLogin(String devicePass) throws IOException, NovacomException;

	boolean devLogout() throws IOException, NovacomException;

	boolean devAddToken(String devicePass) throws IOException, NovacomException;

	boolean devRmToken(String devicePass) throws IOException, NovacomException;
}
