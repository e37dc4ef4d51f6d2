package com.belraria.novacom.internal;

import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The daemon's device list, read in raw mode: one device a line, its fields split by spaces:
 * port, UID, transport and machine name, then for a device in restricted mode its session id and
 * control port. The list ends with the stream.
 */
public class NovacomDeviceList {

	private final NovacomSocketStream stream;

	public NovacomDeviceList(NovacomSocketStream stream) {
		this.stream = stream;
	}

	public NovaDeviceInfo[] getDevices() throws IOException, NovacomException {
		ArrayList<NovaDeviceInfo> devices = new ArrayList<NovaDeviceInfo>();
		String line;
		while ((line = stream.readLine()).length() > 0) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			String[] fields = line.split("\\s+");
			try {
				if (fields.length == 4) {
					devices.add(new NovaDeviceInfo(Integer.parseInt(fields[0]), fields[1], fields[2],
							fields[3], null, 0));
				} else if (fields.length == 6) {
					devices.add(new NovaDeviceInfo(Integer.parseInt(fields[0]), fields[1], fields[2],
							fields[3], fields[4], Integer.parseInt(fields[5])));
				} else {
					throw new NovacomException(-71, "Unsupported device list line: " + line);
				}
			} catch (NumberFormatException e) {
				throw new NovacomException(-71, "Unsupported device list line: " + line);
			}
		}
		return devices.toArray(new NovaDeviceInfo[0]);
	}
}
