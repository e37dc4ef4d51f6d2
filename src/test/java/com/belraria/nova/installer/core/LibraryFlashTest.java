/*
 * Exercises FlasherThread's optional behaviour and its data migration stages against a scripted
 * device with the sample base and customization tars. flasher() builds a thread on those tars for
 * a given device. Each test sets options, runs the thread with run(), and checks the Log's last
 * event, its text or the failure message, along with the files the flash left on the device. The
 * window test needs a display: it runs the flash on its own thread, finds the Restore button with
 * button() and find(), and clicks it on the Swing event thread. The last test runs the migration
 * stages on their own to check how exit codes become errors.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.nova.installer.core.stages.BaseStage;
import com.belraria.nova.installer.core.stages.DataPreCheckStage;
import com.belraria.nova.installer.core.stages.DataRestoreStage;
import com.belraria.nova.installer.core.stages.DataSaveStage;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * FlasherThread's options and the flash's other jobs, each through run() on the stand-in's device
 * with the sample builds (stubs/builds).
 */
public class LibraryFlashTest extends LibraryTestBase {

    /**
     * Scripts the three recovery commands used by the migration stages; each prints a line that
     * the stage logs under its own name.
     */
    private static final String MIGRATION = "== /usr/local/sbin/recovery/pre_check.sh\n> pid is 42\n> data found\n"
            + "== /usr/local/sbin/recovery/data_save.sh\n> saved\n"
            + "== /usr/local/sbin/recovery/data_restore.sh\n> restored\n";

    private File builds;

    @Before
    public void packSampleBuilds() throws Exception {
        builds = packBuilds();
    }

    /**
     * Unlike FlasherThreadTest this sets no device type, carrier or model list and makes no retry
     * loop, since each test has just started the device.
     */
    private FlasherThread flasher(INovacomDevice device) {
        FlasherThread flasher = new FlasherThread(new TarfileInstallerModel(new File(builds, "base.tar")),
                new TarfileInstallerModel(new File(builds, "customization.tar")));
        flasher.setDevice(device);
        return flasher;
    }


    @Test
    public void optionsSkipAndAddStages() throws Exception {
        INovacomDevice device = start("== /usr/local/sbin/recovery/save_logs.sh\n> logs saved\n",
                "--state", "bootloader", "--battery", "10");
        // The post-flash script ends up on the device as /tmp/postflashscript.sh, and when run
        // there it appends to /tmp/postflash.log.
        File script = new File(folder.getRoot(), "post.sh");
        write(script, "#!/bin/sh\n/bin/echo post flash ran >> /tmp/postflash.log\n");
        FlasherThread flasher = flasher(device);
        // The battery check is skipped, so the level stays at 10; the modem, touch panel and
        // first-use steps are skipped as well.
        flasher.doSkipBatteryCheck(true);
        flasher.doSkipModemUpdate(true);
        flasher.doSkipTouchpanelUpdate(true);
        flasher.doSkipFirstUse(true);
        // The developer mode value is trimmed and written to novacom-enabled with a newline.
        flasher.setDeveloperMode(" usb ");
        // boot.bin as mass storage data is placed in the media volume, as the model.xml check
        // shows.
        flasher.setMassStorageData("boot.bin");
        flasher.setPostFlashScript(script.getPath());
        flasher.setSideload(new ResourceInTarInstallerModel(new File(builds, "customization.tar"), "carrier-apps.ipk"));
        flasher.setSaveLogsStage(true);
        flasher.setRestoreLogsStage(true);
        flasher.setDelAppDir(false);
        flasher.setScreenPicture("/resources/bg1.png");
        // The expected root volume size of 1052672 is 4096 more than 1048576.
        flasher.addToRootfsSize(4096);
        Log log = run(flasher);

        assertEquals(IFlasherLogger.FlashEvents.COMPLETED, log.last);
        String text = log.text.toString();
        assertEquals(10, standIn.getBattery());
        assertFalse(deviceFile("/.input/PmModemUpdater").exists());
        assertFalse(text.contains("Starting: Touch Panel Updater"));
        assertFalse(text.contains("Starting: AppDeletion"));
        assertTrue(text.contains("SaveLogsBeforeFlash: logs saved"));
        // Skipping first use leaves this marker file, as if first use had already run.
        assertTrue(deviceFile("/tmp_varfs/luna/preferences/ran-first-use").isFile());
        assertEquals("usb\n", readDevice("/tmp_varfs/gadget/novacom-enabled"));
        String model = readDevice("/.trenchcoat/model.xml");
        assertTrue(model.contains("<volume name=\"root\" size=\"1052672\"/>"));
        assertTrue(model.contains("<file name=\"boot.bin\" size=\"89\" volume=\"media\"/>"));
        assertFalse(model.contains("preserveMedia"));
        assertEquals(readFile(new File("stubs/builds/customization/carrier-apps.ipk")),
                readDevice("/tmp/sideload/carrier-apps.ipk"));
        assertTrue(readDevice("/tmp/postflashscript.sh").endsWith("/tmp/postflash.log\n"));
        assertEquals("post flash ran\n", readDevice("/tmp/postflash.log"));
        assertTrue(readDevice("/tmp_var/palm/event.d/uploadLog").startsWith("start on stopped finish\n"));
        // the whole screen is the picture, not the small default one
        byte[] frame = readDevice("/dev/fb0").getBytes("ISO-8859-1");
        int painted = 0;
        for (int i = 0; i < frame.length; i++) {
            painted += (frame[i] != 0) ? 1 : 0;
        }
        assertTrue(painted > 64 * 64 * 4);
    }

