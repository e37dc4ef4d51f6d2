package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.NullProgressReporter;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class is the base class for all the stages of the installer.
 * 
 * Stages get the hook to report their progress to the progress report using the setProgressHandler method before the
 * stage commences. Each stage will use the started job to report progress periodically so that the installer can
 * communicate a smooth status to the user throughout installation.
 */
public abstract class BaseStage implements IInstallerStage {

    protected IStageProgressReporter progress;

    /**
     * Drains a device stream on its own thread and copies each line to the job log. It can also
     * record whether a given substring appeared on any line.
     */
    protected class StreamReaderThread extends Thread {
        INovacomStream stream;
        Object jobId;
        boolean stringFoundInJobOutput;
        String checkForThisStringInOutput;

        public StreamReaderThread(INovacomStream stream, Object jobId) {
            this(stream, jobId, null);
        }

        public StreamReaderThread(INovacomStream stream, Object jobId, String checkForThisStringInOutput) {
            this.stream = stream;
            this.jobId = jobId;
            this.stringFoundInJobOutput = false;
            this.checkForThisStringInOutput = checkForThisStringInOutput;
        }

        public void run() {
            Logger logger = LoggerUtils.getInstance().getLogger("StreamReaderThread");
            try {
                while (true) {
                    String line = stream.readLine();
                    // An empty string is taken as end of output, and nothing after it is read.
                    if (line.compareTo("") == 0) {
                        break;
                    }
                    if (null != checkForThisStringInOutput) {
                        if (-1 != line.indexOf(checkForThisStringInOutput)) {
                            stringFoundInJobOutput = true;
                        }
                    }
                    // This uses the progress field directly, not getProgressHandler, so
                    // setProgressHandler must be called before the thread starts.
                    progress.commentOnJob(jobId, line);
                }
            } catch (Exception e) {
                // Any exception ends the reading. The caller only sees that the search flag stayed
                // false.
                e.printStackTrace();
                logger.log(Level.WARNING, "", e);
            }
        }

        /**
         * The result only has meaning once the thread has finished, for example after join.
         */
        boolean didWeFindTheStringWeWereLookingFor() {
            return stringFoundInJobOutput;
        }
    }

    public void setProgressHandler(IStageProgressReporter progress) {
        this.progress = progress;
    }

    public IStageProgressReporter getProgressHandler() {
        if (progress != null) {
            return progress;
        }
        // When no reporter was set, each call returns a new no-op reporter. Fetch it once per run
        // so startJob and the later calls reach the same object.
        return new NullProgressReporter();
    }

    public abstract String toString();

    public abstract void run() throws IOException, NovacomException;
}
