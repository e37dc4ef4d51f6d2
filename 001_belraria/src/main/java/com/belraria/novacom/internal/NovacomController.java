/*
 * Talks to a novacom service at a fixed host and port. Each time the device list is needed, it
 * fetches it over a fresh raw socket. It turns a listed device into a NovacomDevice on the same
 * host and that device's own port. The default device is the first list entry, and the USB-only
 * list keeps entries whose transport is "usb".
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class NovacomController implements INovacomController {

	public NovacomController(String host, int port) {
		this.host = host;
		this.port = port;
	}
	public INovacomDevice connectDefaultDevice() throws IOException, NovacomException {
		
		NovaDeviceInfo devices[] = getDeviceList();
		
		if (devices.length > 0) {
			return connectToDevice(devices[0]);
		}
		
		throw new NovacomException(-1,"No devices attached on " + host + "@" + port);
	}
	public INovacomDevice connectToDevice(NovaDeviceInfo devInfo)
			throws IOException, NovacomException {

		
		return new NovacomDevice(host, devInfo);
	}

	public NovaDeviceInfo[] getDeviceList() throws IOException,
			NovacomException {

		
		Socket socket = new Socket(host,port);
		NovacomSocketStream stream = new NovacomSocketStream(socket,"Device List Stream");
		// Raw mode: the device list is read without packet framing.
		stream.setPacketMode(false);
		NovacomDeviceList devicelist = new NovacomDeviceList(stream);
		NovaDeviceInfo[] list =  devicelist.getDevices();
		try {
			// A close failure is only printed; the list already read is still returned.
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public NovaDeviceInfo[] getDeviceListOnUsb() throws IOException, NovacomException {
		NovaDeviceInfo list[] = getDeviceList();
		ArrayList<NovaDeviceInfo> matching = new ArrayList<NovaDeviceInfo>(list.length);
		int i = 0;
		for (;i<list.length;i++) {
			NovaDeviceInfo device = list[i];
			if ("usb".equals(device.getTransport())) {
				matching.add(device);
			}
		}
		
		return matching.toArray(new NovaDeviceInfo[0]);
	}

	private final String host;
	private final int port;

}
