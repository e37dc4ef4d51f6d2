/*
 * Exercises the novacom client library against the device that StandInTestBase starts. The tests
 * cover listing and connecting, file transfer, programs, scripts, terminals, reboots through the
 * device states, error codes and restricted-mode login. Each test starts the device with the
 * options it needs, connects through Novacom.getController(), and checks both what the library
 * returns and the files written under the device folder, read through deviceFile. Streams that
 * send data follow write, then closeOutput, then waitForReturnCode, because the device ends each
 * stream with its return code.
 */
package com.belraria.novacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import standin.StandInTestBase;

/**
 * The novacom library's jobs, through NovacomController and NovacomDevice against the stand-in.
 */
public class NovacomDeviceTest extends StandInTestBase {

	/**
	 * An empty line marks the end. The lines are joined with no separator, so the expected texts
	 * ending in "\n" show that readLine keeps each line's newline.
	 */
	private static String readAll(INovacomStream stream) throws Exception {
		StringBuilder all = new StringBuilder();
		String line;
		while ((line = stream.readLine()).length() > 0) {
			all.append(line);
		}
		return all.toString();
	}

	@Test
	public void listsDevicesByTransportAndConnects() throws Exception {
		startStandIn("--transport", "tcp", "--name", "topaz");
		INovacomController controller = Novacom.getController();
		NovaDeviceInfo[] all = controller.getDeviceList();
		assertEquals(1, all.length);
		assertEquals("topaz", all[0].getMachineName());
		// Without a --session option the device has no session id.
		assertNull(all[0].getSessionId());
		assertEquals(1, controller.getDeviceListOnTcp().length);
		assertEquals(0, controller.getDeviceListOnUsb().length);
		INovacomDevice device = controller.connectToDevice(all[0]);
		// The connected device's port must match the one the device reports.
		assertEquals(standIn.getDevicePort(), device.getPort());
		assertTrue(device.isConnected());
	}

	@Test
	public void noDeviceGivesError() throws Exception {
		startStandIn();
		unplugDevice();
		try {
			Novacom.getController().connectDefaultDevice();
			fail();
		} catch (NovacomException e) {
			// With no device present, connectDefaultDevice throws with code -1.
			assertEquals(-1, e.getErrorCode());
		}
	}

