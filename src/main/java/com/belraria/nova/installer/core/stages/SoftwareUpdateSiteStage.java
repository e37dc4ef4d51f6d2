/*
 * Writes a software update URL into a named file under /usr/share/omadm/ on the device's root
 * partition and reads it back to verify it. For a site marked unsupported, it also appends a
 * warning record to a log on the log partition. The constructor rejects a null or empty file name
 * or URL with a NovacomException. setSupported and setLabel take effect only if called before run,
 * and the label is used only in the unsupported branch. run mounts the root partition first and
 * unmounts it last; the log partition is mounted and unmounted inside that span.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class SoftwareUpdateSiteStage extends BaseStage {
	private static final String OMADIR = "/usr/share/omadm/";

	// partition mount points for operations
	private static final String TEMP_ROOTFS = "/tmp_rootfs";
	private static final String TEMP_VARFS = "/tmp_varfs";
	private static final String TEMP_LOGFS = "/tmp_logfs";

	private static final String RUNNER_NAME = "Software Update Site Stage";
	private static final String MKDIR = "/bin/mkdir";

	/**
	 * Defaults to true, so the log-partition branch runs only after setSupported(false).
	 */
	private boolean isSupported = true; 
	private final INovacomDevice device;
	private Object jobId;

	/*
	 * These files are used to log warning to the system that a site override
	 * has occurred and the supported status has been changed to unsupported
	 */
	private static final String LOG_PATH = "/";
	private static final String LOG_FILE = "ndi_settings.log";

	private final String siteFileName;
	private final String siteUrl;
	/**
	 * It may stay null; shellQuote then writes the text null between quotes, through
	 * String.valueOf.
	 */
	private String siteLabel;


	public SoftwareUpdateSiteStage(INovacomDevice device, String siteFileName, String siteUrl) throws NovacomException {
		if(null == siteFileName || 0 == siteFileName.length())
		{
			throw new NovacomException(-1, "SiteName not given");
		}
		this.siteFileName = siteFileName;

		if(null == siteUrl || 0 == siteUrl.length())
		{
			throw new NovacomException(-1, "Site Url not given");
		}
		this.siteUrl = siteUrl;

		this.device = device;
	}
	
	
	public void run() throws IOException, NovacomException {
		IStageProgressReporter progressReporter = getProgressHandler();
		jobId = progressReporter.startJob(RUNNER_NAME, 100);
		System.out.println("about to instance mount");
		MountUtils mu = new MountUtils(device);
		System.out.println("about to mount");
		mu.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS);
		System.out.println("moving to set URL");
		getProgressHandler().commentOnJob(jobId,"Setting software update site to \"" + siteFileName + "\"");
		// mkdir -p makes sure the omadm directory exists inside the mounted root before putFile
		// writes into it.
		runCommand(MKDIR, new String[]{"-p",TEMP_ROOTFS + OMADIR});
		// For example, with siteFileName "site.txt" the path is
		// /tmp_rootfs/usr/share/omadm/site.txt, which is /usr/share/omadm/site.txt on the root
		// partition itself.
		String siteFile = TEMP_ROOTFS + OMADIR + siteFileName;
		INovacomStream fd = device.putFile(siteFile);
		// The URL is written as US-ASCII with no newline. The read-back compares only the first
		// line, so a URL containing a newline could never verify.
		fd.write(siteUrl.getBytes("US-ASCII"));
		fd.closeOutput();
		fd.close();
		fd= device.getFile(siteFile);
		String urlString = fd.readLine();
		fd.closeInput();
		fd.close();
		// One retry after a one-second pause. A second mismatch, or a null read, is reported and
		// thrown once the root partition is unmounted.
		if (urlString==null || !urlString.equals(siteUrl)) {
			//retry on error
			progressReporter.commentOnJob(jobId,"sleeping and trying to verify urlString again");
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
				// An interrupted sleep is only reported, and the second read-back still happens.
				progressReporter.commentOnJob(jobId,"sleep interupted");
			}
			fd= device.getFile(siteFile);
			urlString = fd.readLine();
			fd.closeInput();
			fd.close();
			if (urlString==null || !urlString.equals(siteUrl)) {
				progressReporter.commentOnJob(jobId,"FAILED to write Software update URL");
				// Unmounting before the throw keeps the root partition from staying mounted on
				// this failure path.
				mu.umount(MountUtils.MountParts.ROOTFS);
				throw new NovacomException(-1, "FAILED to write Software update URL");
			} else {
				progressReporter.commentOnJob(jobId,"Verified Software Update URL");
			}
		} else {
			progressReporter.commentOnJob(jobId,"Verified Software Update URL");
		}

		
		if (!isSupported) {
			mu.mount(MountUtils.MountParts.LOGFS, MountUtils.FsType.EXT3, TEMP_LOGFS);
			runCommand(MKDIR, new String[]{"-p", TEMP_LOGFS+"/"});
			StringBuffer script = new StringBuffer();
			//write script that logs the unsupported site selection
			script.append("#!/bin/sh\n/bin/echo WARNING: unsupported update site selected >> /tmp_logfs/ndi_settings.log\n");
			// Label, URL and file name go through shellQuote, so spaces or shell characters in
			// them reach echo as literal text.
			script.append("/bin/echo label is "+ shellQuote(siteLabel)+ " >>"+TEMP_LOGFS+"/"+LOG_FILE+ "\n");
			script.append("/bin/echo url is "+ shellQuote(siteUrl)+ " >>"+TEMP_LOGFS+"/"+LOG_FILE+ "\n");
			script.append("/bin/echo file name is "+ shellQuote(OMADIR + siteFileName) + " >>"+TEMP_LOGFS+"/"+LOG_FILE+ "\n");
			script.append("/bin/echo search https://wiki.example/display/systemsoftware/Troubleshoot+flashing+problems+with+NDI for CWS-902"+" >>"+TEMP_LOGFS+"/"+LOG_FILE+ "\n");
			script.append("\nexit 0\n");
			// The script is written to /tmp first and then run with /bin/sh, which is awaited
			// before the log partition is unmounted.
			INovacomStream sout = device.putFile("/tmp/writelogfile.sh");
			sout.write(script.toString().getBytes("US-ASCII"));
			sout.closeInput();
			sout.closeOutput();
			sout.waitForReturnCode();
			sout.close();
			sout = device.runProgram("/bin/sh", new String[]{"-c /tmp/writelogfile.sh"});
			sout.waitForReturnCode();
			sout.close();
			mu.umount(MountUtils.MountParts.LOGFS);
		}
		// This is reached only after a verified write. LOGFS, if it was mounted, has already been
		// released.
		mu.umount(MountUtils.MountParts.ROOTFS);
		progressReporter.endJob(jobId);
	}
	
	public String toString() {
		return RUNNER_NAME;
	}

	public void setSupported(boolean support) {
		isSupported = support;
	}

	public void setLabel(String label) {
		this.siteLabel = label;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into close-quote, a
	 * double-quoted quote and a reopened quote. For example, it's becomes 'it'"'"'s'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}
	
	/**
	 * Returns the command's output lines joined without separators; run ignores that value.
	 */
	private String runCommand(String cmd, String[] args) throws IOException, NovacomException {
		if (args == null) {
			args = new String[] {};
		}
		
		INovacomStream sout = device.runProgram(cmd, args);
		sout.flush();

		return printStreamToProgressReporter(sout);
	}

	private String printStreamToProgressReporter(INovacomStream sout)  throws IOException, NovacomException {
		return printStreamToProgressReporter(sout, true);
	}

	/**
	 * Forwarding stops at the first empty line. Lines "a" and "b" come back as "ab", and the
	 * stream is closed when closeStream is true.
	 */
	private String printStreamToProgressReporter(INovacomStream sout, Boolean closeStream)  throws IOException, NovacomException {
		String msg = sout.readLine();
		StringBuffer returnVal = new StringBuffer();
		while (msg.compareTo("") != 0) { //read till blank line
			getProgressHandler().commentOnJob(jobId, msg);
			returnVal.append(msg);
			msg = sout.readLine();
		}
		if(closeStream){
			sout.flush();
			sout.close();
		}
		return returnVal.toString();
	}
}
