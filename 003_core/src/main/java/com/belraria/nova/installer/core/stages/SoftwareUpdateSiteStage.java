package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Sets the URL that software update will use, based on what site file we are told to create
 * 
 */
public class SoftwareUpdateSiteStage extends BaseStage {
	private static final String OMADIR = "/usr/share/omadm/";
	private static final String TEMP_ROOTFS = "/tmp_rootfs";
	private static final String RUNNER_NAME = "Software Update Site Stage";
	private static final String MKDIR = "/bin/mkdir";
	
	/**
	 * The device to configure.
	 */
	private final INovacomDevice device;
	
	/**
	 * Progress reporter handle
	 */
	private Object jobId;
	
	private final String siteFileName;
	private final String siteUrl;
	
	/**
	 * An empty or null site name or URL is rejected here, before the stage can run. The device is
	 * not checked.
	 */
	public SoftwareUpdateSiteStage(INovacomDevice device, String siteFileName, String siteUrl) throws NovacomException {
		if(null == siteFileName || 0 ==  siteFileName.length()) {
			throw new NovacomException(-1, "SiteName not given");
		}
		
		this.siteFileName = siteFileName;
		
		if(null == siteUrl || 0 ==  siteUrl.length()) {
			throw new NovacomException(-1, "Site Url not given");
		}
		
		this.siteUrl = siteUrl;
		
		this.device = device;
	}
	
	public void run() throws IOException, NovacomException {
		// Set up progress reporter
		IStageProgressReporter reporter = this.getProgressHandler();
		jobId = reporter.startJob(RUNNER_NAME, 100);
		
		System.out.println("about to instance mount");
		MountUtils mountUtils = new MountUtils(device);
		System.out.println("about to mount");
		// The root filesystem has to be mounted at /tmp_rootfs before the directory and file below
		// can be written under it.
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS);
		
		System.out.println("moving to set URL");
        this.getProgressHandler().commentOnJob(jobId, "Setting software update site to \""+siteFileName +"\"");
        
        // create the directory we need
        runCommand(MKDIR, new String[] { "-p", TEMP_ROOTFS + OMADIR} );
        
        // With siteFileName "site.txt", this gives /tmp_rootfs/usr/share/omadm/site.txt.
        String fullPathAndFileName = TEMP_ROOTFS + OMADIR + siteFileName;
		INovacomStream stream;
		
		// write the update site file
		stream = device.putFile(fullPathAndFileName);
		
		// The URL is written as ASCII with no trailing newline, so it is read back as a single
		// line and compared exactly.
		stream.write(siteUrl.getBytes("US-ASCII"));
		stream.closeOutput();
		stream.close();
		
		// Lets verify that the device has accepted our URL now
		stream = device.getFile(fullPathAndFileName);

		// read the line back
		String verifyString = stream.readLine();
		
		// close the stream
		stream.closeInput();
		stream.close();
		
		// There is one retry after a one-second pause. An interrupted sleep is only reported, and
		// the retry still goes ahead.
		if(null == verifyString || !verifyString.equals(siteUrl)) {
			reporter.commentOnJob(jobId, "sleeping and trying to verify urlString again");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				reporter.commentOnJob(jobId, "sleep interupted");
			}
			// try again...
			stream = device.getFile(fullPathAndFileName);
			verifyString = stream.readLine();
			stream.closeInput();
			stream.close();			
		}
		
		// The root filesystem is unmounted before the throw as well.
		if(null == verifyString || !verifyString.equals(siteUrl)){
			reporter.commentOnJob(jobId, "FAILED to write Software update URL");
			mountUtils.umount(MountUtils.MountParts.ROOTFS);
			throw new NovacomException(-1, "FAILED to write Software update URL");
		}else{
			reporter.commentOnJob(jobId, "Verified Software Update URL");
		}
		
		// Now we unmount
		mountUtils.umount(MountUtils.MountParts.ROOTFS);		
		
		reporter.endJob(jobId);
	}

	public String toString() {
		return RUNNER_NAME;
	}
	
	/**
	 * Helper function that runs a command and generates a stream log of the results.
	 * 
	 * @param command The command to execute
	 * @param args The arguments to pass
	 * @return The output lines of the executed command, concatenated
	 * @throws IOException
	 * @throws NovacomException
	 */
	private String runCommand(String command, String[] args) throws IOException, NovacomException {
		// A null argument list becomes an empty array before the program is run.
		if (args == null){
            args = new String[0];
        }
		INovacomStream stream = device.runProgram(command, args);
        stream.flush();
        return printStreamToProgressReporter(stream);		
	}
	
	
	/**
     * Print the given stream to progress reporter until an empty line is read.
     *
     * @param stream the stream to print.
     * @throws IOException
     */
    private String printStreamToProgressReporter(INovacomStream stream)
            throws IOException, NovacomException {
        return printStreamToProgressReporter(stream, true);
    }
	
	
	/**
     * Print the given stream to progress reporter until an empty line is read.
     *
     * @param stream the stream to print.
     * @param closeStream if set, close the stream, otherwise the stream will
     * remain open.
     * @throws IOException
     */
    private String printStreamToProgressReporter(INovacomStream stream, Boolean closeStream)
            throws IOException, NovacomException{
        String line = stream.readLine();
        StringBuffer returnVal = new StringBuffer();
        // Reading stops at the first empty line, so any output after a blank line is not returned.
        // Lines are joined with no separator.
        while (line.compareTo("") != 0) {
            this.getProgressHandler().commentOnJob(jobId,line);
            returnVal.append(line);
            line = stream.readLine();
        }
        
        // Every caller in this class passes true here.
        if (closeStream) {
            stream.flush();                                                                                 
            stream.close();                                                                                 
        } 
        
        return returnVal.toString();
    }
	
}
