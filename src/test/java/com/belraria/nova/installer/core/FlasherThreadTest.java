/*
 * Runs FlasherThread end to end against a scripted device with the sample builds packed by
 * packBuilds(). flasher() builds a thread from a base tar and the customization tar, sets the
 * options shared by these tests, and connects to the device. run() from LibraryTestBase drives the
 * thread and returns a Log of its events, percents and text. Each test either checks the files a
 * completed flash left on the device or checks the message returned by failure(log). base() writes
 * a variant tar so a test can drop or empty entries of the base build.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Before;
import org.junit.Test;

import standin.NovacomStandIn;

/**
 * FlasherThread flashes the stand-in's device with the sample builds (stubs/builds), set up the
 * way CardController sets it up.
 */
public class FlasherThreadTest extends LibraryTestBase {

    private File builds;
    private File customization;

    @Before
    public void packSampleBuilds() throws Exception {
        builds = packBuilds();
        customization = new File(builds, "customization.tar");
    }

    private FlasherThread flasher(File base) throws Exception {
        // Both models read tar files; the base is chosen per test, while the customization is
        // always the sample one.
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
                // The 21st failed attempt rethrows, after 20 sleeps of 250 ms, about 5 seconds in
                // all.
                if (i == 20) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        flasher.setDevice(device);
        return flasher;
    }

