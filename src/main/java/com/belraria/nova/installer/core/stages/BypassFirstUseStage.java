package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Stage that marks first use as done on the var partition, so the freshly flashed device starts
 * without the first use program.
 */
public class BypassFirstUseStage extends BaseStage {
    private static final String RUNNER_NAME = "Bypass FirstUse";
    private static final String MKDIR = "/bin/mkdir";
    private static final String TEMP_VARFS = "/tmp_varfs";
    private static final String PREFERENCES_DIR = "/luna/preferences";
    private static final String RAN_FIRST_USE = "/ran-first-use";

    private final INovacomDevice device;
    private Object jobId;

    public BypassFirstUseStage(INovacomDevice device) {
        this.device = device;
    }

    public void run() throws IOException, NovacomException {
        IStageProgressReporter progressReporter = getProgressHandler();
        jobId = progressReporter.startJob(RUNNER_NAME, 100);
        progressReporter.commentOnJob(jobId, "bypassing first use");

        MountUtils mu = new MountUtils(device);
        mu.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VARFS);
        runCommand(MKDIR, new String[] { "-p", TEMP_VARFS + PREFERENCES_DIR });

        // The file's presence is the mark; it stays empty.
        INovacomStream sout = device.putFile(TEMP_VARFS + PREFERENCES_DIR + RAN_FIRST_USE);
        sout.closeOutput();
        sout.waitForReturnCode();
        sout.close();

        progressReporter.commentOnJob(jobId, "first use marked as done");
        mu.umount(MountUtils.MountParts.VARFS);
        progressReporter.endJob(jobId);
    }

    /**
     * Runs a device command, relays its output up to the first empty line and closes the stream.
     */
    private void runCommand(String cmd, String[] args) throws IOException, NovacomException {
        INovacomStream sout = device.runProgram(cmd, args);
        sout.flush();
        String msg = sout.readLine();
        while (msg.compareTo("") != 0) { //read till blank line
            getProgressHandler().commentOnJob(jobId, msg);
            msg = sout.readLine();
        }
        sout.close();
    }

    public String toString() {
        return RUNNER_NAME;
    }
}
