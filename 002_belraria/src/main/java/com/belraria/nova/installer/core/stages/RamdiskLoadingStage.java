package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;

/**
 * RamdiskLoadingStage is responsible for getting the device into a state where the OS images can be flashed. It is
 * neccessary to have the device boot an image residing in RAM because uploading an OS to be flashed to the device's
 * file-system requires that partition to not be mounted.
 */
public class RamdiskLoadingStage extends BaseStage implements IInstallerStage {

    private InstallerModel model;

    private INovacomDevice device;

    /**
     * This field hides BaseStage.progress. It holds the getProgressHandler result and is set only
     * once run starts.
     */
    private IStageProgressReporter progress;

    private Object progressId;

    private int percent = 0;

    private static final int GET_RAMDISK = 20;

    private static final int UPLOAD_RAMDISK = 30;

    public RamdiskLoadingStage(InstallerModel model, INovacomDevice device) {
        this.model = model;
        this.device = device;
    }

    /**
     * @see com.belraria.nova.installer.core.IInstallerStage#toString()
     */
    public String toString() {
        return "Ramdisk Loader";
    }

    private void updateProgress(int add) {
        percent += add;
        progress.updateJob(progressId, percent);
    }

    /**
     * @see com.belraria.nova.installer.core.IInstallerStage#run()
     */
    public void run() throws IOException, NovacomException {

        String filename = model.getRamDiskFilename();

        // The ramdisk goes into device memory rather than onto its file system, because the
        // partition being flashed must stay unmounted.
        INovacomStream stream = device.putInMemory("", true);
        InputStream inputStream = model.getRamDiskFileStream();

        byte[] data = new byte[65536];
        long count = model.getFileSize(filename);
        progress = getProgressHandler();
        // The job total is the number of 64 KiB chunks plus one. For example, 200,000 bytes gives
        // 3 + 1 = 4.
        progressId = progress.startJob("Loading Ramdisk", (int) (count / data.length) + 1);
        progress.commentOnJob(progressId, "count is " + count);
        updateProgress(GET_RAMDISK);

        int rc = 0;
        // The loop is driven by the size the model reports, not by end of stream. Each write sends
        // exactly the rc bytes just read, so short reads are handled.
        while (0 < count) {
            rc = inputStream.read(data);
            stream.write(data, 0, rc);
            count -= rc;
            progress.commentOnJob(progressId, "leftToWrite " + count);
        }
        progress.commentOnJob(progressId, "Booting");
        inputStream.close();

        stream.closeOutput();
        stream.close();
        updateProgress(UPLOAD_RAMDISK);

        progress.commentOnJob(progressId, "Waiting for device to come back");
        // Blocks until the device reconnects after booting into the ramdisk.
        device.waitForDeviceToAppear();

        progress.commentOnJob(progressId, "Ramdisk has booted!");
        progress.endJob(progressId);
    }
}
