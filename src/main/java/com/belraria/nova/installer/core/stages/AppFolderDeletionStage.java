/*
 * Deletes the applications folder from the device's media partition by recreating an empty mount
 * point, mounting the partition there as VFAT, removing the folder beneath it and unmounting
 * again. Every shell step goes through runCommand, which relays the command's output as comments
 * on the stage's job. For that reason run sets jobId before issuing any command.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class AppFolderDeletionStage extends BaseStage {

	    private static final String RUNNER_NAME = "AppDeletion";
	    private static final String RM = "/bin/rm";
	    private static final String MKDIR = "/bin/mkdir";
	    private static final String TEMP_MEDIAFS = "/tmp_mediafs";
	    private static final String APP_DIR = "/.palm";

	    private final INovacomDevice device;

	    private Object jobId;

	    public AppFolderDeletionStage(INovacomDevice device) {
	        this.device = device;
	    }

	    @Override
	    public void run() throws IOException, NovacomException {

	        IStageProgressReporter progress = getProgressHandler();
	        jobId = progress.startJob(RUNNER_NAME, 100);

	        progress.commentOnJob(jobId, "deleting applications folder " );


	        // Removing and then recreating the mount point gives the mount an existing, empty
	        // directory even if an earlier run left one behind.
	        runCommand(RM, new String[] { "-rf", TEMP_MEDIAFS });
	        runCommand(MKDIR, new String[] { "-p", TEMP_MEDIAFS });


	        MountUtils mountUtils = new MountUtils(device);

	            mountUtils.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, TEMP_MEDIAFS);
	            // The target, /tmp_mediafs/.palm, only lies on the media partition while the mount
	            // above is in place.
	            String appDirectory = TEMP_MEDIAFS + APP_DIR;
	            progress.commentOnJob(jobId, "attempting to remove appDirectory: " + appDirectory);
	            runCommand(RM, new String[] { "-r", appDirectory});
	            progress.commentOnJob(jobId, "removed the appDirectory: " + appDirectory);

	            mountUtils.umount(MountUtils.MountParts.MEDIAFS);

	          progress.endJob(jobId);
	    }



	    /**
	     * A null args array becomes an empty one before runProgram is called; the method returns
	     * only after the output is drained and the stream closed.
	     */
	    private void runCommand(String cmd, String[] args) throws IOException, NovacomException {
	        if(args == null) {
	            args = new String[0];
	        }
	        INovacomStream stream = device.runProgram(cmd, args);
	        stream.flush();
	        printStreamToProgressReporter(stream, true);
	    }

	    private void printStreamToProgressReporter(INovacomStream stream, Boolean closeStream) throws IOException, NovacomException {
	        // Update the progress
	        String result = stream.readLine();
	          while (result.compareTo("") != 0) {

	            getProgressHandler().commentOnJob(jobId, result);
	            result = stream.readLine();
	        }
	          if (closeStream) {
	            stream.flush();
	            stream.close();
	          }
	    }


	    @Override
	    public String toString() {
	        return RUNNER_NAME;
	    }
}
