/*
 * Client of the novacom daemon: lists its devices, all of them or only those on USB or TCP, and
 * connects to one, either given or the default.
 */
package com.belraria.novacom;

import java.io.IOException;

public interface INovacomController {

	INovacomDevice connectDefaultDevice() throws IOException, NovacomException;

	INovacomDevice connectToDevice(NovaDeviceInfo devInfo) throws IOException, NovacomException;

	NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException;

	NovaDeviceInfo[] getDeviceListOnUsb() throws IOException, NovacomException;

	NovaDeviceInfo[] getDeviceListOnTcp() throws IOException, NovacomException;
}
