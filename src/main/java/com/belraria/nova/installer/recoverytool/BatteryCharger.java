/*
 * Runs a ChargeBatteryStage on its own thread and acts as that stage's progress reporter. It
 * passes progress values and the end of charging on to the CardController and logs each event.
 * setDevice creates the stage, so it comes before run.
 */
package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.stages.ChargeBatteryStage;
import com.belraria.novacom.INovacomDevice;

import java.util.logging.Logger;

public class BatteryCharger implements Runnable, IStageProgressReporter{
	Logger logger = Logger.getLogger(RecoveryTool.LOGGER);
	ChargeBatteryStage batteryStage;
	CardController controller;
	
	public BatteryCharger(CardController controller) {
		this.controller = controller;
	}
	
	public void setDevice(INovacomDevice device) {
		batteryStage = new ChargeBatteryStage(device);
		batteryStage.setProgressHandler(this);
	}
	public void commentOnJob(Object id, String comment) {
		logger.info("Battery:" + comment);
	}
	public void endJob(Object id) {
		// A null argument reports success; run passes the exception on failure.
		controller.batteryChargingFinished(null);
		logger.info("Battery Charging Done");
	}
	public Object startJob(String title, int increments) {
		logger.info("Started:" + title);
		return null;
	}
	public void updateJob(Object id, int progress) {
		logger.info("Battery Charging Progress: " + progress);
		controller.batteryChargingUpdate(progress);
	}

	public void run() {
		try {
			batteryStage.run();
		} catch (Exception e) {
			// Also catches the NullPointerException raised when setDevice was never called.
			controller.batteryChargingFinished(e);
		}
	}

}
