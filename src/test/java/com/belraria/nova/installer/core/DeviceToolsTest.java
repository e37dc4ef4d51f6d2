/*
 * Drives the installer's device utilities and update stages against a scripted device from
 * LibraryTestBase. Each test starts the device with start(), passing a command script and state
 * options, then seeds or removes device files with writeDevice() and deviceFile(). It then calls
 * MountUtils, BootieUtilities, DeviceInfo, RdxUtils or an updater stage, and checks what comes
 * back, what is logged or what is left on the device. Some tests switch the device state through
 * standIn and call waitForDeviceToAppear before using the device again. Tests that change a system
 * property put the old value back in a finally block.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.nova.installer.core.stages.A6UpdateStage;
import com.belraria.nova.installer.core.stages.FirmwareUpdateStage;
import com.belraria.nova.installer.core.stages.RdxUploadStage;
import com.belraria.nova.installer.core.stages.TouchPanelUpdateStage;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.File;

import org.junit.Test;

import standin.NovacomStandIn;

/**
 * The device utilities and stages other programs call, each on the stand-in's device.
 */
public class DeviceToolsTest extends LibraryTestBase {

    @Test
    public void mountsWithAndWithoutLvm() throws Exception {
        // In the script each '== ' line is a command the device answers, and the '> ' lines after
        // it are that command's output; the options start the device in the installer state.
        INovacomDevice device = start("== /usr/sbin/lvm.static vgchange -ay --ignorelockingfailure\n"
                + ">   2 logical volume(s) in volume group \"store\" now active\n"
                + "== /bin/mount -t ext3 /dev/mmcblk0p2 /tmp_rootfs\n"
                + "== /bin/mount -r -t ext3 /dev/mapper/store-root /tmp_rootfs\n"
                + "== /bin/mount -t vfat /dev/mapper/store-media /tmp_media\n"
                + "== /bin/mount*\n> mount: No such file or directory\n"
                + "== /bin/umount /dev/mapper/store-log\n> umount: cannot umount /dev/mapper/store-log\n",
                "--state", "installer");
        // Each MountUtils is built after lvm.static is removed or written back, so the two
        // instances see different devices, one without LVM and one with it.
        deviceFile("/usr/sbin/lvm.static").delete();

        // no lvm.static: the mmc partitions, and no media partition at all
        MountUtils plain = new MountUtils(device);
        plain.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, "/tmp_rootfs");
        plain.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, "/tmp_media");
        plain.umount(MountUtils.MountParts.ROOTFS);

        writeDevice("/usr/sbin/lvm.static", "lvm");
        MountUtils lvm = new MountUtils(device);
        // The extra true argument matches the read-only '-r' in the script's mount line for
        // /dev/mapper/store-root.
        lvm.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, "/tmp_rootfs", true);
        lvm.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, "/tmp_media");
        lvm.umount(MountUtils.MountParts.MEDIAFS);
        try {
            // VARFS has no exact line in the script, so the '/bin/mount*' entry answers it with
            // 'No such file or directory', which MountUtils must report as 'unable to mount'.
            lvm.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, "/tmp_var", true);
            fail("mounted although mount said No such file");
        } catch (NovacomException e) {
            assertEquals("unable to mount", e.getMessage());
        }
        // The time is taken before the umount so the assertion below can show that MountUtils
        // waited at least 1000 ms between its two refused attempts.
        long before = System.currentTimeMillis();
        try {
            lvm.umount(MountUtils.MountParts.LOGFS);
            fail("unmounted although umount refused twice");
        } catch (NovacomException e) {
            assertEquals("unmount failed", e.getMessage());
            assertTrue(System.currentTimeMillis() - before >= 1000);
        }
    }

    @Test
    public void bootieReadsAndWritesItsValuesAndForcesTheBootloader() throws Exception {
        // With no state option the device is outside the bootloader, which the one-argument
        // constructor refuses; '--battery 42' sets the level that checkPowerStatus must report.
        INovacomDevice device = start("", "--battery", "42");
        try {
            new BootieUtilities(device);
            fail("accepted a device outside the bootloader");
        } catch (NovacomException e) {
            assertEquals("Not in Bootie Mode", e.getMessage());
        }
        // Passing true makes the constructor move the device into the bootloader itself, as the
        // state check after it shows.
        BootieUtilities bootie = new BootieUtilities(device, true);
        assertEquals(NovacomStandIn.State.BOOTLOADER, standIn.getState());
        assertEquals("AUX0000001", bootie.readCciAuxSerialNumber().trim());
        // The write returns the value read back, and the next read must see it too.
        assertEquals("AUX0000777", bootie.writeCciAuxSerialNumber("AUX0000777").trim());
        assertEquals("AUX0000777", bootie.readCciAuxSerialNumber().trim());
        assertEquals("RADIO000001", bootie.readRadioSerialNumber().trim());
        assertEquals(Integer.valueOf(42), bootie.checkPowerStatus());
    }

    @Test
    public void deviceInfoInTheOsAndInTheInstaller() throws Exception {
        // buildInfo is reused later with 210 replaced by 211, so the installer-mode read can be
        // told apart from this OS-mode read.
        String buildInfo = "PRODUCT_VERSION_STRING=Nova 1.4.5\nBUILDNAME=Nova-Castle\nBUILDNUMBER=210\n";
        INovacomDevice device = start("== /usr/bin/PmModemInfo -e\n> $FW VERSION=1.2.3\n> $MODEM MODEL=CDMA\n"
                + "> $MEID=A0000012345678\n> ignored line\n"
                + "== /usr/bin/PmTpUpdater -g\n> 0x05A1\n"
                + "== /bin/ls -1 /usr/share/omadm/\n> tree.xml\n> beta\n> production\n");
        // a blank line ends each file
        writeDevice("/etc/palm-build-info", buildInfo + "\n");
        // The carrier and the customization version come from this file, so its BUILDNUMBER of 7
        // must not leak into getBuildVersion, which stays 210.
        writeDevice("/etc/palm/palm-customization-info", "CUSTOMIZATION=sprint\nBUILDNUMBER=7\n\n");
        writeDevice("/usr/bin/PmModemInfo", "");
        writeDevice("/usr/bin/PmTpUpdater", "");
        deviceFile("/usr/bin/pmmodempower").delete();

        DeviceInfo info = new DeviceInfo(device);
        assertEquals("Nova 1.4.5", info.getProductVersion());
        assertEquals("Nova-Castle", info.getBuildName());
        assertEquals("210", info.getBuildVersion());
        assertEquals("sprint", info.getCarrierName());
        assertEquals("7", info.getCustomizationVersion());
        // without pmmodempower the modem is not asked
        assertEquals("unknown", info.getModemType());
        // The touch panel version keeps the trailing newline of the 'PmTpUpdater -g' output.
        assertEquals("0x05A1\n", info.getTouchPanelFwVersion());
        assertEquals("beta", info.getSwUpdateServerFile());

        // in the installer it reads the root file system it mounts at /tmp_rootfs
        writeDevice("/usr/bin/pmmodempower", "");
        // In the installer the build info is read from the root file system mounted at
        // /tmp_rootfs, so only this copy carries 211.
        writeDevice("/tmp_rootfs/etc/palm-build-info", buildInfo.replace("210", "211"));
        standIn.changeState(NovacomStandIn.State.INSTALLER);
        // After the state change the test waits up to 10000 ms for the device to appear again
        // before building a new DeviceInfo.
        device.waitForDeviceToAppear(10000);
        long before = System.currentTimeMillis();
        info = new DeviceInfo(device);
        // Building DeviceInfo in the installer must take at least 10000 ms, and this assertion
        // keeps that wait in place.
        assertTrue(System.currentTimeMillis() - before >= 10000);
        assertEquals("211", info.getBuildNumber());
        // Now that pmmodempower exists the modem is asked, and the 'PmModemInfo -e' lines give the
        // type, the firmware and the MEID, while the unmatched line is ignored.
        assertEquals("CDMA", info.getModemType());
        assertEquals("1.2.3", info.getModemFwVersion());
        assertEquals("A0000012345678", info.getModemMeidOrImei());
    }

    @Test
    public void rdxFolderTakesFilesInTheInstallerOnly() throws Exception {
        // java.io.tmpdir points at a fresh folder so saveLogs and the upload stage see only the
        // four logs written here.
        File tmp = folder.newFolder("tmp");
        String tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            write(new File(tmp, "Installer-old.log"), "old");
            write(new File(tmp, "installer-mid.log"), "mid");
            write(new File(tmp, "installer-new.log"), "new");
            write(new File(tmp, "other.log"), "other");
            // The old log gets the earliest time and the mid log a later one, while the new log
            // keeps the current time, giving the order old, mid, new.
            new File(tmp, "Installer-old.log").setLastModified(1000000000000L);
            new File(tmp, "installer-mid.log").setLastModified(1100000000000L);
            // The test expects palmInstallerError0 and palmInstallerError1, which the upload later
            // shows hold old and mid, and no index 2, so the newest log is not saved; other.log
            // does not match and is ignored.
            RdxUtils.saveLogs("INSTALLER");
            assertTrue(new File(tmp, "palmInstallerError0.log").isFile());
            assertFalse(new File(tmp, "palmInstallerError2.log").exists());

            INovacomDevice device = start("");
            // Built without a device and while the device is not in the installer, the call must
            // copy nothing; the 300 ms sleep gives a stray copy time to appear.
            new RdxUtils().putFileInRdxFolder(new File(tmp, "other.log").getPath());
            Thread.sleep(300);
            assertFalse(deviceFile("/tmp_varfs/misc/other.log").exists());

            standIn.changeState(NovacomStandIn.State.INSTALLER);
            device.waitForDeviceToAppear(10000);
            new RdxUtils(device).putFileInRdxFolder(new File(tmp, "other.log").getPath());
            assertEquals("other", readDevice("/tmp_varfs/misc/other.log"));
            // The upload stage copies the saved palmInstallerError logs from the temporary folder
            // into /tmp_varfs/misc.
            RdxUploadStage upload = new RdxUploadStage(device);
            upload.run();
            assertEquals("old", readDevice("/tmp_varfs/misc/palmInstallerError0.log"));
            assertEquals("mid", readDevice("/tmp_varfs/misc/palmInstallerError1.log"));
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
        }
    }

    @Test
    public void updaterStagesRunWhatTheDeviceHas() throws Exception {
        // PmA6Updater rejects '-a', so the stage must retry with the firmware file path;
        // PmTpUpdater answers '--auto-update' on a normal run and '-a -f' on a forced one.
        INovacomDevice device = start("== /usr/bin/PmFirmwareUpdater\n> firmware is current\n"
                + "== /usr/bin/PmA6Updater -a\n> /usr/bin/PmA6Updater: invalid option -- a\n"
                + "== /usr/bin/PmA6Updater /lib/firmware/a6_firmware.txt\n> a6 programmed\n"
                + "== /usr/bin/PmTpUpdater --auto-update\n> touch panel up to date\n"
                + "== /usr/bin/PmTpUpdater -a -f\n> touch panel reflashed\n",
                "--state", "installer", "--name", "topaz");
        // One Log gathers the progress text of every stage, so later assertions also search
        // earlier output.
        Log log = new Log();
        // The first run comes before the updater file exists on the device, so the stage only logs
        // that there is no firmware update.
        FirmwareUpdateStage firmware = new FirmwareUpdateStage(null, device);
        firmware.setProgressHandler(log);
        firmware.run();
        assertTrue(log.text.toString().contains("Firmware Updater: No firmware update for this device"));
        writeDevice(FirmwareUpdateStage.FIRMWARE_UPDATER, "");
        firmware.run();
        assertTrue(log.text.toString().contains("Firmware Updater: firmware is current"));

        A6UpdateStage a6 = new A6UpdateStage(device);
        a6.setProgressHandler(log);
        a6.run();
        // The retry message and the result of the second command must appear on consecutive lines.
        assertTrue(log.text.toString().contains("A6 Updater: Retry A6 updater with old options\nA6 Updater: a6 programmed"));

        TouchPanelUpdateStage touchPanel = new TouchPanelUpdateStage(device);
        touchPanel.setProgressHandler(log);
        touchPanel.run();
        // The forced run must send '-a -f' instead of '--auto-update'.
        touchPanel.setForceUpdate(true);
        touchPanel.run();
        assertTrue(log.text.toString().contains("Touch Panel Updater: touch panel up to date"));
        assertTrue(log.text.toString().contains("Touch Panel Updater: touch panel reflashed"));
    }
}
