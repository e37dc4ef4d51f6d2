package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Installer stage that runs the A6 updater on the device. It is skipped for the machine names
 * listed in run.
 */
public class A6UpdateStage extends BaseStage implements IInstallerStage {

    private static final String UPDATE_CMD = "/usr/bin/PmA6Updater";

    private static final String UPDATE_FILE = "/lib/firmware/a6_firmware.txt";

    private static final String RUNNER_NAME = "A6 Updater";

    private final INovacomDevice device;

    private Object jobId;

    /**
     * Defaults to true, so the updater runs unless a caller turns it off. The firmware and modem
     * stages default the other way.
     */
    private boolean forceUpdate = true;

    public A6UpdateStage(INovacomDevice device) {
        this.device = device;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * @see com.belraria.nova.installer.core.IInstallerStage#toString()
     */
    @Override
    public String toString() {
        return RUNNER_NAME;
    }

    /**
     * @see com.belraria.nova.installer.core.IInstallerStage#run()
     */
    @Override
    public void run() throws IOException, NovacomException {

        IStageProgressReporter reporter = getProgressHandler();
        jobId = reporter.startJob(RUNNER_NAME, 100);

        String machineType = device.getDeviceInfo().getMachineName();
        // contentEquals matches the whole name exactly and is case-sensitive. Any other machine
        // name, including an unrecognised one, goes on to the update.
        if (machineType.contentEquals("castle") || machineType.contentEquals("pixie")
                || machineType.contentEquals("roadrunner")) {
            // these machines have no A6 chip
            reporter.commentOnJob(jobId, "Not updating A6 firmware: no A6 on the device");
            reporter.endJob(jobId);
            return;
        }

        reporter.commentOnJob(jobId, "Starting the A6 stage");
        if (forceUpdate) {
            // The updater is run first with "-a". Only when that run prints the invalid-option
            // message is it run again, with the firmware file path as its only argument.
            if (tryUpdate(UPDATE_CMD, new String[] { "-a" }, reporter)) {
                // Retry with the old command line
                reporter.commentOnJob(jobId, "Retry A6 updater with old options");
                tryUpdate(UPDATE_CMD, new String[] { UPDATE_FILE }, reporter);
            }
            reporter.commentOnJob(jobId, "Done with A6 stage");
        } else {
            reporter.commentOnJob(jobId, "Skip the A6 stage");
        }
        reporter.endJob(jobId);
    }

    /*
     * Tries to run the update command and prints the output to the logs Returns true if the firmware update command
     * printed an error string indicating that it received a bad command-line option Else returns false
     */
    private final boolean tryUpdate(String path, String[] args, IStageProgressReporter reporter)
            throws NovacomException, IOException {

        boolean badopt = false;

        INovacomStream stream = device.runProgram(path, args);
        stream.flush();
        // Read data in line by line and print to log file
        String line = stream.readLine();
        // An empty line from readLine marks the end of the updater's output.
        while (line.compareTo("") != 0) {
            reporter.commentOnJob(jobId, line);
            // Check for an error message indicating a bad command-line option
            if (line.startsWith("/usr/bin/PmA6Updater: invalid option -- ")) {
                badopt = true;
            }
            line = stream.readLine();
        }
        // The stream is closed only after all of its output has been read and logged.
        stream.flush();
        stream.close();

        // Return true if the updater rejected a command-line option
        return badopt;
    }
}
