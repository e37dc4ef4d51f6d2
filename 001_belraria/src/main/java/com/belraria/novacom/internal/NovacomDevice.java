/*
 * Drives one device through a line-based command protocol. Each command opens a new socket to the
 * host on the device's port, sends "verb scheme args" in ASCII and expects a reply line starting
 * with "ok"; the socket is then returned wrapped in a NovacomSocketStream. File, terminal, program
 * and memory calls are thin wrappers over issueCommand. getState probes the device with file
 * reads. The connection checks ask the service on the default port for an entry with the same UID
 * and compare ports.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NovacomDevice implements INovacomDevice {
	private static final String ENCODING = "US-ASCII";
	private final String host;
	/**
	 * Not final: waitForDeviceToAppear replaces it, which changes the port every later command
	 * uses.
	 */
	NovaDeviceInfo devInfo;

	NovacomDevice(String host, NovaDeviceInfo devInfo) {
		this.host = host;
		this.devInfo = devInfo;
	}

	/**
	 * Holds no socket of its own; each returned stream owns its command's socket.
	 */
	public void close() {
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return devInfo.getPort();
	}

	public NovaDeviceInfo getDeviceInfo() {
		return devInfo;
	}

	/**
	 * Reads one reply line byte by byte, up to 1024 bytes or a newline. A reply not starting with
	 * "ok" becomes error -99, whose message drops the last byte read, normally the newline. End of
	 * stream before that gives -2.
	 */
	private void handleReply(Socket socket) throws NovacomException,IOException {


		InputStream input = socket.getInputStream();
		byte[] reply = new byte[1024];
		int i=0;
		int c;
		for (i=0;i<reply.length;) {
			c = input.read();
			
			if (c == -1) {
				throw new NovacomException(-2,"No data to read from socket");
			}
			
			reply[i++] = (byte) c;
			if (c == '\n') {
				break;
			}
			
		}

		if ((reply[0] != 'o') || (reply[1] != 'k')) {
			throw new NovacomException(-99,new String(reply,0,i - 1, ENCODING));
		}
	}

	/**
	 * Sends a command to the device and returns the stream for it.
	 * Failures are reported with a NovacomException.
	 * 
	 * @param verb
	 * @param scheme
	 * @param args
	 * @return The return stream
	 * @throws NovacomException
	 * @throws IOException
	 */
	
	INovacomStream issueCommand(String verb,String scheme,String args[]) throws NovacomException, IOException {
		StringBuffer cmd = new StringBuffer(verb);
		Socket socket;
		OutputStream output;
		
		synchronized(cmd) {
			cmd.append(" ");
			cmd.append(scheme);
			
			for (int i=0;(args!=null) && (i<args.length);i++) {
				cmd.append(" ");
				cmd.append(args[i]);
			}
			cmd.append("\n");

		}
		try {
			
			socket = new Socket(host,devInfo.getPort());
			output = socket.getOutputStream();
			output.write(cmd.toString().getBytes(ENCODING));
			
		} catch (IOException e) {
			// After a failed connect or write, the device list is checked. If the device is no
			// longer listed on its port, the error becomes -107; otherwise the original
			// IOException is rethrown.
			if (isConnected() == false) {
				NovacomException e2 = new NovacomException(-107, "Device has been disconnected. Command: " + cmd.toString()); // It is due to an unexpected disconnection.
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			} else {
				throw e;
			}
		}
	
		try {
			handleReply(socket);
		} catch(NovacomException e) {
			// The socket is closed here only on a failed reply; on success it passes to the
			// returned stream.
			socket.close();
			NovacomException e2 = new NovacomException(-99, "Command: " + cmd.toString() + " Reply:" + e.getMessage()); // Error Reply was returned.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	
		

		return	new NovacomSocketStream(socket,scheme);

	}
	public INovacomStream getFile(String path) throws NovacomException,
			IOException {
		return issueCommand("get","file://" + path,null);
	}

	public INovacomStream putFile(String path) throws NovacomException,
			IOException {
		return issueCommand("put","file://" + path,null);
	}

	public INovacomStream openTerminal(int tty) throws NovacomException,
			IOException {
		return issueCommand("open","tty://" + tty,null);
	}

	public INovacomStream runProgram(String path, String[] args)
			throws NovacomException, IOException {
		return issueCommand("run","file://" + path,args);

	}

	public INovacomStream putInMemory(long address, boolean boot)
			throws NovacomException, IOException {
		return putInMemory(Long.toString(address,16),boot);
	}

	public INovacomStream putInMemory(String address, boolean boot)
			throws NovacomException, IOException {
		String cmd = "put";

		if (boot) {
			cmd = "boot";
		}
		
		return issueCommand(cmd,"mem://" + address,null);

	}
	
	/**
	 * Any NovacomException during the probe counts as bootloader state. Only the first line of the
	 * kernel command line is read. "ram0" found after its first character means installer;
	 * anything else means OS.
	 */
	public Novacom.DeviceState getState() throws IOException {
		
		try {
			INovacomStream cmdstream;
			
			cmdstream = getFile("/proc/mounts");
			cmdstream.close();
			cmdstream = getFile("/proc/cmdline");

			String cmdline = cmdstream.readLine();
			if (cmdline.indexOf("ram0") <= 0) {
				cmdstream.close();
				return Novacom.DeviceState.OS;
			}

			cmdstream.close();	
			return Novacom.DeviceState.INSTALLER;
			
		} catch (NovacomException e) {
			return Novacom.DeviceState.BOOTLOADER;
		}
	}
	
	public void killConnection() throws IOException, NovacomException {
		Novacom.DeviceState deviceState = getState();
		if (deviceState != Novacom.DeviceState.OS && deviceState != Novacom.DeviceState.INSTALLER) {
			throw new NovacomException(-1,"Cannot kill connection in anything but OS mode.");
		}
		
		try {
			// Sends signal 15 to novacomd processes on the device. Error code -2 is taken as
			// success; any other NovacomException is rethrown.
			String args[] = {"-15","novacomd"};
			runProgram("/usr/bin/killall",args).close();
		} catch(NovacomException e) {
			if (e.getErrorCode() == -2) { // Nothing to read from the socket
				return;
			}
			throw e;
		}
		
	}
	
	public void waitForDeviceToAppear() throws IOException, NovacomException {
		waitForDeviceToAppear(180000);
	}
	
	/**
	 * Polls every 250 ms for a listed device with the same UID but a different port, then adopts
	 * that device's info. The timeout is checked after each sleep in which no device was found.
	 */
	public void waitForDeviceToAppear(long timeout) throws IOException, NovacomException {
		boolean devConnected = false;
		INovacomDevice newdev = null;
		INovacomController controller = Novacom.getController(host,Novacom.DEFAULT_PORT);
		long timeToTimeoutOn = System.currentTimeMillis() + timeout;
		do {
			
			NovaDeviceInfo devlist[] = controller.getDeviceList();
			
			for (int i=0;i<devlist.length;i++) {
				if (devlist[i].getUIDString().compareTo(devInfo.getUIDString()) == 0 &&
					devlist[i].getPort() != devInfo.getPort()) {
					devConnected = true;
					newdev = controller.connectToDevice(devlist[i]);
					break;
				}
			}
			
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
			
			// With a 1000 ms timeout and quick list calls, roughly four polls run before the -1
			// timeout is thrown.
			if (!devConnected && timeToTimeoutOn < System.currentTimeMillis()) {
				throw new NovacomException(-1,"Timeout waiting for device to appear");
			}
			
		} while (!devConnected);
		
		devInfo = newdev.getDeviceInfo();	
	}
	
	/**
	 * True only when the service lists this UID on the same port. A device that reappeared on
	 * another port counts as not connected until waitForDeviceToAppear adopts it.
	 */
	public boolean isConnected() throws IOException, NovacomException {
		boolean devConnected = false;
		INovacomController controller = Novacom.getController(host,Novacom.DEFAULT_PORT);

		NovaDeviceInfo devlist[] = controller.getDeviceList();

		for (int i=0;i<devlist.length;i++) {
			if (devlist[i].getUIDString().compareTo(devInfo.getUIDString()) == 0 &&
					devlist[i].getPort() == devInfo.getPort()) {
				devConnected = true;
				break;
			}
		}
		
		return devConnected;
	}

}
