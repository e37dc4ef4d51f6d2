package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Stage that leaves the developer mode setting on the var partition, so the flashed device starts
 * novacom on USB at every boot.
 */
public class EnableNovacomUsbByDefaultStage extends BaseStage {
    private static final String RUNNER_NAME = "Novacom Enabler";
    private static final String MKDIR = "/bin/mkdir";
    private static final String TEMP_VARFS = "/tmp_varfs";
    private static final String GADGET_DIR = "/gadget";
    private static final String NOVACOM_ENABLED = "/novacom-enabled";

    private final INovacomDevice device;
    private final String developerMode;
    private Object jobId;

    public EnableNovacomUsbByDefaultStage(INovacomDevice device, String developerMode) {
        this.device = device;
        this.developerMode = developerMode;
    }

    public void run() throws IOException, NovacomException {
        IStageProgressReporter progressReporter = getProgressHandler();
        jobId = progressReporter.startJob(RUNNER_NAME, 100);
        progressReporter.commentOnJob(jobId, "enabling novacom on usb, developer mode " + developerMode);

        MountUtils mu = new MountUtils(device);
        mu.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VARFS);
        runCommand(MKDIR, new String[] { "-p", TEMP_VARFS + GADGET_DIR });

        // The file holds the developer mode the device starts novacom in.
        INovacomStream sout = device.putFile(TEMP_VARFS + GADGET_DIR + NOVACOM_ENABLED);
        sout.write((developerMode + "\n").getBytes("US-ASCII"));
        sout.closeOutput();
        sout.waitForReturnCode();
        sout.close();

        progressReporter.commentOnJob(jobId, "novacom enabled");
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
