/*
 * Stand-in: device programs that the library's scripts run (see NovacomStandIn). Not product code;
 * nothing here runs a program on this machine.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * /bin/echo as a device shell runs it, with "> FILE" and ">> FILE" (or ">>FILE") writing its line into the
 * device folder, so a script the host uploads leaves what it wrote where a test can read it.
 */
public class LibraryPrograms {

	static void register(Programs programs) {
		programs.register("/bin/echo", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < args.length; i++) {
					if (args[i].startsWith(">")) {
						boolean append = args[i].startsWith(">>");
						String path = args[i].substring(append ? 2 : 1);
						File file = device.file(path.length() > 0 ? path : args[i + 1]);
						file.getParentFile().mkdirs();
						OutputStream target = new FileOutputStream(file, append);
						target.write((line + "\n").getBytes("US-ASCII"));
						target.close();
						return 0;
					}
					line.append(line.length() > 0 ? " " : "").append(args[i]);
				}
				out.write((line + "\n").getBytes("US-ASCII"));
				return 0;
			}
		});
	}
}
