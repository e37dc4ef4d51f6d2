/*
 * Runs the modem updater program on a connected device and feeds it the firmware that matches the
 * device's modem type. run first checks through DeviceInfo that the device has a modem, then asks
 * ModemUtilities for the modem type and gets that type's firmware stream from the model. It starts
 * the updater with "-o", adding "-f" when forceUpdate is set. A StreamReaderThread relays the
 * updater's output to the job while the firmware is written to the updater's input. The run throws
 * unless that output contains the ready-for-use marker. Each step adds a fixed weight to a running
 * percentage.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.DeviceInfo;
import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.nova.installer.core.ModemUtilities;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;

public class ModemUpdateStage extends BaseStage implements IInstallerStage {

    public static final String MODEM_UPDATER = "/usr/bin/PmModemUpdater";

    public static final String MODEM_POWER = "/usr/bin/pmmodempower";

    private final InstallerModel model;

    private final INovacomDevice device;

    /**
     * False by default, so the updater gets only "-o"; setForceUpdate must be called before run
     * for "-f" to be passed.
     */
    private boolean forceUpdate = false;

    private ModemUtilities modemUtils;

    /**
     * Step weights are added in the order the steps finish; a full successful run reports
     * 10+5+5+10+30 = 60 of the job's 100 before endJob closes it.
     */
    private static final int GATHER_DEVICE_DETAILS = 10;

    private static final int MODEM_UTILS = 5;

    private static final int GET_FIRMWARE = 5;

    private static final int START_MODEM_UPDATER = 10;

    private static final int PUSH_FIRMWARE_TO_DEVICE = 30;

    public ModemUpdateStage(InstallerModel model, INovacomDevice device) throws IOException, NovacomException {
        this.model = model;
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
        return "Modem Updater";
    }

    /**
     * Accumulates across every updatePercentage call on this instance and is only ever increased.
     */
    private int currentPercentage = 0;

    /**
     * Reports the running total rather than the increment, so after the first two steps the job
     * shows 15, not 5.
     */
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
        Object jobId = progress.startJob("Modem Updater", 100);

        progress.commentOnJob(jobId, "Modem Update Started");
        progress.commentOnJob(jobId, "Gathering device details...");
        DeviceInfo devinfo = new DeviceInfo(this.device);
        // A device without a modem ends the job and returns without throwing and without launching
        // the updater.
        if (!devinfo.hasAModem()) {
            progress.commentOnJob(jobId, "This device does not have a modem.");
            progress.endJob(jobId);
            return;
        }
        updatePercentage(progress, jobId, GATHER_DEVICE_DETAILS);

        modemUtils = new ModemUtilities(device);
        updatePercentage(progress, jobId, MODEM_UTILS);
        String modemType = modemUtils.getModemType();

        InputStream firmware = model.getModemUpdaterFileStream(modemType);
        // The firmware step is counted before the null check, so a missing firmware stream ends
        // the job having reported 20.
        updatePercentage(progress, jobId, GET_FIRMWARE);
        if (firmware == null) {
            progress.commentOnJob(jobId, "ERROR: Unable to get firmware for modem type " + modemType
                    + ", cannot flash modem.");
            progress.endJob(jobId);
            return;
        }

        String[] args = new String[] { "-o" };
        if (this.forceUpdate) {
            progress.commentOnJob(jobId, "Forcing modem update, no matter the version.");
            args = new String[] { "-o", "-f" };
        }

        INovacomStream s = device.runProgram(MODEM_UPDATER, args);
        updatePercentage(progress, jobId, START_MODEM_UPDATER);

        // pipe the stdout from the running updater to the log
        // successful modem updates end with "$ Your device is ready for use"
        StreamReaderThread thread = new StreamReaderThread(s, jobId, "$ Your device is ready for use");
        // The reader is started before the firmware is written, so updater output is relayed to
        // the job while the upload is still in progress.
        thread.start();

        progress.commentOnJob(jobId, "Modem Type: " + modemType);
        progress.commentOnJob(jobId, "Pushing Firmware to Modem Updater");
        s.write(firmware);
        // Closing the output signals end of input to the updater once the whole firmware stream
        // has been written.
        s.closeOutput();
        updatePercentage(progress, jobId, PUSH_FIRMWARE_TO_DEVICE);

        // wait for the updater to exit
        try {
            progress.commentOnJob(jobId, "Waiting....");
            // join returns once the reader reads an empty line, which it treats as the end of the
            // updater's output.
            thread.join();
            progress.commentOnJob(jobId, "Finished!");
            // Success is judged only by the marker appearing in some output line; when it is
            // absent, the stream is closed and the job ended before the exception is thrown.
            if (!thread.didWeFindTheStringWeWereLookingFor()) {
                s.close();
                progress.endJob(jobId);
                throw new NovacomException(-1, "Error Updating Modem Firmware!!!");
            }
        } catch (InterruptedException e) {
            progress.endJob(jobId);
            throw new IOException("Reader thread never completed.");
        }
        s.close();

        progress.endJob(jobId);
    }

}
