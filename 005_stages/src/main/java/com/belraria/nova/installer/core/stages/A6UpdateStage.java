/*
 * Runs the A6 firmware updater on a connected device as a single installer job and relays each
 * line the updater prints as a job comment. run skips devices whose machine name is one of three
 * listed names. Otherwise it launches the updater only while forceUpdate is set, and every path
 * ends the job it started.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class A6UpdateStage extends BaseStage implements IInstallerStage {

    private static final String UPDATE_CMD = "/usr/bin/PmA6Updater";
    private static final String UPDATE_FILE = "/lib/firmware/a6_firmware.txt";

    private static final String RUNNER_NAME = "A6 Updater";

    private final INovacomDevice device;

    private Object jobId;

    /**
     * Defaults to true, so the updater runs on every device with an A6 unless
     * setForceUpdate(false) is called before run.
     */
    private boolean forceUpdate = true;

    public A6UpdateStage(INovacomDevice device) {
        this.device = device;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    @Override
    public String toString() {
        return RUNNER_NAME;
    }

    @Override
    public void run() throws IOException, NovacomException {
        IStageProgressReporter progress = getProgressHandler();
        // The job is sized 100 but never given a progress value, so progress shows only as
        // comments.
        jobId = progress.startJob(RUNNER_NAME, 100);

        String machineType = device.getDeviceInfo().getMachineName();

        // These machine types have no A6 to update
        if (machineType.contentEquals("castle") ||
                machineType.contentEquals("pixie") ||
                machineType.contentEquals("roadrunner")) {
            progress.commentOnJob(jobId, "Not updating A6 firmware: no A6 on the device");
            progress.endJob(jobId);
            return;
        }

        progress.commentOnJob(jobId, "Starting the A6 stage");
        if (forceUpdate) {
            INovacomStream stream = device.runProgram(UPDATE_CMD, new String[] {UPDATE_FILE});
            stream.flush();

            // Update the progress
            String result = stream.readLine();
              // The updater's output is read until the first empty line, which this loop takes as
              // the end of output.
              while (result.compareTo("") != 0) {
                    progress.commentOnJob(jobId, result);
                result = stream.readLine();
            }
            stream.flush();
            stream.close();
            progress.commentOnJob(jobId, "Done with A6 stage");

        } else {
            progress.commentOnJob(jobId, "Skip the A6 stage");
        }
        progress.endJob(jobId);
    }
}
