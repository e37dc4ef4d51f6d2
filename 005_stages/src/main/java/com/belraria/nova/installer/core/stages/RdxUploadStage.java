/*
 * Copies the host's recovery-tool log files onto the device's rdx folder, reporting progress
 * through one job. run starts the job and builds the host temporary directory path. It lists the
 * files in that directory whose names start with a fixed prefix. If at least one matches, it
 * passes them to RdxUtils; otherwise it only comments that none were found. endJob is reached on
 * both branches.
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

	public RdxUploadStage(INovacomDevice device) throws IOException,
			NovacomException {
		this.device = device;
	}

	public String toString() {
		return "Rdx upload stage";
	}

	public void run() throws IOException, NovacomException {
		// find local error log files and copy them to the rdx folder on the device
		IStageProgressReporter stageProgressHandler = getProgressHandler();
		Object jobId = stageProgressHandler.startJob("rdx upload stage", 100);

		stageProgressHandler.commentOnJob(jobId, "rdx upload started");

		String tempDir = System.getProperty("java.io.tmpdir");
		// Some platforms end java.io.tmpdir with a separator and some do not, so a separator is
		// appended only when neither slash nor backslash is already last.
		if (!tempDir.endsWith("/") && !tempDir.endsWith("\\")) {
			tempDir += System.getProperty("file.separator");
		}

		stageProgressHandler.commentOnJob(jobId, "Check for error logs " + tempDir);
		File fileDir = new File(tempDir);

		File[] files = fileDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("PalmWebOsRecoveryToolLog");
			}
		});
		if (files.length > 0) {
			// RdxUtils is built only when there is at least one file to upload.
			rdxUtils = new RdxUtils(device);
			stageProgressHandler.commentOnJob(jobId, "copying error logs to rdx");
			rdxUtils.putFilesInRdxFolder(files);
		} else {
			stageProgressHandler.commentOnJob(jobId, "no error logs found");
		}

		stageProgressHandler.endJob(jobId);
	}
}