    @Test
    public void fromTheRamdiskWithAForcedTouchPanelAndAnUnsupportedSite() throws Exception {
        INovacomDevice device = start("== /usr/bin/PmTpUpdater -a -f\n> touch panel reflashed\n", "--state", "installer");
        FlasherThread flasher = flasher(device);
        // The device is already in the installer, so no ramdisk is sent, as the check on
        // /.input/ramdisk confirms.
        flasher.setLoadRamdisk(false);
        flasher.doForceTouchpanelUpdate(true);
        flasher.doSaveMsmPartition(false);
        // The false flag marks the site as unsupported, which the flash reports in
        // ndi_settings.log with the label, the URL and the omadm file name.
        flasher.setSoftwareUpdateSite("beta", "https://beta.example/", "Beta site", false);
        Log log = run(flasher);

        assertEquals(IFlasherLogger.FlashEvents.COMPLETED, log.last);
        assertFalse(deviceFile("/.input/ramdisk").exists());
        assertTrue(log.text.toString().contains("Touch Panel Updater: touch panel reflashed"));
        assertTrue(readDevice("/.trenchcoat/model.xml").contains("preserveMedia=\"false\""));
        assertEquals("https://beta.example/", readDevice("/tmp_rootfs/usr/share/omadm/beta"));
        assertTrue(readDevice("/tmp_logfs/ndi_settings.log").startsWith("WARNING: unsupported update site selected\n"
                + "label is Beta site\nurl is https://beta.example/\nfile name is /usr/share/omadm/beta\n"));
    }

    @Test
    public void theBuildCheckAndTheRootfsLimitStopTheFlash() throws Exception {
        INovacomDevice device = start("", "--state", "bootloader");
        FlasherThread flasher = flasher(device);
        // With the build check on and no cloud check, the build is refused outright.
        flasher.setCheckFlash(true);
        assertEquals("UNAUTHORIZED BUILD: This WOS build is not authorized to flash this device. Exiting!!",
                failure(run(flasher)));

        // Opening and then closing a server socket gives a local port that nothing listens on, so
        // the cloud check hits an IOException.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        flasher = flasher(device);
        flasher.setCheckFlash(true);
        flasher.docheckCloud(true);
        flasher.setBuildNumber("210");
        flasher.setProdFile("127.0.0.1:" + closed.getLocalPort());
        Log log = run(flasher);
        assertTrue(failure(log).startsWith("UNAUTHORIZED BUILD: This WOS build had an IOException"));
        // The logged request ends with the build number 210 set above.
        assertTrue(log.text.toString().contains("URL :https://127.0.0.1:" + closed.getLocalPort()
                + "/csext/verifyWOD?nduId=5a1e0c3d9f2b4e6a8c0d1e2f3a4b5c6d7e8f9a0b&dmset1=base-dmset-1"
                + "&dmset2=cust-dmset-1&build=210"));

        flasher = flasher(device);
        flasher.doVerifyRfsSize(true);
        // Taking 1048576 off the root size makes the size check fail before any trenchcoat command
        // is sent.
        flasher.addToRootfsSize(-1048576);
        assertEquals("resizing root partition to fit the RFS, contents of /media/internal will be lost",
                failure(run(flasher)));
        assertFalse(deviceFile("/.input/trenchcoat").exists());
    }

    @Test
    public void aPackageOrSideloadTheDeviceRefusesFailsTheFlash() throws Exception {
        INovacomDevice device = start("", "--state", "bootloader");
        // a file stands where the upload's folder should be, so the device refuses the upload
        writeDevice("/tmp/customization_ipkgs", "not a folder");
        // The failure message quotes the put command followed by the device's reply.
        assertTrue(failure(run(flasher(device))).startsWith("Command: put file:///tmp/customization_ipkgs/carrier-apps.ipk. Reply:"));

        deviceFile("/tmp/customization_ipkgs").delete();
        // The customization folder is restored first, so only the sideload upload is refused this
        // time.
        writeDevice("/tmp/sideload", "not a folder");
        FlasherThread flasher = flasher(device);
        flasher.setSideload(new ResourceInTarInstallerModel(new File(builds, "customization.tar"), "carrier-apps.ipk"));
        assertTrue(failure(run(flasher)).startsWith("Command: put file:///tmp/sideload/carrier-apps.ipk. Reply:"));
    }

