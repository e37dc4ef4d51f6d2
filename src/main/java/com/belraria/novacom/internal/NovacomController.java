/*
 * Talks to a novacom daemon at a fixed host and port to list attached devices and to open device
 * objects. Each list query opens a fresh socket, reads the whole device list with packet mode off,
 * and closes it; no connection is kept between calls. A device is opened by building a
 * NovacomDevice from the host and the device info; the device's own port comes from that info. The
 * USB and TCP queries filter the full list by transport name.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Connects to a novacom controller on a host.
 * 
 */
public class NovacomController implements INovacomController
{
    private final String host;
    private final int port;

    /**
     * Obtain the device controller on a specific host.
     * 
     * @param host
     *            hostname, probably localhost
     * @param port
     *            port number
     */
    public NovacomController(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public INovacomDevice connectDefaultDevice() throws IOException, NovacomException
    {
        // The default device is the first entry, in the order the daemon lists them.
        NovaDeviceInfo[] devices = getDeviceList();
        if (devices.length > 0)
        {
            return connectToDevice(devices[0]);
        }
        else
        {
            throw new NovacomException(-1, "No devices attached on " + host + "@" + port);
        }
    }

    @Override
    public INovacomDevice connectToDevice(NovaDeviceInfo devInfo) throws IOException, NovacomException
    {
        // A null device info is rejected with error code -22 before any device object is built.
        if (devInfo == null)
            throw new NovacomException(-22, "Invalid device info(null)");
        return new NovacomDevice(host, devInfo);
    }

    @Override
    public NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException
    {
        Socket socket = new Socket(host, port);
        NovacomSocketStream stream = new NovacomSocketStream(socket, "Device List Stream");
        try
        {
            // The device list is read with packet mode turned off.
            stream.setPacketMode(false);
            NovacomDeviceList deviceList = new NovacomDeviceList(stream);
            return deviceList.getDevices();
        }
        finally
        {
            try
            {
                // A failure while closing is printed rather than thrown, so it cannot replace the
                // returned list or an exception already in flight.
                stream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private NovaDeviceInfo[] getDeviceListOnTransport(String transport) throws IOException, NovacomException
    {
        NovaDeviceInfo[] list = getDeviceList();
        ArrayList<NovaDeviceInfo> matching = new ArrayList<NovaDeviceInfo>(list.length);
        for (int i = 0; i < list.length; i++)
        {
            NovaDeviceInfo device = list[i];
            // The comparison starts from the requested transport, so a device whose transport is
            // null simply does not match.
            if (transport.equals(device.getTransport()))
            {
                matching.add(device);
            }
        }
        return matching.toArray(new NovaDeviceInfo[0]);
    }

    @Override
    public NovaDeviceInfo[] getDeviceListOnUsb() throws IOException, NovacomException
    {
        return getDeviceListOnTransport("usb");
    }

    @Override
    public NovaDeviceInfo[] getDeviceListOnTcp() throws IOException, NovacomException
    {
        return getDeviceListOnTransport("tcp");
    }

}
