/*
 * Stand-in: one command connection to the stand-in device (see NovacomStandIn). Not product code.
 *
 * The host sends "VERB SCHEME [ARGS...]\n"; the device answers "ok", "err ..." or "req:auth", and
 * after "ok" both sides speak the packet framing of com.belraria.novacom.internal. The device ends
 * each stream with the return code, as an out-of-band packet, and closes it.
 */
package standin;

import com.belraria.novacom.internal.OOBPacket;
import com.belraria.novacom.internal.PacketReader;
import com.belraria.novacom.internal.PacketWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

class DeviceConnection {

	private final NovacomStandIn device;
	private final Socket socket;
	private final PacketReader reader;
	private final PacketWriter writer;

	DeviceConnection(NovacomStandIn device, Socket socket) throws IOException {
		this.device = device;
		this.socket = socket;
		this.reader = new PacketReader(socket.getInputStream());
		this.writer = new PacketWriter(socket.getOutputStream());
	}

	static String readCommandLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		return line.toString("US-ASCII");
	}

	void run() throws IOException {
		String[] words = readCommandLine(socket.getInputStream()).split(" ");
		String verb = words[0];
		String scheme = words.length > 1 ? words[1] : "";
		String[] args = words.length > 2 ? Arrays.copyOfRange(words, 2, words.length) : new String[0];
		String path = scheme.substring(scheme.indexOf("://") + 3);
		boolean bootloader = device.getState() == NovacomStandIn.State.BOOTLOADER;

		if (device.needsLogin()) {
			reply("req:auth");
			return;
		}
		if ("run".equals(verb) && "/usr/bin/killall".equals(path) && Arrays.asList(args).contains("novacomd")) {
			// novacomd ends before it can answer
			return;
		}
		int rc;
		if ("get".equals(verb) && !bootloader) {
			InputStream file = device.openDeviceFile(path);
			if (file == null) {
				reply("err -2 no such file");
				return;
			}
			reply("ok");
			NovacomStandIn.copy(file, output());
			rc = 0;
		} else if ("put".equals(verb) && scheme.startsWith("file://") && !bootloader) {
			// the file is there from the start of the put, as the device's open makes it
			File target = device.file(path);
			target.getParentFile().mkdirs();
			OutputStream file;
			try {
				file = new FileOutputStream(target);
			} catch (IOException e) {
				reply("err -2 " + e.getMessage());
				return;
			}
			reply("ok");
			try {
				NovacomStandIn.copy(input(), file);
			} finally {
				file.close();
			}
			rc = 0;
		} else if (("put".equals(verb) || "boot".equals(verb)) && scheme.startsWith("mem://") && bootloader) {
			reply("ok");
			NovacomStandIn.copy(input(), device.file("/.input/ramdisk"), false);
			rc = 0;
			if ("boot".equals(verb)) {
				sendReturnCode(rc);
				// an empty ramdisk does not boot: the device comes back in the bootloader
				device.changeState(device.file("/.input/ramdisk").length() > 0 ? NovacomStandIn.State.INSTALLER
						: NovacomStandIn.State.BOOTLOADER);
				return;
			}
		} else if ("run".equals(verb) && bootloader && path.length() == 0) {
			reply("ok");
			rc = bootloaderCommand(readAll(input()).trim());
		} else if ("run".equals(verb) && !bootloader && path.length() > 0) {
			reply("ok");
			rc = device.programs.run(device, path, args, input(), output());
		} else if ("open".equals(verb) && scheme.startsWith("tty://") && !bootloader) {
			reply("ok");
			rc = terminal();
		} else if ("connect".equals(verb) && scheme.startsWith("tcp-port://") && !bootloader) {
			Socket target;
			try {
				target = new Socket("127.0.0.1", Integer.parseInt(path));
			} catch (IOException e) {
				reply("err -111 connection refused");
				return;
			}
			reply("ok");
			rc = join(target);
		} else {
			reply("err -1 unsupported in state " + device.getState());
			return;
		}
		sendReturnCode(rc);
	}

	private void reply(String line) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((line + "\n").getBytes("US-ASCII"));
		out.flush();
	}

	private void sendReturnCode(int rc) throws IOException {
		if (rc != Program.NO_RETURN_CODE) {
			writer.writeOutOfBand(new OOBPacket(OOBPacket.RETURN_CODE, rc, 0));
		}
	}

	/** The command's input: the data the host sends, until it closes its output (fileno 0). */
	private InputStream input() {
		return new InputStream() {
			private boolean ended = false;

			public int read() throws IOException {
				while (!ended) {
					if (!reader.atPacketStart()) {
						return reader.read();
					}
					int kind = reader.readPacket();
					if (kind < 0) {
						ended = true;
					} else if (kind == PacketWriter.OUT_OF_BAND) {
						Vector<OOBPacket> oob = reader.getOOBPackets();
						OOBPacket last = oob.lastElement();
						if (last.getMessageType() == OOBPacket.CLOSE_FILENO && last.getMessagePayload() == 0) {
							ended = true;
						}
					}
				}
				return -1;
			}
		};
	}

	/** The command's output: each write goes to the host as a data packet. */
	private OutputStream output() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				writer.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				writer.write(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			all.write(c);
		}
		return all.toString("US-ASCII");
	}

	/** The bootloader's command channel: one command, sent before the host closes its output. */
	private int bootloaderCommand(String command) throws IOException {
		StringBuilder answer = new StringBuilder();
		int rc = 0;
		if ("battery status".equals(command)) {
			answer.append("battery: present\npercentage: " + device.battery + "\n");
		} else if (command.startsWith("charging enable ")) {
			int wanted = Integer.parseInt(command.substring("charging enable ".length()).trim());
			print("charging enabled, target " + wanted + "%\n");
			while (device.battery < wanted) {
				device.battery = Math.min(100, device.battery + 5);
				print("battery [voltage=" + (3400 + device.battery * 8) + " p=" + device.battery
						+ " icon=104 type=2 fw=]\n");
				pause(100);
			}
		} else if ("reset".equals(command)) {
			answer.append("reset done\n");
		} else if ("auxsn read".equals(command)) {
			answer.append(device.auxSerialNumber + "\n");
		} else if (command.startsWith("auxsn write ")) {
			device.auxSerialNumber = command.substring("auxsn write ".length()).trim();
			answer.append(device.auxSerialNumber + "\n");
		} else if ("pcomm serial get".equals(command)) {
			answer.append(device.radioSerialNumber + "\n");
		} else {
			answer.append("unknown command: " + command + "\n");
			rc = 1;
		}
		print(answer.toString());
		return rc;
	}

	private void print(String text) throws IOException {
		if (text.length() > 0) {
			writer.write(text.getBytes("US-ASCII"));
		}
	}

	/** A shell on the terminal: each line the host types runs as a command; "exit" ends it. */
	private int terminal() throws IOException {
		InputStream in = input();
		OutputStream out = output();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c != '\r' && c != '\n') {
				line.append((char) c);
				continue;
			}
			String command = line.toString().trim();
			line.setLength(0);
			if ("exit".equals(command)) {
				break;
			}
			if (command.length() > 0) {
				device.programs.runCommandLine(device, command, out);
			}
		}
		return 0;
	}

	/** Joins the stream to a port on this machine: bytes pass both ways until that side closes. */
	private int join(final Socket target) throws IOException {
		final InputStream in = input();
		Thread toTarget = new Thread(new Runnable() {
			public void run() {
				try {
					OutputStream out = target.getOutputStream();
					int c;
					while ((c = in.read()) != -1) {
						out.write(c);
						out.flush();
					}
					target.shutdownOutput();
				} catch (IOException e) {
					// either side went away
				}
			}
		}, "stand-in connect");
		toTarget.setDaemon(true);
		toTarget.start();
		InputStream fromTarget = target.getInputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = fromTarget.read(buffer)) > 0) {
			writer.write(Arrays.copyOf(buffer, n));
		}
		target.close();
		return 0;
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// go on
		}
	}
}
