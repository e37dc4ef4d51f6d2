package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.nova.installer.core.ResourceInTarInstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * Stage that copies a gzipped tar resource onto the device and unpacks it onto the var partition.
 */
public class SideloadStage extends BaseStage {

	private static final String RUNNER_NAME = "Sideload";
	private static final String MKDIR = "/bin/mkdir";
	private static final String RM = "/bin/rm";
	private static final String TAR = "/bin/tar";
	private static final String TEMP_VARFS = "/tmp_varfs";
	private static final String TEMP_DIR = "/tmp/sideload";

	private final INovacomDevice device;
	private Object jobId;
	private final ResourceInTarInstallerModel installerModel;

	public SideloadStage(INovacomDevice device, ResourceInTarInstallerModel installerModel) {
		this.device = device;
		this.installerModel = installerModel;
	}

	public void run() throws IOException, NovacomException {
		IStageProgressReporter progressReporter = getProgressHandler();
		jobId = progressReporter.startJob(RUNNER_NAME, 100);
		progressReporter.commentOnJob(jobId, "flashing sideload file ");

		// mount partition (varfs) and extract the files there
		runCommand(RM, new String[] { "-rf", TEMP_DIR });
		// TEMP_DIR is cleared and recreated so the staged archive lands in an empty directory.
		runCommand(MKDIR, new String[] { "-p", TEMP_DIR });

		MountUtils mu = new MountUtils(device);
		// The archive is staged under /tmp, apart from the varfs mount point it is extracted into.
		mu.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VARFS);
		InputStream is = installerModel.getResourceInputStream();
		// The staged file keeps the tar entry name of the resource.
		String stageFileName = TEMP_DIR + "/" + installerModel.getResourceTarEntry();
		// putFile reports, logs and throws a failed upload, so tar never runs on a missing or
		// partial file.
		putFile(is, stageFileName);
		is.close();

		// xzf extracts a gzipped archive from the named file, and -C unpacks it relative to the
		// varfs mount.
		runCommand(TAR, new String[] { "xzf", stageFileName, "-C", TEMP_VARFS });

		progressReporter.commentOnJob(jobId, "sideload file flashed ");
		mu.umount(MountUtils.MountParts.VARFS);
		progressReporter.endJob(jobId);
	}

	private void runCommand(String cmd, String[] args) throws IOException, NovacomException {
		if (args == null) {
			args = new String[] {};
		}

		INovacomStream sout = device.runProgram(cmd, args);
		sout.flush();

		printStreamToProgressReporter(sout, true);
	}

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

	/**
	 * Writes file to device.
	 *
	 * @param fileStream Local data to put onto device
	 * @param filePathOnDevice Output file path on device.
	 */
	private void putFile(final InputStream fileStream, final String filePathOnDevice) throws IOException, NovacomException
	{
		// A null stream is rejected before anything is opened on the device.
		if(fileStream == null) {
			throw new IllegalArgumentException("fileStream is null!");
		}

		try
		{

			final INovacomStream stream = device.putFile(filePathOnDevice);

			final long bytesSent = stream.write(fileStream);
			System.out.println("written " + bytesSent);

			// Output is closed before waiting so the device side sees end of input and can return.
			stream.closeOutput();
			stream.waitForReturnCode();
			stream.close();
		}
		catch (final Exception e)
		{
			// The message goes to the progress reporter on this stage's job, and to the log, before
			// the exception is thrown on.
			e.printStackTrace();
			getProgressHandler().commentOnJob(jobId, e.getMessage());
			LoggerUtils.getInstance().getLogger("SideloadStage").log(Level.WARNING, "", e);
			throw e;
		}
	}


	public String toString() {
		return RUNNER_NAME;
	}
}