    @Test
    public void inCommandLineModeGoingBackRestoresThePreviousBuildAndItsData() throws Exception {
        INovacomDevice device = start(MIGRATION, "--state", "bootloader");
        FlasherThread flasher = flasher(device);
        // In command-line mode no window asks, and the go-back flag switches the flash to the
        // previous builds set below, with save and restore running.
        flasher.setDataMigrationStages(true);
        flasher.setCmdLineModeFlag(true);
        flasher.setGoBackFlag(true);
        flasher.setPrevBaseAndCust(new TarfileInstallerModel(new File(builds, "base.tar")),
                new TarfileInstallerModel(new File(builds, "customization.tar")));
        Log log = run(flasher);

        assertEquals(IFlasherLogger.FlashEvents.COMPLETED, log.last);
        String text = log.text.toString();
        assertTrue(text.contains("DataPreCheckStage: data found"));
        assertTrue(text.contains("switching to previous version of Base and Customizations"));
        assertTrue(text.contains("DataSaveStage: saved"));
        assertTrue(text.contains("DataRestoreStage: restored"));
    }

    @Test
    public void theWindowAsksAndTheFlashWaitsForTheAnswer() throws Exception {
        // The test is skipped on headless machines because the choice is shown in a window.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        INovacomDevice device = start(MIGRATION, "--state", "bootloader");
        FlasherThread flasher = flasher(device);
        flasher.setDataMigrationStages(true);
        flasher.setPrevBaseAndCust(new TarfileInstallerModel(new File(builds, "base.tar")),
                new TarfileInstallerModel(new File(builds, "customization.tar")));
        Log log = new Log();
        flasher.setMainWindow(log);
        Thread thread = new Thread(flasher);
        thread.start();
        AbstractButton restore = null;
        // The test polls every 100 ms, for up to 30 seconds, for a Restore button that is showing.
        for (int i = 0; i < 300 && restore == null; i++) {
            Thread.sleep(100);
            restore = button("Restore");
        }
        // One more second passes, and the flash must still be waiting on the question without
        // having started DataSaveStage.
        Thread.sleep(1000);
        assertTrue(thread.isAlive());
        assertFalse(log.text.toString().contains("Starting: DataSaveStage"));
        final AbstractButton click = restore;
        // The click runs on the event thread, and the test waits until it has been handled.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                click.doClick();
            }
        });
        // The test waits up to two minutes for the flash to finish after the answer.
        thread.join(120000);
        assertEquals(IFlasherLogger.FlashEvents.COMPLETED, log.last);
        assertTrue(log.text.toString().contains("User chose to restore the device to previous stable build"));
        assertTrue(log.text.toString().contains("DataRestoreStage: restored"));
    }

    /**
     * Only showing windows are searched, and the first button whose text matches exactly is
     * returned, or null if there is none.
     */
    private static AbstractButton button(String text) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            AbstractButton found = windows[i].isShowing() ? find(windows[i], text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AbstractButton find(Container container, String text) {
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof AbstractButton && text.equals(((AbstractButton) components[i]).getText())) {
                return (AbstractButton) components[i];
            }
            // A button is a Container too, so the search also descends into it after it fails to
            // match.
            if (components[i] instanceof Container) {
                AbstractButton found = find((Container) components[i], text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void migrationStagesFailOnTheirErrorCodes() throws Exception {
        // Each 'rc N' line gives that script's exit code: 2 for pre-check, 3 for save, and 1 for
        // restore.
        INovacomDevice device = start("== /usr/local/sbin/recovery/pre_check.sh\nrc 2\n"
                + "== /usr/local/sbin/recovery/data_save.sh\nrc 3\n"
                + "== /usr/local/sbin/recovery/data_restore.sh\n> nothing to restore\nrc 1\n", "--state", "installer");
        DataPreCheckStage preCheck = new DataPreCheckStage(device);
        preCheck.setFlasher(flasher(device));
        DataSaveStage save = new DataSaveStage(device);
        save.setFlasher(flasher(device));
        String[] messages = { "MIGRATION ERROR: failure in preCheck stage",
                "MIGRATION ERROR: device cannot be recovered by DataSaveStage" };
        for (int i = 0; i < messages.length; i++) {
            try {
                (i == 0 ? (BaseStage) preCheck : save).run();
                throw new AssertionError("no failure for " + messages[i]);
            } catch (NovacomException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
        Log log = new Log();
        DataRestoreStage restore = new DataRestoreStage(device);
        restore.setProgressHandler(log);
        // An exit code of 1 from data_restore.sh does not throw; the stage logs the output and
        // finishes normally.
        restore.run();
        assertTrue(log.text.toString().contains("DataRestoreStage: nothing to restore"));
        assertTrue(log.text.toString().endsWith("Finished: DataRestoreStage\n"));
    }
}
