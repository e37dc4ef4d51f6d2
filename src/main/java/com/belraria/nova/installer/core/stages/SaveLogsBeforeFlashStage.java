/*
 * Before flashing, recreates the media and log mount points, mounts both partitions and runs the
 * on-device save_logs script. The script's output lines are forwarded to the progress job, and a
 * nonzero exit code only adds a warning. All of this is gated by the constant saveLog, which is
 * true, so it always runs; endJob is called either way. runCommand runs a device program and
 * echoes its output through printStreamToProgressReporter, which reports on the jobId field that
 * run sets first.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class SaveLogsBeforeFlashStage extends BaseStage {
    private static final String RUNNER_NAME = "SaveLogsBeforeFlash";
    private static final String RM = "/bin/rm";
    private static final String MKDIR = "/bin/mkdir";
    private static final String TEMP_MEDIAFS = "/tmp_media";
    private static final String TEMP_LOG = "/tmp_log";
    private static final String TEMP_VAR = "/tmp_var";
    private static final String COLLECT_LOGS = "/usr/local/sbin/recovery/save_logs.sh";
	
	private final INovacomDevice device;
	private Object jobId;
        //true to save logs on Media partition
        private static final boolean saveLog = true;

    
	public SaveLogsBeforeFlashStage(INovacomDevice device) {
		this.device = device;
	}

    public void run() throws IOException, NovacomException {
            IStageProgressReporter progressReporter = getProgressHandler();
            jobId = progressReporter.startJob(RUNNER_NAME, 100);
            progressReporter.commentOnJob(jobId, "saving logs before flashing ");
            
            // Save on Media partition
            if (saveLog){
                // rm -rf followed by mkdir -p gives each mount point a fresh, empty directory
                // before mounting.
                runCommand(RM, new String[] { "-rf", TEMP_MEDIAFS });
                runCommand(MKDIR, new String[] { "-p", TEMP_MEDIAFS });
                runCommand(RM, new String[] { "-rf", TEMP_LOG });
                runCommand(MKDIR, new String[] { "-p", TEMP_LOG });

                // mounting mediafs and logfs to collect logs
                MountUtils mu = new MountUtils(device);
                mu.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, TEMP_MEDIAFS);
                mu.mount(MountUtils.MountParts.LOGFS, MountUtils.FsType.EXT3, TEMP_LOG);
                progressReporter.commentOnJob(jobId, "mounted mediafs and logfs sucessfully");

                INovacomStream sout = device.runProgram(COLLECT_LOGS, new String[] {});
                sout.flush();
                String msg = sout.readLine();
                // Output is forwarded until readLine returns an empty string, so lines after the
                // first blank one are not shown.
                while (msg.compareTo("") != 0) { //read till blank line
                        progressReporter.commentOnJob(jobId, msg);
                        msg = sout.readLine();
                }
                sout.flush();
                int rc = sout.waitForReturnCode();
                // A failed save is only reported; run neither throws nor skips the unmounts.
                if (rc != 0) {
                    progressReporter.commentOnJob(jobId, "WARNING:: Issue with saving logs");
                }
                sout.close();
                progressReporter.commentOnJob(jobId, "Done with SaveLog stage");
                //umount
                mu.umount(MountUtils.MountParts.MEDIAFS);
                // The partitions are unmounted in the same order they were mounted, after the
                // script's stream is closed.
                mu.umount(MountUtils.MountParts.LOGFS);
            }
            progressReporter.endJob(jobId);
    }
    
	/**
	 * Null args become an empty array. The output is echoed up to the first empty line, and the
	 * stream is flushed and closed without reading the exit code.
	 */
	private void runCommand(String cmd, String[] args) throws IOException, NovacomException {
		if (args == null) {
			args = new String[] {};
		}
		
		INovacomStream sout = device.runProgram(cmd, args);
		sout.flush();

		printStreamToProgressReporter(sout, true);
	}

    /**
     * runCommand always passes true, so the stream is closed after its output is forwarded.
     */
    private void printStreamToProgressReporter(INovacomStream sout, Boolean closeStream)  throws IOException, NovacomException {
            String msg = sout.readLine();
            while (msg.compareTo("") != 0) { //read till blank line
                    getProgressHandler().commentOnJob(jobId,msg);
                    msg = sout.readLine();
            }
            if(closeStream){
                sout.flush();
                sout.close();
            }
    }
    
	public String toString() {
		return RUNNER_NAME;
	}
}
