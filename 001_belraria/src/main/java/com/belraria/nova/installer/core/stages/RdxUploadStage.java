/*
 * Looks in the Java temp directory for files whose lowercased names start with a fixed error-log
 * prefix. When any exist, it copies them to the device through RdxUtils. Each step is reported as
 * a comment on a single progress job that run starts and ends.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.RdxUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class RdxUploadStage extends BaseStage implements IInstallerStage {
	private final INovacomDevice device;
	private RdxUtils rdxUtils;
	
	public RdxUploadStage(INovacomDevice device) throws IOException, NovacomException {
		this.device =  device;
		
	}
	
	public String toString() {
		return "Rdx upload stage";
	}

	public void run() throws IOException, NovacomException {
		IStageProgressReporter progress =  getProgressHandler();
		Object jobId = progress.startJob("rdx upload stage", 100);
		progress.commentOnJob(jobId, "rdx upload started");
		String tempDir = System.getProperty("java.io.tmpdir");
		// Appends the platform separator only when the path lacks a trailing slash or backslash,
		// so the directory shown in the comment ends in one.
		if (!(tempDir.endsWith("/") || tempDir.endsWith("\\"))) {
			tempDir +=  System.getProperty("file.separator");
		}
		progress.commentOnJob(jobId, "Check for error logs "  + tempDir);
		File fileDir = new File(tempDir);
		File[] files = fileDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().startsWith("palminstallererror");
			}
			
		});
		if (files.length > 0) {
			// RdxUtils is created only when there are files to copy.
			rdxUtils = new RdxUtils(device);
			progress.commentOnJob(jobId, "copying error logs to rdx");
			rdxUtils.putFilesInRdxFolder(files);
		} else {
			progress.commentOnJob(jobId, "no error logs found");
		}
		progress.endJob(jobId);
		
	}
	
}
