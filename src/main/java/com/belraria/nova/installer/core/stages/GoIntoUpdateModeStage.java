/*
 * Puts the device into bootloader update mode before flashing. If the device already reports the
 * BOOTLOADER state, run only comments on its one-unit job. Otherwise it runs tellbootie with
 * "recover" and logs any NovacomException from the reboot as a warning instead of failing. It then
 * blocks in waitForDeviceToAppear until the device is back. Both paths end with a "Finished"
 * comment and endJob.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;

public class GoIntoUpdateModeStage extends BaseStage implements
		IInstallerStage {
	private static final String TELLBOOTIE = "/sbin/tellbootie";

	private final INovacomDevice device;

	public GoIntoUpdateModeStage(INovacomDevice device) {
		this.device = device;
	}

	@Override
	public String toString() {
		return "Go Into Update Mode";
	}

	@Override
	public void run() throws IOException, NovacomException {

		IStageProgressReporter stageProgressHandler = getProgressHandler();
		Object job = stageProgressHandler.startJob("Getting Into Update Mode",
				1);

		if (device.getState() == Novacom.DeviceState.BOOTLOADER) {
			stageProgressHandler.commentOnJob(job,
					"Already in bootloader, update can continue");
		} else {
			stageProgressHandler.commentOnJob(job, "Rebooting into update mode");
			// Running "tellbootie recover" reboots the device, so the call may
			// fail with an exception. That is expected; we wait for the device
			// to come back afterwards anyway.
			try {
				// The stream is closed at once and none of its output is read, because the device
				// reboots during this call.
				INovacomStream readWriteStream = device.runProgram(TELLBOOTIE,
						new String[] { "recover" });
				readWriteStream.close();
			} catch (NovacomException e) {
				LoggerUtils
						.getInstance()
						.getLogger("GoIntoUpdateModeStage")
						.log(Level.WARNING, "rebooting probably caused this exception", e);
			}

			stageProgressHandler.commentOnJob(job,
					"Waiting for device to come back");
			// Blocks here, so run returns on this path only once the device has reappeared.
			device.waitForDeviceToAppear();
		}

		stageProgressHandler.commentOnJob(job, "Finished");
		stageProgressHandler.endJob(job);
	}
}