    /** A copy of the sample base build without the entries under skip and with the entry empty emptied. */
    private File base(String skip, String empty) throws IOException {
        // Every call overwrites the same variant.tar, so one test uses one variant at a time.
        File copy = new File(builds, "variant.tar");
        TarInputStream in = new TarInputStream(new FileInputStream(new File(builds, "base.tar")));
        TarOutputStream out = new TarOutputStream(new FileOutputStream(copy));
        TarEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // skip is matched as a name prefix, so 'modem/' drops every entry under the modem
            // folder.
            if (!entry.getName().startsWith(skip)) {
                if (entry.getName().equals(empty)) {
                    // An emptied entry keeps its header with size 0, and none of its contents are
                    // copied.
                    entry.setSize(0);
                    out.putNextEntry(entry);
                } else {
                    out.putNextEntry(entry);
                    in.copyEntryContents(out);
                }
                // Each kept entry is closed before the next one is read, in both branches.
                out.closeEntry();
            }
        }
        in.close();
        out.close();
        return copy;
    }

    @Test
    public void flashesTheDeviceFromItsOsToTheEnd() throws Exception {
        // The battery starts at 10, and by the end the flash must have raised it to at least 25.
        startStandIn("--battery", "10");
        FlasherThread flasher = flasher(new File(builds, "base.tar"));
        flasher.setCarrierList("row,sprint");
        flasher.setModelList("p100ueu");
        // The site name becomes a file under /usr/share/omadm on the root file system, and the URL
        // becomes its contents, as the last assertion checks.
        flasher.setSoftwareUpdateSite("production", "https://updates.example/location-dir/getdomain/");
        Log log = run(flasher);

        assertEquals(IFlasherLogger.FlashEvents.COMPLETED, log.last);
        assertEquals(Integer.valueOf(100), log.percents.get(log.percents.size() - 1));
        assertTrue(standIn.getBattery() >= 25);
        assertEquals(readFile(new File("stubs/builds/base/ramdisk.img")), readDevice("/.input/ramdisk"));
        // A 320 by 480 screen at 4 bytes a pixel: the flash must write the whole framebuffer,
        // 614400 bytes.
        assertEquals(320 * 480 * 4, deviceFile("/dev/fb0").length());
        // The trenchcoat model must list rootfs.img with size 97 in the root volume.
        assertTrue(readDevice("/.trenchcoat/model.xml").contains("<file name=\"rootfs.img\" size=\"97\" volume=\"root\"/>"));
        assertEquals(readFile(new File("stubs/builds/base/boot.bin")), readDevice("/.trenchcoat/boot.bin"));
        assertEquals(readFile(new File("stubs/builds/base/rootfs.img")), readDevice("/.trenchcoat/rootfs.img"));
        assertEquals(readFile(new File("stubs/builds/base/modem/CDMA.bin")), readDevice("/.input/PmModemUpdater"));
        assertEquals(readFile(new File("stubs/builds/customization/carrier-apps.ipk")), readDevice("/tmp/customization_ipkgs/carrier-apps.ipk"));
        assertTrue(readDevice("/tmp_rootfs/usr/lib/ipkg/status").contains("Package: carrier-settings"));
        assertEquals("https://updates.example/location-dir/getdomain/", readDevice("/tmp_rootfs/usr/share/omadm/production"));
    }

    @Test
    public void aDeviceTypeCarrierOrModelOutOfItsListStopsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        // Each row gives a device type, a carrier list and a model list, with more lists filled
        // from row to row; every row must stop with a token mismatch.
        String[][] lists = { { "pixie", "", "" }, { "castle", "sprint", "" }, { "castle", "row", "p100eww" } };
        for (int i = 0; i < lists.length; i++) {
            FlasherThread flasher = flasher(new File(builds, "base.tar"));
            flasher.setDeviceType(lists[i][0]);
            flasher.setCarrierList(lists[i][1]);
            flasher.setModelList(lists[i][2]);
            Log log = run(flasher);
            assertTrue(failure(log).startsWith("TOKEN MISMATCH: Failed to find match for"));
        }
        // No row may get as far as sending a trenchcoat command.
        assertFalse(deviceFile("/.input/trenchcoat").exists());
    }

    @Test
    public void aFailingTrenchcoatIsRetriedThenFailsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        FlasherThread flasher = flasher(new File(builds, "base.tar"));
        // the root volume no longer fits the device's store
        flasher.addToRootfsSize(Integer.MAX_VALUE);
        Log log = run(flasher);
        assertEquals("Trenchcoat failure, retries exhausted", failure(log));
        // Splitting on '<trenchcoat ' yields one more piece than there are occurrences, so 3 means
        // the command was sent three times before the flash failed.
        assertEquals(3, readDevice("/.input/trenchcoat").split("<trenchcoat ").length - 1);
    }

    @Test
    public void withoutModemFirmwareTheModemIsSkippedAndAFailedRomVerificationFailsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        // Dropping modem/ leaves no modem firmware, and emptying rootfs.img makes the ROM
        // verification fail.
        FlasherThread flasher = flasher(base("modem/", "rootfs.img"));
        // the device's PRODoID is in the list, its model is not
        flasher.setModelList("p101ueu-row");
        Log log = run(flasher);
        assertEquals("Base ROM Failed Verification", failure(log));
        assertFalse(deviceFile("/.input/PmModemUpdater").exists());
        assertTrue(readDevice("/tmp_rootfs/usr/lib/ipkg/status").contains("Package: carrier-apps"));
    }

    @Test
    public void aDeviceThatDoesNotReachTheRamdiskFailsAfterItsRetries() throws Exception {
        startStandIn("--state", "bootloader");
        // No entry name starts with '-', so nothing is dropped and only the ramdisk is emptied;
        // the device stays in the bootloader.
        Log log = run(flasher(base("-", "ramdisk.img")));
        assertEquals("the device isn't running the ramdisk as expected", failure(log));
        assertEquals(NovacomStandIn.State.BOOTLOADER, standIn.getState());
        // The ramdisk load must be started exactly twice before the flash gives up.
        assertEquals(2, log.text.toString().split("Starting: Loading Ramdisk").length - 1);
    }

    @Test
    public void aScreenPictureThatIsNotInTheJarFailsTheFlash() throws Exception {
        startStandIn("--state", "bootloader");
        FlasherThread flasher = flasher(new File(builds, "base.tar"));
        flasher.setScreenPicture("/resources/missing.png");
        assertEquals("screen picture not found", failure(run(flasher)));
    }
}
