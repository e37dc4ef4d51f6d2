package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.ice.tar.TarOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import standin.NovacomStandIn;
import standin.StandInTestBase;

/**
 * FlasherThread flashes the stand-in's device with the sample builds (stubs/builds), set up the
 * way CardController sets it up.
 */
public class FlasherThreadTest extends StandInTestBase {

    private File builds;
    private File customization;

    /** Follows the flash as the program's window does. */
    private static class Window implements IFlasherLogger {
        final List<Integer> percents = new Vector<Integer>();
        final StringBuffer log = new StringBuffer();
        volatile boolean completed = false;
        volatile Exception failure = null;

        public void logPrint(String data) {
            log.append(data);
        }

        public void logPrintln(String data) {
            log.append(data).append('\n');
        }

        public void postFlashEvent(FlashEvents event, Object data) {
            if (event == FlashEvents.PERCENT_UPDATE) {
                percents.add((Integer) data);
            } else if (event == FlashEvents.COMPLETED) {
                completed = true;
            } else {
                failure = (Exception) data;
            }
        }
    }

    @Before
    public void packBuilds() throws Exception {
        builds = folder.newFolder("builds");
        Process pack = new ProcessBuilder("sh", "stubs/builds/pack.sh", builds.getPath()).inheritIO().start();
        assertEquals(0, pack.waitFor());
        customization = new File(builds, "customization.tar");
    }

    private FlasherThread flasher(File base) throws Exception {
        FlasherThread flasher = new FlasherThread(new TarfileInstallerModel(base), new TarfileInstallerModel(customization));
        flasher.setDeviceType("castle");
        flasher.doVerifyRom(true);
        flasher.doForceModemUpdate(true);
        flasher.doSaveMsmPartition(true);
        INovacomDevice device = null;
        // after a failed flash the device may still be on its way back from a reboot
        for (int i = 0; device == null; i++) {
            try {
                device = connect();
            } catch (NovacomException e) {
                if (i == 20) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        flasher.setDevice(device);
        return flasher;
    }

    private Window run(FlasherThread flasher) throws Exception {
        Window window = new Window();
        flasher.setMainWindow(window);
        Thread thread = new Thread(flasher);
        thread.start();
        thread.join(120000);
        assertFalse("the flash still runs", thread.isAlive());
        return window;
    }

    /** A copy of the sample base build without the entries under skip and with the entry empty emptied. */
    private File base(String skip, String empty) throws IOException {
        File copy = new File(builds, "variant.tar");
        TarInputStream in = new TarInputStream(new FileInputStream(new File(builds, "base.tar")));
        TarOutputStream out = new TarOutputStream(new FileOutputStream(copy));
        TarEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (!entry.getName().startsWith(skip)) {
                if (entry.getName().equals(empty)) {
                    entry.setSize(0);
                    out.putNextEntry(entry);
                } else {
                    out.putNextEntry(entry);
                    in.copyEntryContents(out);
                }
                out.closeEntry();
            }
        }
        in.close();
        out.close();
        return copy;
    }

    private String read(String devicePath) throws IOException {
        return new String(Files.readAllBytes(deviceFile(devicePath).toPath()), "US-ASCII");
    }

    private static String sample(String path) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/builds", path).toPath()), "US-ASCII");
    }

    @Test
    public void flashesTheDeviceFromItsOsToTheEnd() throws Exception {
        startStandIn("--battery", "10");
        FlasherThread flasher = flasher(new File(builds, "base.tar"));
        flasher.setCarrierList("row,sprint");
        flasher.setModelList("p100ueu");
        flasher.setSoftwareUpdateSite("production", "https://updates.example/location-dir/getdomain/");
        Window window = run(flasher);

        assertNull(window.failure);
        assertTrue(window.completed);
        assertEquals(Integer.valueOf(100), window.percents.get(window.percents.size() - 1));
        assertTrue(standIn.getBattery() >= 25);
        assertEquals(sample("base/ramdisk.img"), read("/.input/ramdisk"));
        assertEquals(320 * 480 * 4, deviceFile("/dev/fb0").length());
        assertTrue(read("/.trenchcoat/model.xml").contains("<file name=\"rootfs.img\" size=\"97\" volume=\"root\"/>"));
        assertEquals(sample("base/boot.bin"), read("/.trenchcoat/boot.bin"));
        assertEquals(sample("base/rootfs.img"), read("/.trenchcoat/rootfs.img"));
        assertEquals(sample("base/modem/CDMA.bin"), read("/.input/PmModemUpdater"));
        assertEquals(sample("customization/carrier-apps.ipk"), read("/tmp/customization_ipkgs/carrier-apps.ipk"));
        assertTrue(read("/tmp_rootfs/usr/lib/ipkg/status").contains("Package: carrier-settings"));
        assertEquals("https://updates.example/location-dir/getdomain/", read("/tmp_rootfs/usr/share/omadm/production"));
    }

    @Test
    public void aDeviceTypeCarrierOrModelOutOfItsListStopsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        String[][] lists = { { "pixie", "", "" }, { "castle", "sprint", "" }, { "castle", "row", "p100eww" } };
        for (int i = 0; i < lists.length; i++) {
            FlasherThread flasher = flasher(new File(builds, "base.tar"));
            flasher.setDeviceType(lists[i][0]);
            flasher.setCarrierList(lists[i][1]);
            flasher.setModelList(lists[i][2]);
            Window window = run(flasher);
            assertTrue(window.failure.getMessage().startsWith("TOKEN MISMATCH: Failed to find match for"));
        }
        assertFalse(deviceFile("/.input/trenchcoat").exists());
    }

    @Test
    public void aFailingTrenchcoatIsRetriedThenFailsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        FlasherThread flasher = flasher(new File(builds, "base.tar"));
        // the root volume no longer fits the device's store
        flasher.addToRootfsSize(Integer.MAX_VALUE);
        Window window = run(flasher);
        assertEquals("Trenchcoat failure, retries exhausted", window.failure.getMessage());
        assertEquals(3, read("/.input/trenchcoat").split("<trenchcoat ").length - 1);
    }

    @Test
    public void withoutModemFirmwareTheModemIsSkippedAndAFailedRomVerificationFailsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        FlasherThread flasher = flasher(base("modem/", "rootfs.img"));
        // the device's PRODoID is in the list, its model is not
        flasher.setModelList("p101ueu-row");
        Window window = run(flasher);
        assertEquals("Base ROM Failed Verification", window.failure.getMessage());
        assertFalse(deviceFile("/.input/PmModemUpdater").exists());
        assertTrue(read("/tmp_rootfs/usr/lib/ipkg/status").contains("Package: carrier-apps"));
    }

    @Test
    public void aDeviceThatDoesNotReachTheRamdiskFailsAfterItsRetries() throws Exception {
        startStandIn("--state", "bootloader");
        Window window = run(flasher(base("-", "ramdisk.img")));
        assertEquals("the device isn't running the ramdisk as expected", window.failure.getMessage());
        assertEquals(NovacomStandIn.State.BOOTLOADER, standIn.getState());
        assertEquals(2, window.log.toString().split("Starting: Loading Ramdisk").length - 1);
    }
}
