/*
 * Runs the device's own firmware updater program when the device has one, streaming its output
 * into the installer job. run first checks with checkFile that the updater exists on the device
 * and returns quietly if it does not. Otherwise it starts the program with no argument array and
 * hands the stream to a StreamReaderThread that comments each line onto the job. It waits for that
 * thread with join and closes the stream. No success marker is checked, so the stage completes
 * normally whatever the updater prints.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class FirmwareUpdateStage extends BaseStage implements IInstallerStage {

    public static final String FIRMWARE_UPDATER = "/usr/bin/PmFirmwareUpdater";

    private final INovacomDevice device;

    private boolean forceUpdate = false;

    /**
     * Two steps of 10 each are added, so a run that starts the updater reports 20 of the job's 100
     * before endJob.
     */
    private static final int GATHER_DEVICE_DETAILS = 10;

    private static final int START_FIRMWARE_UPDATER = 10;

    public FirmwareUpdateStage(InstallerModel model, INovacomDevice device) throws IOException, NovacomException {
        this.device = device;
    }

    public void setForceUpdate(boolean state) {
        this.forceUpdate = state;
    }

    /**
     * @see com.belraria.nova.installer.core.IInstallerStage#toString()
     */
    @Override
    public String toString() {
        return "Firmware Updater";
    }

    /**
     * Grows only through updatePercentage and keeps its total across runs of the same instance.
     */
    private int currentPercentage = 0;

    private void updatePercentage(IStageProgressReporter progress, Object jobId, int add) {
        this.currentPercentage += add;
        progress.updateJob(jobId, this.currentPercentage);
    }

    /**
     * @see com.belraria.nova.installer.core.IInstallerStage#run()
     */
    @Override
    public void run() throws IOException, NovacomException {

        IStageProgressReporter progress = getProgressHandler();
        Object jobId = progress.startJob("Firmware Updater", 100);

        // check to see if there is a firmware updater in the image.
        if (!device.checkFile(FIRMWARE_UPDATER)) {
            // no firmware update for this device
            progress.commentOnJob(jobId, "No firmware update for this device");
            // A missing updater is not an error: the job is ended and run returns without
            // throwing.
            progress.endJob(jobId);
            return;
        }

        progress.commentOnJob(jobId, "Firmware Update Started");
        progress.commentOnJob(jobId, "Gathering device details...");
        updatePercentage(progress, jobId, GATHER_DEVICE_DETAILS);

        String[] args = null;
        if (this.forceUpdate) {
            progress.commentOnJob(jobId, "Forcing firmware update, no matter the version.");
        }
        progress.commentOnJob(jobId, "Starting " + FIRMWARE_UPDATER);
        INovacomStream s = device.runProgram(FIRMWARE_UPDATER, args);
        updatePercentage(progress, jobId, START_FIRMWARE_UPDATER);

        // pipe the stdout from the running firmware updater to the log
        StreamReaderThread thread = new StreamReaderThread(s, jobId);
        // Built without a marker string, so the reader only relays lines and its found flag stays
        // false.
        thread.start();

        // wait for the updater to exit
        try {
            progress.commentOnJob(jobId, "Waiting....");
            // Blocks until the reader sees the empty line that ends the updater's output.
            thread.join();
            progress.commentOnJob(jobId, "Finished!");
        } catch (InterruptedException e) {
            // An interrupted wait is turned into an IOException after the job is ended.
            progress.endJob(jobId);
            throw new IOException("Reader thread never completed.");
        }
        s.close();

        progress.endJob(jobId);
    }
}
