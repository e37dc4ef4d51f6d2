/*
 * Runs the touch panel firmware updater on the device, in forced or automatic mode as chosen by
 * setForceUpdate. Each line the updater prints is relayed to the progress reporter until an empty
 * line is read, then the stream is closed and the job ended.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class TouchPanelUpdateStage extends BaseStage implements IInstallerStage {

	// the command for updating the touch panel firmware
    private static final String UPDATE_CMD = "/usr/bin/PmTpUpdater";
    
    private static final String RUNNER_NAME = "Touch Panel Updater";
    
    private final INovacomDevice device;
    private Object jobId;
    /**
     * Defaults to false, so unless setForceUpdate(true) is called before run() the updater gets
     * --auto-update.
     */
    private boolean forceUpdate;
    
        
    /**
     * Constructor
     * 
     * @param device The device to update 
     */
    public TouchPanelUpdateStage(INovacomDevice device){    
        this.device = device;
    }
  
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
    
    public String toString() {
        return RUNNER_NAME;
    }
    
    public void run() throws IOException, NovacomException {
        IStageProgressReporter reporter = this.getProgressHandler();
        jobId = reporter.startJob(RUNNER_NAME, 100);
        reporter.commentOnJob(jobId, "Updating the touch panel firmware");
                
        INovacomStream stream;
        if (forceUpdate) {
            // Both flags go in a single array element, "-a -f", rather than as two separate
            // arguments.
            stream = device.runProgram(UPDATE_CMD, new String[] {"-a -f"});
        } else {
            stream = device.runProgram(UPDATE_CMD, new String[] {"--auto-update"});
        }
        stream.flush();                                                                                 
        String line = stream.readLine();
        // An empty line is taken as the end of the updater's output, and each earlier line becomes
        // one job comment.
        while (line.compareTo("") != 0) {
            this.getProgressHandler().commentOnJob(jobId,line);
            line = stream.readLine();
        }

        stream.flush();                                                                                 

        stream.close();                                                                                 
        // This comment is posted after the stream is closed, whatever the updater printed.
        reporter.commentOnJob(jobId, "Done updating the touch panel firmware");
        reporter.endJob(jobId);
    }

}
