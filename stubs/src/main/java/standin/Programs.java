/*
 * Stand-in: the programs of the stand-in device (see NovacomStandIn). Not product code; nothing
 * here runs a device program on this machine.
 *
 * A program is answered by a handler registered here in code, else by the first matching entry of
 * the profile, else it prints nothing and returns 0. The profile is every *.txt file of
 * stubs/profile/programs, read in name order. An entry:
 *
 *   == /sbin/tokens --list        the command line (path and args, split by single spaces);
 *                                 a trailing * matches any command line that starts so
 *   state installer               optional: the entry applies only in this state
 *   > DMCARRIER = 'sprint'        an output line (any number of them)
 *   rc 0                          optional: the return code (0 when not given)
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Programs {

	static class Entry {
		String commandLine;
		String state;
		List<String> output = new ArrayList<String>();
		int rc = 0;
	}

	private final Map<String, Program> handlers = new HashMap<String, Program>();
	private final List<Entry> entries = new ArrayList<Entry>();

	Programs(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".txt")) {
					load(files[i]);
				}
			}
		}
		registerBuiltIns();
	}

	/** Adds (or replaces) the handler of a device program. */
	public void register(String path, Program program) {
		handlers.put(path, program);
	}

	private void load(File file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			Entry entry = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("== ")) {
					entry = new Entry();
					entry.commandLine = line.substring(3).trim();
					entries.add(entry);
				} else if (entry != null && line.startsWith(">")) {
					entry.output.add(line.length() > 1 ? line.substring(2) : "");
				} else if (entry != null && line.startsWith("rc ")) {
					entry.rc = Integer.parseInt(line.substring(3).trim());
				} else if (entry != null && line.startsWith("state ")) {
					entry.state = line.substring(6).trim().toUpperCase();
				}
			}
		} finally {
			in.close();
		}
	}

	/** Runs a device program; what it reads of its input is saved in the device folder. */
	public int run(NovacomStandIn device, String path, String[] args, InputStream in, OutputStream out)
			throws IOException {
		InputStream saved = savingInput(device, path, in);
		Program handler = handlers.get(path);
		if (handler != null) {
			return handler.run(device, args, saved, out);
		}
		StringBuilder commandLine = new StringBuilder(path);
		for (int i = 0; i < args.length; i++) {
			commandLine.append(' ').append(args[i]);
		}
		Entry entry = find(device, commandLine.toString());
		if (entry == null) {
			return 0;
		}
		for (int i = 0; i < entry.output.size(); i++) {
			out.write((entry.output.get(i) + "\n").getBytes("US-ASCII"));
		}
		return entry.rc;
	}

	private Entry find(NovacomStandIn device, String commandLine) {
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (entry.state != null && !entry.state.equals(device.getState().name())) {
				continue;
			}
			String key = entry.commandLine;
			if (key.equals(commandLine)
					|| (key.endsWith("*") && commandLine.startsWith(key.substring(0, key.length() - 1)))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Runs one shell command line: words split by spaces, with '...' quoting; "A | /bin/grep X"
	 * keeps the lines of A's output that hold X. Any other pipe is answered as one command line.
	 */
	public int runCommandLine(NovacomStandIn device, String commandLine, OutputStream out) throws IOException {
		int pipe = commandLine.indexOf(" | ");
		if (pipe >= 0 && commandLine.substring(pipe + 3).startsWith("/bin/grep ")) {
			List<String> grep = words(commandLine.substring(pipe + 3));
			ByteArrayOutputStream left = new ByteArrayOutputStream();
			runCommandLine(device, commandLine.substring(0, pipe), left);
			String pattern = grep.get(grep.size() - 1);
			int rc = 1;
			String[] lines = left.toString("US-ASCII").split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].contains(pattern)) {
					out.write((lines[i] + "\n").getBytes("US-ASCII"));
					rc = 0;
				}
			}
			return rc;
		}
		List<String> words = words(commandLine);
		if (words.isEmpty()) {
			return 0;
		}
		String[] args = words.subList(1, words.size()).toArray(new String[0]);
		return run(device, words.get(0), args, new java.io.ByteArrayInputStream(new byte[0]), out);
	}

	static List<String> words(String commandLine) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (int i = 0; i < commandLine.length(); i++) {
			char c = commandLine.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (c == '\\' && !quoted && i + 1 < commandLine.length()) {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(commandLine.charAt(++i));
			} else if (c == ' ' && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}

	private static InputStream savingInput(final NovacomStandIn device, String path, final InputStream in) {
		final File file = device.file("/.input/" + new File(path).getName());
		return new InputStream() {
			private OutputStream copy = null;

			public int read() throws IOException {
				int c = in.read();
				if (c != -1) {
					if (copy == null) {
						file.getParentFile().mkdirs();
						copy = new FileOutputStream(file, true);
					}
					copy.write(c);
				} else if (copy != null) {
					copy.close();
					copy = null;
				}
				return c;
			}

			public void close() throws IOException {
				if (copy != null) {
					copy.close();
					copy = null;
				}
			}
		};
	}

	private void registerBuiltIns() {
		// tellbootie reboots the device: it drops the connection and comes back in the new state
		register("/sbin/tellbootie", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) {
				if (args.length > 0 && "recover".equals(args[0])) {
					device.changeState(NovacomStandIn.State.BOOTLOADER);
				} else if (args.length > 0 && "reboot".equals(args[0])) {
					device.changeState(NovacomStandIn.State.OS);
					// reboot answers before the device goes down: its callers wait for the return code
					return 0;
				} else {
					return 1;
				}
				return NO_RETURN_CODE;
			}
		});
		// sh -c SCRIPT: the uploaded script is never run here; each of its lines is answered
		register("/bin/sh", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException {
				List<String> words = words(Programs.join(args));
				if (words.size() < 2 || !"-c".equals(words.get(0))) {
					return 2;
				}
				File script = device.file(words.get(1));
				if (!script.isFile()) {
					return runCommandLine(device, Programs.join(words.subList(1, words.size()).toArray(new String[0])), out);
				}
				BufferedReader lines = new BufferedReader(new java.io.InputStreamReader(new FileInputStream(script), "US-ASCII"));
				int rc = 0;
				try {
					String line;
					while ((line = lines.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0 && !line.startsWith("#")) {
							rc = runCommandLine(device, line, out);
						}
					}
				} finally {
					lines.close();
				}
				return rc;
			}
		});
		register("/usr/bin/test", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) {
				if (args.length == 2 && "-e".equals(args[0])) {
					return device.file(args[1]).exists() ? 0 : 1;
				}
				return 2;
			}
		});
		LibraryPrograms.register(this);
		FlashPrograms.register(this);
	}

	static String join(String[] words) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				joined.append(' ');
			}
			joined.append(words[i]);
		}
		return joined.toString();
	}
}