	@Test
	public void putsAndGetsFiles() throws Exception {
		startStandIn();
		INovacomDevice device = connect();
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) {
			// i * 7 varies the bytes; for example i = 37 gives 259, which is stored as 3.
			data[i] = (byte) (i * 7);
		}
		INovacomStream put = device.putFile("/tmp/data.bin");
		put.write(data);
		// closeOutput ends the device's input, and only then does the device send return code 0.
		put.closeOutput();
		assertEquals(0, put.waitForReturnCode());
		put.close();
		assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(deviceFile("/tmp/data.bin").toPath())));

		// a source whose first read comes short is still sent whole
		put = device.putFile("/tmp/parts.bin");
		// The first source yields only 10 bytes, so write must keep reading across the
		// SequenceInputStream; it returns the total, 100000.
		assertEquals(data.length, put.write(new SequenceInputStream(new ByteArrayInputStream(data, 0, 10),
				new ByteArrayInputStream(data, 10, data.length - 10))));
		put.closeOutput();
		assertEquals(0, put.waitForReturnCode());
		put.close();
		assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(deviceFile("/tmp/parts.bin").toPath())));

		INovacomStream get = device.getFile("/tmp/data.bin");
		// The buffer is twice the file's size, so the assert shows that one read returns all
		// 100000 bytes.
		byte[] back = new byte[200000];
		assertEquals(data.length, get.read(back));
		assertEquals(0, get.waitForReturnCode());
		assertTrue(device.checkFile("/tmp/data.bin"));
		// A missing path gives false rather than an exception.
		assertFalse(device.checkFile("/tmp/none"));
	}

	@Test
	public void errReplyIsCommandError() throws Exception {
		startStandIn();
		try {
			connect().getFile("/no/such/file");
			fail();
		} catch (NovacomException e) {
			// A missing file makes getFile throw before any data arrives, with code -74.
			assertEquals(-74, e.getErrorCode());
		}
	}

	@Test
	public void runsProgramsAndScripts() throws Exception {
		startStandIn();
		INovacomDevice device = connect();
		INovacomStream stream = device.runProgram("/sbin/tokens", new String[] { "--list" });
		assertTrue(readAll(stream).contains("DMCARRIER = 'ROW'"));
		assertEquals(0, stream.waitForReturnCode());

		// test -e on a missing path returns 1, and waitForReturnCode passes that through instead
		// of throwing.
		assertEquals(1, device.runProgram("/usr/bin/test", new String[] { "-e", "/none" }).waitForReturnCode());
		// A null argument array is accepted.
		device.runProgramAndWait("/bin/true", null);

		// The script is put at /tmp/s.sh and run; the last check shows the file stays on the
		// device.
		stream = device.runScript("#!/bin/sh\n/sbin/tokens --list | /bin/grep DMMODEL\n", "/tmp/s.sh");
		assertEquals("0x0010 DMMODEL = 'P100UEU' (7)\n", readAll(stream));
		assertEquals(0, stream.waitForReturnCode());
		assertTrue(deviceFile("/tmp/s.sh").isFile());
	}

	@Test
	public void terminalRunsEachLineUntilExit() throws Exception {
		startStandIn();
		INovacomStream terminal = connect().openTerminal(0);
		// Each command ends with '\r', which the device's terminal treats as the end of a line;
		// "exit" ends the stream with code 0.
		terminal.write("/bin/uname -a\r/sbin/tokens --list | /bin/grep PRODoID\rexit\r".getBytes());
		assertEquals("Linux castle 2.6.24 #1 PREEMPT armv7l GNU/Linux\n0x0020 PRODoID = 'P101UEU-ROW' (11)\n", readAll(terminal));
		assertEquals(0, terminal.waitForReturnCode());
	}

	@Test
	public void statesAndReboots() throws Exception {
		startStandIn();
		INovacomDevice device = connect();
		assertEquals(Novacom.DeviceState.OS, device.getState());
		int osPort = device.getPort();

		// The stream is closed at once because tellbootie gives no return code, as
		// streamWithoutReturnCodeFails shows.
		device.runProgram("/sbin/tellbootie", new String[] { "recover" }).close();
		device.waitForDeviceToAppear(10000);
		// After the restart the device answers on another port.
		assertNotEquals(osPort, device.getPort());
		assertEquals(Novacom.DeviceState.BOOTLOADER, device.getState());

		INovacomStream ramdisk = device.putInMemory("", true);
		// The data must not be empty: the state check below expects INSTALLER.
		ramdisk.write("RAMDISK".getBytes());
		ramdisk.closeOutput();
		assertEquals(0, ramdisk.waitForReturnCode());
		device.waitForDeviceToAppear(10000);
		assertEquals(Novacom.DeviceState.INSTALLER, device.getState());
		assertEquals("RAMDISK", new String(Files.readAllBytes(deviceFile("/.input/ramdisk").toPath())));
	}

	@Test
	public void waitingForADeviceThatNeverComesBackTimesOut() throws Exception {
		startStandIn();
		INovacomDevice device = connect();
		try {
			// The device never leaves, so no reappearance comes within 1000 ms.
			device.waitForDeviceToAppear(1000);
			fail();
		} catch (NovacomException e) {
			assertEquals("Timeout waiting for device to appear", e.getMessage());
		}
	}

	@Test
	public void goneDeviceIsDisconnected() throws Exception {
		startStandIn();
		INovacomDevice device = connect();
		unplugDevice();
		// isConnected turns false when the device goes away, with no call in between.
		assertFalse(device.isConnected());
		try {
			device.getFile("/proc/cmdline");
			fail();
		} catch (NovacomException e) {
			assertEquals(-107, e.getErrorCode());
		}
	}

	@Test
	public void streamWithoutReturnCodeFails() throws Exception {
		startStandIn();
		INovacomStream stream = connect().runProgram("/sbin/tellbootie", new String[] { "recover" });
		try {
			// The device restarts without sending a return code, so waitForReturnCode throws
			// IOException.
			stream.waitForReturnCode();
			fail();
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().startsWith("No return code"));
		}
	}

	@Test
	public void killConnectionStopsTheDaemonAndNeedsOsOrRamdisk() throws Exception {
		startStandIn();
		connect().killConnection();
		// The first device is stopped and a new one started in the bootloader, where
		// killConnection must throw.
		standIn.stop();
		startStandIn("--state", "bootloader");
		try {
			connect().killConnection();
			fail();
		} catch (NovacomException e) {
			assertEquals("Cannot kill connection in anything but OS mode.", e.getMessage());
		}
	}

	@Test
	public void connectsToADevicePort() throws Exception {
		startStandIn();
		// Port 0 lets the system pick a free port.
		final ServerSocket echo = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = echo.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					int c;
					// Echoes bytes in upper case until a newline, then closes, which ends the
					// stream with code 0.
					while ((c = in.read()) != -1 && c != '\n') {
						out.write(Character.toUpperCase(c));
					}
					out.write('\n');
					s.close();
				} catch (Exception e) {
					// the test fails on its own
				}
			}
		}).start();
		INovacomStream stream = connect().connectDevicePort(echo.getLocalPort());
		stream.write("hello\n".getBytes());
		assertEquals("HELLO\n", stream.readLine());
		assertEquals(0, stream.waitForReturnCode());
		echo.close();
	}

	@Test
	public void restrictedModeNeedsTheRightPassword() throws Exception {
		startStandIn("--session", "s3ss10n", "--password", "secret");
		INovacomDevice device = connect();
		assertEquals("s3ss10n", device.getDeviceInfo().getSessionId());
		// A device with a session reports UNKNOWN until a login succeeds.
		assertEquals(Novacom.DeviceState.UNKNOWN, device.getState());
		// A wrong password returns false rather than throwing.
		assertFalse(device.devLogin("wrong"));
		assertTrue(device.devLogin("secret"));
		assertEquals(Novacom.DeviceState.OS, device.getState());
		assertTrue(device.devLogout());
		assertEquals(Novacom.DeviceState.UNKNOWN, device.getState());

		device.devPass("secret");
		// After devPass, devLogin(null) succeeds.
		assertTrue(device.devLogin(null));
		assertTrue(device.devLogout());
		// Tokens work like a login: a valid one gives OS, and removing it returns the device to
		// UNKNOWN.
		assertFalse(device.devAddToken("wrong"));
		assertTrue(device.devAddToken("secret"));
		assertEquals(Novacom.DeviceState.OS, device.getState());
		assertTrue(device.devRmToken("secret"));
		assertEquals(Novacom.DeviceState.UNKNOWN, device.getState());
	}

	@Test
	public void passwordNeedsRestrictedMode() throws Exception {
		startStandIn();
		INovacomDevice device = connect();
		try {
			device.devPass("secret");
			fail();
		} catch (NovacomException e) {
			// Without a session, devPass fails with -56 and devLogout returns false.
			assertEquals(-56, e.getErrorCode());
		}
		assertFalse(device.devLogout());
	}
}
