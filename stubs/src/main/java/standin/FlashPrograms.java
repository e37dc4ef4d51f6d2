/*
 * Stand-in: the device programs a flash runs on the stand-in device (see NovacomStandIn), answered
 * in code: trenchcoat, the modem updater, ipkg and integcheck. Not product code; nothing here runs
 * a device program on this machine.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FlashPrograms {

	/** What the stand-in device's store holds, in bytes: trenchcoat fails on volumes that need more. */
	static final long STORE_SIZE = 1L << 30;

	/** Where trenchcoat keeps the model it read and the files it wrote, in the device folder. */
	static final String TRENCHCOAT_DIR = "/.trenchcoat/";

	static void register(Programs programs) {
		// trenchcoat reads one line of XML, then exactly the bytes of each file it lists (the host
		// never closes its input), keeps them and reports its progress
		programs.register("/sbin/trenchcoat", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException {
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1 && c != '\n') {
					xml.write(c);
				}
				NovacomStandIn.copy(new ByteArrayInputStream(xml.toByteArray()), device.file(TRENCHCOAT_DIR + "model.xml"), false);
				Element model = parse(xml.toByteArray());
				NodeList files = model.getElementsByTagName("file");
				for (int i = 0; i < files.getLength(); i++) {
					Element file = (Element) files.item(i);
					long size = Long.parseLong(file.getAttribute("size"));
					OutputStream copy = new FileOutputStream(mkdirs(device.file(TRENCHCOAT_DIR + file.getAttribute("name"))));
					for (long n = 0; n < size && (c = in.read()) != -1; n++) {
						copy.write(c);
					}
					copy.close();
					print(out, "<INFO> " + (100 * (i + 1) / files.getLength()) + " percent complete\n");
				}
				long needed = 0;
				NodeList volumes = model.getElementsByTagName("volume");
				for (int i = 0; i < volumes.getLength(); i++) {
					needed += Long.parseLong(((Element) volumes.item(i)).getAttribute("size"));
				}
				if (needed > STORE_SIZE) {
					print(out, "<ERROR> the volumes need " + needed + " bytes, the store has " + STORE_SIZE + "\n");
					return 1;
				}
				return 0;
			}
		});
		// the modem updater takes the firmware on its input
		programs.register("/usr/bin/PmModemUpdater", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException {
				long size = 0;
				while (in.read() != -1) {
					size++;
				}
				print(out, "received " + size + " bytes of firmware\n");
				if (size == 0) {
					return 1;
				}
				print(out, "$ Your device is ready for use\n");
				return 0;
			}
		});
		// ipkg -force-overwrite -o ROOT install FILE: records the package in ROOT's package status
		programs.register("/usr/bin/ipkg", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException {
				String root = "/";
				for (int i = 0; i + 1 < args.length; i++) {
					if ("-o".equals(args[i])) {
						root = args[i + 1];
					}
				}
				File ipk = device.file(args[args.length - 1]);
				if (!ipk.isFile()) {
					print(out, "ipkg: " + args[args.length - 1] + ": no such file\n");
					return 1;
				}
				String name = ipk.getName().replaceAll("\\.ipk$", "");
				String status = "Package: " + name + "\nSize: " + ipk.length() + "\n\n";
				NovacomStandIn.copy(new ByteArrayInputStream(status.getBytes("US-ASCII")),
						device.file(root + "/usr/lib/ipkg/status"), true);
				print(out, "Installing " + name + " to " + root + "...\nConfiguring " + name + "\n");
				return 0;
			}
		});
		// integcheck verifies the root file system trenchcoat wrote: every file of the root volume
		programs.register("/usr/sbin/integcheck", new Program() {
			public int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException {
				File modelFile = device.file(TRENCHCOAT_DIR + "model.xml");
				if (!modelFile.isFile()) {
					print(out, "VERIFICATION FAILED: nothing was flashed\n");
					return 1;
				}
				NodeList files = parse(java.nio.file.Files.readAllBytes(modelFile.toPath())).getElementsByTagName("file");
				for (int i = 0; i < files.getLength(); i++) {
					Element file = (Element) files.item(i);
					if ("root".equals(file.getAttribute("volume"))
							&& device.file(TRENCHCOAT_DIR + file.getAttribute("name")).length() == 0) {
						print(out, "VERIFICATION FAILED: " + file.getAttribute("name") + " is empty\n");
						return 1;
					}
				}
				print(out, "integcheck: root file system verified\n");
				return 0;
			}
		});
	}

	static Element parse(byte[] xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
					.getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad trenchcoat model: " + e.getMessage());
		}
	}

	private static File mkdirs(File file) {
		file.getParentFile().mkdirs();
		return file;
	}

	private static void print(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("US-ASCII"));
	}
}
