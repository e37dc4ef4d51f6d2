/*
 * Calls IcssUtilities the way a factory station would, against a scripted device from
 * LibraryTestBase, where an int result of 1 means success and 0 means failure. Device index 0 is
 * the one attached device, and index 1 names none. The tests cover connection checks and resets,
 * version strings read from the device, a ramdisk load from a base tar, and a full flash from a
 * single tar that holds both builds.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import standin.NovacomStandIn;

/**
 * IcssUtilities, as a factory station calls it, on the stand-in's device.
 */
public class IcssUtilitiesTest extends LibraryTestBase {

    @Test
    public void checksVersionsPowerCyclesAndResets() throws Exception {
        start("== /sbin/tokens --list\n> 0x0060 PalmSN = 'SN42'\n");
        writeDevice("/etc/palm-build-info", "PRODUCT_VERSION_STRING=Nova 1.4.5\nBUILDNUMBER=210\n");
        IcssUtilities icss = new IcssUtilities();
        assertEquals(1, icss.checkConnection(0));
        assertEquals(0, icss.checkConnection(1));
        assertEquals(0, icss.resetDevice(1));
        // The product version and the build number from palm-build-info are joined as 'version
        // (build)'.
        assertEquals("Nova 1.4.5 (210)", icss.getSwVersion());
        // The hardware version is the value of the PalmSN token listed by 'tokens --list'.
        assertEquals("SN42", icss.getHwVersion());
        assertEquals(1, icss.modemPowerCycle());
        assertEquals(1, icss.resetDevice(0));
        // Once the device is unplugged, the modem power cycle must fail with 0.
        unplugDevice();
        assertEquals(0, icss.modemPowerCycle());
    }

    @Test
    public void loadsTheRamdiskFromABuildFile() throws Exception {
        File builds = packBuilds();
        start("", "--state", "bootloader");
        IcssUtilities icss = new IcssUtilities();
        String base = new File(builds, "base.tar").getPath();
        // Index 1 names no device, so the load fails; index 0 loads the ramdisk and leaves the
        // device in the installer.
        assertEquals(0, icss.invokeRamdisk(base, 1));
        assertEquals(1, icss.invokeRamdisk(base, 0));
        assertEquals(NovacomStandIn.State.INSTALLER, standIn.getState());
        assertEquals(320 * 480 * 4, deviceFile("/dev/fb0").length());
        assertEquals("CDMA", icss.getModemUtilities().getModemType());
        // the device's tokens have no serial number token
        assertEquals("ENG", icss.getHwVersion());
    }

    /** The README's example: one build file holding both builds flashes the device. */
    @Test
    public void flashesTheDeviceFromOneBuildFile() throws Exception {
        File builds = packBuilds();
        // The single build tar holds the base as cust-castle and the customization as
        // sprint-castle, and the system's sh and tar pack it.
        String pack = "cd " + builds.getPath() + " && cp base.tar cust-castle && cp customization.tar sprint-castle"
                + " && tar cf build.tar cust-castle sprint-castle";
        assertEquals(0, new ProcessBuilder("sh", "-c", pack).inheritIO().start().waitFor());
        start("");

        IcssUtilities icss = new IcssUtilities();
        assertEquals(1, icss.checkConnection(0));
        assertEquals(1, icss.invokeSoftwareDownload(new File(builds, "build.tar").getPath(), 0));

        byte[] rootfs = java.nio.file.Files.readAllBytes(new File("stubs/builds/base/rootfs.img").toPath());
        // The flashed root image must match the sample rootfs.img byte for byte, compared as
        // US-ASCII text.
        assertEquals(new String(rootfs, "US-ASCII"), readDevice("/.trenchcoat/rootfs.img"));
        assertTrue(readDevice("/tmp_rootfs/usr/lib/ipkg/status").contains("Package: carrier-settings"));
    }
}
