package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Mounts the root and boot filesystems under /tmp_rootfs and runs integcheck against them. Any
 * verification failure in its output makes the stage throw.
 */
public class VerifyRomStage extends BaseStage {
	private static final String TEMP_ROOTFS = "/tmp_rootfs";
	private static final String RUNNER_NAME = "ROM Verifyer";
	private static final String INTEGCHECK = "/usr/sbin/integcheck";
	
	private final INovacomDevice device;
	private Object jobId;
	
	public VerifyRomStage(INovacomDevice device) {
		this.device = device;
	}
	
	public void run() throws IOException, NovacomException {
		IStageProgressReporter reporter = this.getProgressHandler();
		jobId = reporter.startJob(RUNNER_NAME, 100);
		
		MountUtils mountUtils = new MountUtils(device);
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS, true);
		// The boot filesystem is mounted inside the root mount, so it must come second. The
		// unmounts below run in the reverse order.
		mountUtils.mount(MountUtils.MountParts.BOOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS + "/boot", true);
		
        this.getProgressHandler().commentOnJob(jobId, "Starting Check of ROM");
        // integcheck is given -r /tmp_rootfs and ipkg, so it checks the tree mounted above.
        try {
            runCommand(INTEGCHECK, new String[] {"-r", TEMP_ROOTFS, "ipkg" });
        } finally {
            // Now we try to umount both of the drives, whether the check passed or not...
            mountUtils.umount(MountUtils.MountParts.BOOTFS);
            mountUtils.umount(MountUtils.MountParts.ROOTFS);
        }
        
        reporter.endJob(jobId);
	}

	public String toString() {
		return RUNNER_NAME;
	}
	
	/**
	 * helper function for running command, gets the input and outputs it to progress reporter
	 * 
	 * @param command
	 * @param args
	 * @throws IOException
	 * @throws NovacomException
	 */
	private void runCommand(String command, String[] args) throws IOException, NovacomException {
		if (args == null){
            args = new String[0];
        }
		INovacomStream stream = device.runProgram(command, args);
        stream.flush();
        printStreamToProgressReporter(stream);		
	}
	
	/**
     * Print the given stream to progress reporter until an empty line is read.
     *
     * @param stream the stream to print.
     * @throws IOException
     */
    private void printStreamToProgressReporter(INovacomStream stream)
            throws IOException, NovacomException {
        printStreamToProgressReporter(stream, true);
    }
	
	
	/**
     * Print the given stream to progress reporter until an empty line is read.
     *
     * @param stream the stream to print.
     * @param closeStream if set, close the stream, otherwise the stream will
     * remain open.
     * @throws IOException
     */
    private void printStreamToProgressReporter(INovacomStream stream, Boolean closeStream)
            throws IOException, NovacomException{
        String line = stream.readLine();
        // Only lines before the first empty line are scanned for the failure marker.
        while (line.compareTo("") != 0) {
            this.getProgressHandler().commentOnJob(jobId,line);
            // The throw happens at the first matching line, after the stream is closed; run() still
            // unmounts both drives.
            if(line.contains("VERIFICATION FAILED")) {
            	stream.close();
            	throw new NovacomException(-1, "Base ROM Failed Verification");
            }
            line = stream.readLine();
        }
        
        if (closeStream) {
            stream.flush();                                                                                 
            stream.close();                                                                                 
        } 
    }
}
