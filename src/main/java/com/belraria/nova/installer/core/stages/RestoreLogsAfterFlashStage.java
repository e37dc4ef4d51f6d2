/*
 * After flashing, recreates two mount points and mounts the media and var partitions on them. It
 * then runs the on-device restore_logs script and forwards its output lines to the progress job.
 * When the script returns 0, run also writes an event.d job file under the mounted var partition.
 * On the device, that job uploads /var/wod_logs.tar.gz with rdx_reporter when that tool exists, or
 * else moves the archive to /var/misc/wod. Both partitions are unmounted at the end. runCommand
 * and printStreamToProgressReporter report through the jobId field, so run sets it before running
 * any command.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class RestoreLogsAfterFlashStage extends BaseStage {
    private static final String RUNNER_NAME = "RestoreLogsAfterFlash";
    private static final String RM = "/bin/rm";
    private static final String MKDIR = "/bin/mkdir";
    private static final String TEMP_MEDIAFS = "/tmp_media";
    private static final String TEMP_VAR = "/tmp_var";
    private static final String RESTORE_LOGS = "/usr/local/sbin/recovery/restore_logs.sh";
    private static final String WOD_LOGS = "PalmWebOsRecoveryToolLog";
	
    private final INovacomDevice device;
    private Object jobId;
    
    public RestoreLogsAfterFlashStage(INovacomDevice device) {
            this.device = device;
    }
        
    public void run() throws IOException, NovacomException {
            IStageProgressReporter progressReporter = getProgressHandler();
            jobId = progressReporter.startJob(RUNNER_NAME, 100);
            progressReporter.commentOnJob(jobId, "restoring logs after flashing ");

            // recreate the mount point directories
            runCommand(RM, new String[] { "-rf", TEMP_MEDIAFS });
            // rm -rf followed by mkdir -p leaves each mount point as an empty directory, whatever
            // an earlier run left there.
            runCommand(MKDIR, new String[] { "-p", TEMP_MEDIAFS });
            runCommand(RM, new String[] { "-rf", TEMP_VAR });
            runCommand(MKDIR, new String[] { "-p", TEMP_VAR });

            
            // mount mediafs and varfs
            MountUtils mu = new MountUtils(device);
            mu.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, TEMP_MEDIAFS);
            mu.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VAR);
            progressReporter.commentOnJob(jobId, "mounted mediafs and varfs sucessfully");

            // run the restore logs script on the device

            INovacomStream sout = device.runProgram(RESTORE_LOGS, new String[] {});
            sout.flush();
            // Lines are forwarded until readLine returns an empty string; any output after the
            // first blank line is not reported.
            String msg = sout.readLine();
            while (msg.compareTo("") != 0) { //read till blank line
                    progressReporter.commentOnJob(jobId, msg);
                    msg = sout.readLine();
            }
            sout.flush();
            // The exit code only decides whether the upload job file is installed. A nonzero code
            // produces a warning, and the stage still unmounts and ends the job normally.
            int rc = sout.waitForReturnCode();
            sout.close();
            if (rc == 0) {
                StringBuffer script = new StringBuffer();
                // An upstart-style job: "start on stopped finish" runs the script once the job
                // named finish has stopped.
                script.append("start on stopped finish\n");
                script.append("script\n");
                script.append("  if [ -f /var/wod_logs.tar.gz ]; then\n");
                script.append("    if [ -x /usr/bin/rdx_reporter ]; then\n");
                script.append("      /usr/bin/rdx_reporter -C 'wod' -c 'wod' -d 'wod' -f /var/wod_logs.tar.gz -p wods_logs.tar.gz\n");
                script.append("      /bin/rm -f /var/wod_logs.tar.gz\n");
                // In shell, "else if" opens a new nested if rather than an elif, which is why two
                // fi lines follow.
                script.append("    else if [ -d /var/misc ]; then\n");
                script.append("      mv /var/wod_logs.tar.gz /var/misc/wod\n");
                script.append("    fi\n");
                script.append("    fi\n");
                script.append("  fi\n");
                script.append("end script");
                // mkdir -p creates the event.d directory when it is absent and succeeds when it
                // already exists.
                runCommand(MKDIR , new String[]{"-p", TEMP_VAR+"/palm/event.d"});
                try {
                        // The file is written through the TEMP_VAR mount, so on the var partition
                        // itself it is /var/palm/event.d/uploadLog, the path named in the warning
                        // below.
                        sout = device.putFile(TEMP_VAR+"/palm/event.d/uploadLog");
                } catch (IOException e) {
                        progressReporter.commentOnJob(jobId, "Eating IOException when creating uploadLog file");
                } catch (NovacomException e) {
                        progressReporter.commentOnJob(jobId, "Eating NovacomException when creating uploadLog file");
                }
                sout.write(script.toString().getBytes("US-ASCII"));
                // Closing input and then output ends the upload before its return code is awaited.
                sout.closeInput();
                sout.closeOutput();
                // A failed upload of the job file is only reported; run does not throw for it.
                if (sout.waitForReturnCode()!=0) {
                        progressReporter.commentOnJob(jobId, "WARNING:: Issue with creating uploadLog script in /var/palm/event.d ");
                }
                sout.close();
            } else {
                progressReporter.commentOnJob(jobId, "WARNING:: Issue with restoring logs");
            }

            progressReporter.commentOnJob(jobId, "Done with RestoreLogs stage");
            //umount
            mu.umount(MountUtils.MountParts.MEDIAFS);
            mu.umount(MountUtils.MountParts.VARFS);
            progressReporter.endJob(jobId);
    }
		
	/**
	 * A null args array becomes an empty one. The program's output is echoed to the job up to the
	 * first empty line, then the stream is closed; the program's exit code is not read.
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
	 * The only caller in this class, runCommand, passes true, so the stream is always flushed and
	 * closed here.
	 */
	private void printStreamToProgressReporter(INovacomStream sout, Boolean closeStream)  throws IOException, NovacomException {
		String msg = sout.readLine();
		while (msg.compareTo("") != 0) { //read till blank line
			getProgressHandler().commentOnJob(jobId, msg);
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
