/*
 * Stand-in for the novacom daemon on this machine and the one device it serves. Neither can be had
 * here: this plain replacement lets the project's own code run. It is not product code.
 *
 * The daemon lists the device on 127.0.0.1:6968. The device listens on a port of its own (a new one
 * each time it changes state), keeps a device folder (get reads from it, put writes into it, and
 * what programs read on their input is saved under .input/), and answers programs from the
 * profile (stubs/profile/programs/*.txt) or from the handlers in Programs.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NovacomStandIn {

	public static final int DAEMON_PORT = 6968;

	public enum State { OS, BOOTLOADER, INSTALLER }

	/** How long the device stays off the list while it changes state. */
	static final long REAPPEAR_DELAY = 700;

	private final File root;
	private final File profile;
	String uid = "5a1e0c3d9f2b4e6a8c0d1e2f3a4b5c6d7e8f9a0b";
	String machineName = "castle";
	String transport = "usb";
	String sessionId = null;
	String password = null;
	volatile State state = State.OS;
	/** Battery level in percent; it rises while the bootloader charges. */
	volatile int battery = 80;
	String auxSerialNumber = "AUX0000001";
	String radioSerialNumber = "RADIO000001";

	private volatile boolean loggedIn = false;
	private volatile String addedToken = null;
	private volatile boolean listed = true;
	private volatile boolean running = false;
	private ServerSocket daemonServer;
	private Thread daemonAcceptor;
	private ServerSocket deviceServer;
	private Thread deviceAcceptor;
	private ServerSocket controlServer;
	final Programs programs;

	public NovacomStandIn(File root, File profile) throws IOException {
		this.root = root;
		this.profile = profile;
		this.programs = new Programs(new File(profile, "programs"));
	}

	public static void main(String[] args) throws Exception {
		NovacomStandIn standIn = fromOptions(new File("target/device"), args);
		standIn.start();
		System.out.println("novacom stand-in: daemon on 127.0.0.1:" + DAEMON_PORT + ", device " + standIn.uid + " ("
				+ standIn.machineName + ") on port " + standIn.getDevicePort() + ", folder "
				+ standIn.root.getAbsolutePath());
	}

	/**
	 * A stand-in set up by options: --root DIR (the device folder), --profile DIR, --uid, --name,
	 * --transport usb|tcp, --session ID and --password PW (restricted mode), --state
	 * os|bootloader|installer, --battery PERCENT.
	 */
	public static NovacomStandIn fromOptions(File root, String[] args) throws IOException {
		File profile = new File("stubs/profile");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--root".equals(args[i])) {
				root = new File(args[i + 1]);
			} else if ("--profile".equals(args[i])) {
				profile = new File(args[i + 1]);
			}
		}
		NovacomStandIn standIn = new NovacomStandIn(root, profile);
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			if ("--uid".equals(args[i])) {
				standIn.uid = value;
			} else if ("--name".equals(args[i])) {
				standIn.machineName = value;
			} else if ("--transport".equals(args[i])) {
				standIn.transport = value;
			} else if ("--session".equals(args[i])) {
				standIn.sessionId = value;
			} else if ("--password".equals(args[i])) {
				standIn.password = value;
			} else if ("--state".equals(args[i])) {
				standIn.state = State.valueOf(value.toUpperCase());
			} else if ("--battery".equals(args[i])) {
				standIn.battery = Integer.parseInt(value);
			} else if (!"--root".equals(args[i]) && !"--profile".equals(args[i])) {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		return standIn;
	}

	public void start() throws IOException {
		running = true;
		if (!root.isDirectory() || root.list().length == 0) {
			copyTree(new File(profile, "device"), root);
		}
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		daemonServer = new ServerSocket(DAEMON_PORT, 50, loopback);
		daemonServer.setReuseAddress(true);
		if (sessionId != null) {
			controlServer = new ServerSocket(0, 50, loopback);
			serve(controlServer, new Handler() {
				public void handle(Socket socket) throws IOException {
					handleControl(socket);
				}
			});
		}
		openDevicePort();
		daemonAcceptor = serve(daemonServer, new Handler() {
			public void handle(Socket socket) throws IOException {
				OutputStream out = socket.getOutputStream();
				out.write(listing().getBytes("US-ASCII"));
				out.flush();
			}
		});
	}

	public void stop() {
		running = false;
		closePort(daemonServer, daemonAcceptor);
		closeQuietly(deviceServer);
		closeQuietly(controlServer);
	}

	public State getState() {
		return state;
	}

	public File getRoot() {
		return root;
	}

	public int getBattery() {
		return battery;
	}

	public synchronized int getDevicePort() {
		return deviceServer.getLocalPort();
	}

	/** The device leaves: it is no longer listed and its port is closed. */
	public synchronized void unplug() {
		listed = false;
		closePort(deviceServer, deviceAcceptor);
	}

	/** The device is plugged in again, on a new port. */
	public synchronized void plugIn() throws IOException {
		openDevicePort();
		listed = true;
	}

	/**
	 * Takes the device to another state the way a reboot does: it leaves the list for a moment and
	 * comes back on a new port, with the same UID.
	 */
	public void changeState(final State newState) {
		unplug();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(REAPPEAR_DELAY);
					state = newState;
					if (running) {
						plugIn();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "stand-in reboot").start();
	}

	// ---- the device folder ----

	/** Where a device path lies in the device folder. */
	public File file(String devicePath) {
		return new File(root, devicePath.startsWith("/") ? devicePath.substring(1) : devicePath);
	}

	/** The content of a device file as get serves it, or null when there is none. */
	InputStream openDeviceFile(String path) throws IOException {
		if ("/proc/cmdline".equals(path)) {
			String cmdline = state == State.INSTALLER ? "console=ttyS2 root=/dev/ram0 rw\n"
					: "console=ttyS2 root=/dev/mapper/store-root rootwait ro\n";
			return new java.io.ByteArrayInputStream(cmdline.getBytes("US-ASCII"));
		}
		File f = file(path);
		if (!f.isFile()) {
			return null;
		}
		return new FileInputStream(f);
	}

	boolean needsLogin() {
		return sessionId != null && !loggedIn && addedToken == null;
	}

	// ---- servers ----

	interface Handler {
		void handle(Socket socket) throws IOException;
	}

	private synchronized void openDevicePort() throws IOException {
		deviceServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		deviceAcceptor = serve(deviceServer, new Handler() {
			public void handle(Socket socket) throws IOException {
				new DeviceConnection(NovacomStandIn.this, socket).run();
			}
		});
	}

	private synchronized String listing() {
		if (!listed) {
			return "";
		}
		String line = getDevicePort() + " " + uid + " " + transport + " " + machineName;
		if (sessionId != null) {
			line += " " + sessionId + " " + controlServer.getLocalPort();
		}
		return line + "\n";
	}

	private Thread serve(final ServerSocket server, final Handler handler) {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					final Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						return;
					}
					Thread worker = new Thread(new Runnable() {
						public void run() {
							try {
								handler.handle(socket);
							} catch (IOException e) {
								// the host went away
							} finally {
								closeQuietly(socket);
							}
						}
					}, "stand-in connection");
					worker.setDaemon(true);
					worker.start();
				}
			}
		}, "stand-in port " + server.getLocalPort());
		acceptor.start();
		return acceptor;
	}

	private void handleControl(Socket socket) throws IOException {
		String[] words = DeviceConnection.readCommandLine(socket.getInputStream()).split(" ");
		boolean known = words.length >= 2 && words[1].equals("dev://" + uid);
		boolean hashOk = words.length >= 3 && words[2].equals(expectedHash());
		boolean ok = false;
		if (known && "login".equals(words[0]) && hashOk) {
			loggedIn = true;
			ok = true;
		} else if (known && "logout".equals(words[0])) {
			loggedIn = false;
			ok = true;
		} else if (known && "add".equals(words[0]) && hashOk) {
			addedToken = words[2];
			ok = true;
		} else if (known && "remove".equals(words[0]) && hashOk && addedToken != null) {
			addedToken = null;
			ok = true;
		}
		socket.getOutputStream().write((ok ? "ok\n" : "err -1\n").getBytes("US-ASCII"));
	}

	/** hex(SHA1(hex(SHA1(lowercase(UID) + password)) + session id)), as the host computes it. */
	private String expectedHash() {
		if (password == null) {
			return null;
		}
		return sha1Hex(sha1Hex(uid.toLowerCase() + password) + sessionId);
	}

	private static String sha1Hex(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("US-ASCII"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				hex.append(String.format("%02x", hash[i] & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void copyTree(File from, File to) throws IOException {
		to.mkdirs();
		File[] children = from.listFiles();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			File target = new File(to, children[i].getName());
			if (children[i].isDirectory()) {
				copyTree(children[i], target);
			} else {
				copy(new FileInputStream(children[i]), target, false);
			}
		}
	}

	static void copy(InputStream in, File target, boolean append) throws IOException {
		target.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(target, append);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Closes a port and waits for the thread blocked in its accept: only once that thread has let
	 * go of it is the port free and a connection to it refused.
	 */
	private static void closePort(ServerSocket server, Thread acceptor) {
		closeQuietly(server);
		try {
			if (acceptor != null) {
				acceptor.join(5000);
			}
		} catch (InterruptedException e) {
			// go on
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// nothing to do
		}
	}
}
