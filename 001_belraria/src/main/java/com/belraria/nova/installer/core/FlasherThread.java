package com.belraria.nova.installer.core;

import com.belraria.nova.installer.core.stages.BypassFirstUseStage;
import com.belraria.nova.installer.core.stages.ChargeBatteryStage;
import com.belraria.nova.installer.core.stages.CustomizationStage;
import com.belraria.nova.installer.core.stages.EnableNovacomUsbByDefaultStage;
import com.belraria.nova.installer.core.stages.GoIntoUpdateModeStage;
import com.belraria.nova.installer.core.stages.ModemUpdateStage;
import com.belraria.nova.installer.core.stages.RamdiskLoadingStage;
import com.belraria.nova.installer.core.stages.SoftwareUpdateSiteStage;
import com.belraria.nova.installer.core.stages.TouchPanelUpdateStage;
import com.belraria.nova.installer.core.stages.TrenchcoatStage;
import com.belraria.nova.installer.core.stages.VerifyRomStage;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Drives one device through the install stages and also serves as their progress handler, turning
 * stage callbacks into percent events. setDevice and setMainWindow must be called before run,
 * since run uses both without null checks.
 */
public class FlasherThread implements Runnable, IStageProgressReporter {
	InstallerModel baseModel = null;
	TarredInstallerModel customizationModel = null;
	String massStorageData = null;
	String softwareUpdateSite = null;
	String softwareUpdateUrl = null;
	String postFlashScript = null;

	INovacomDevice device;
	IFlasherLogger flasherLogger;
	String developerMode = null;
	boolean doVerifyRomImage = true;
	boolean doForceModemFwUpdate = false;
	private boolean doSaveMsm = false;
	int percentFlashedComplete = 0;
	private String screenPicture = "";
	private boolean doSkipBatteryCheck = false;
	private boolean doSkipFirstUse = false;
	private boolean doSkipModemFwUpdate = false;
	private boolean doSkipTouchpanelUpdate = false;
	private boolean doForceTouchpanelUpdate = false;

	private String carrierList = "";
	private String modelList = "";
	private String deviceType = "";

	// percent weights of the stages for the IStageProgressReporter
	final static int INIT = 1;
	/**
	 * The weights sum to 100 (1+2+7+1+3+40+10+5+5+20+6). The init steps in run add matching
	 * amounts (++, ++, BUILD_TRENCHCOAT_MODEL), and endJob adds the rest by stage title.
	 */
	final static int UPDATE_STAGE = 2;
	final static int RAMDISK_LOADING_STAGE = 7;
	final static int PAINT_IMAGE = 1;
	final static int BUILD_TRENCHCOAT_MODEL = 3;
	final static int TRENCHCOAT_STAGE = 40;
	final static int CUSTOMIZATION_STAGE = 10;
	final static int SOFTWARE_UPDATE_STAGE = 5;
	final static int VERIFY_ROM_STAGE = 5;
	final static int MODEM_STAGE = 20;
	final static int TOUCHPANEL_STAGE = 6;

	final static String CARRIER = "DMCARRIER";
	final static String MODEL = "DMMODEL";
	final static String PROD_ID = "PRODoID";


	final static int NUM_RETRIES = 2;

	public FlasherThread(InstallerModel baseModel,
			TarredInstallerModel customizationModel) {
		this.baseModel = baseModel;
		this.customizationModel = customizationModel;
	}

	public void run() {
		// At most NUM_RETRIES (2) passes to reach the ramdisk. Each pass decrements once, and
		// reaching INSTALLER sets retries to 0 to leave the loop.
		int retries = NUM_RETRIES;
		
		try {
			// The state is read once here and refreshed only after a stage that may change it.
			Novacom.DeviceState state = device.getState();
			while (retries > 0) {
				// first stage is to force the device into the prepared ramdisk
				// if it is not already there
				// INITIALIZATION
				percentFlashedComplete = 0;

				// we've started...
				percentFlashedComplete++;
				flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);

				// get past the device OS, if necessary
				if (state == Novacom.DeviceState.OS) {
					flasherLogger
							.logPrintln("device believed to be in the device OS, will try to force to bootie");
					GoIntoUpdateModeStage intoUpdateMode = new GoIntoUpdateModeStage(
							device);
					intoUpdateMode.setProgressHandler(this);
					intoUpdateMode.run();
					state = device.getState();
				}

				if (state == Novacom.DeviceState.BOOTLOADER) {
					
					//
					// charge the battery if needed and the user
					// hasn't asked us to skip this check
					//
					if (!doSkipBatteryCheck) {
						ChargeBatteryStage chargeBatteryStage = new ChargeBatteryStage(
								device);
						chargeBatteryStage.setProgressHandler(this);
						chargeBatteryStage.run();
					}

					// Verify device type on the first attempt only
					if (retries == NUM_RETRIES) {
						// The machine name is lowercased, so deviceType must hold lowercase names
						// to match. The test is a substring test.
						String macName = device.getDeviceInfo().getMachineName().toLowerCase();
						if (deviceType.length() == 0) {
							flasherLogger.logPrintln("WARNING - DeviceType returned is empty, unless not checking for DeviceType in the case of NDI");
						} else {
							if (deviceType.contains(macName))	{
								flasherLogger.logPrintln("Found DeviceType match for : " + macName);
							} else if (deviceType.length() > 0 && (!deviceType.contains(macName)) ) {
								flasherLogger.logPrintln("DeviceType on the webOS Dr is : " + deviceType + " and deviceType on the device is : " + macName);
								// this will not restart flashing - user must reset the phone for novacom to restart
								resetDevice();
								throw new NovacomException(-1, "TOKEN MISMATCH: Failed to find match for Device information. Prevent user from flashing");
							} 							
						}

					}
					
					//
					// load the ramdisk
					//
					flasherLogger
							.logPrintln("device believed to be in bootloader, will load ramdisk");
					RamdiskLoadingStage ramdiskStage = new RamdiskLoadingStage(
							baseModel, device);
					ramdiskStage.setProgressHandler(this);
					ramdiskStage.run();
					state = device.getState();
				}

				// check whether the device reached the ramdisk, and if not
				// try again until the retries are used up
				retries--;
				if (state != Novacom.DeviceState.INSTALLER) {
					flasherLogger.logPrintln("device not in ramdisk, state is "
							+ state);
					if (retries == 0) {
						flasherLogger
								.logPrintln("can't get into update state, retries exhausted");
						throw new NovacomException(-1,
								"the device isn't running the ramdisk as expected");
					} else {
						flasherLogger
								.logPrintln("trying to get into update state again");
						continue;
					}
				} else {
					// device is as hoped, break out of retry loop
					retries = 0;
					flasherLogger.logPrintln("device is in ramdisk as expected");
				}
			}

			// Verify Carriers -- Keep at this location so screen blanks out as
			// needed
			if (carrierList.length() == 0) {
				flasherLogger.logPrintln("WARNING - carrier list returned is empty, unless not checking for carrier in the case of NDI");
			} else {
				String carrierToken = getToken(CARRIER).toLowerCase();
				// This is a substring test, so a list "abc,def" also accepts the token "bc". An
				// empty list disables the check.
				if (carrierList.contains(carrierToken)) {
					flasherLogger
							.logPrintln("Found device Carrier match for :"
									+ carrierToken);
				} else if (carrierList.length() > 0
						&& (!carrierList.contains(carrierToken))) {
					flasherLogger.logPrintln("WARING: carrierList on the webOS Dr is : " + carrierList + " and carrierToken on the device is : " + carrierToken);
					// The device is rebooted out of the ramdisk before the throw, which the outer
					// catch turns into a FAILED event.
					rebootDeviceWithBootie();
					throw new NovacomException(
							-1,
							"TOKEN MISMATCH: Failed to find match for Carrier information. Prevent user from flashing");
				}
			}

			// Verify Models
			if (modelList.length() == 0) {
				flasherLogger
						.logPrintln("WARNING - model list returned is empty, unless not checking for model in the case of NDI");
			} else {
				String modelToken = getToken(MODEL).toLowerCase();
				String prodID = getToken(PROD_ID).toLowerCase();
				
				if (modelList.contains(modelToken)) {
					flasherLogger.logPrintln("Found device Model match for : "
							+ modelToken);
				} else if ( (!modelList.contains(modelToken)) && (modelList.contains(prodID)) ){
					flasherLogger.logPrintln("Found device PRODoID match  : " + modelToken);
				} else if (modelList.length() > 0
						&& (!modelList.contains(modelToken))
						&& (!modelList.contains(prodID))) {
					flasherLogger.logPrintln("WARNING: modelList on the webOS Dr is : " + modelList
									+ " and modelToken on the device is : " + modelToken + " prodID token is : " + prodID);
					rebootDeviceWithBootie();
					throw new NovacomException(
							-1,
							"TOKEN MISMATCH: Failed to find match for Model information. Prevent user from flashing");
				}
			}

			// put a picture on the screen to let the user know we are on it ;-)
			ScreenPainter painter = new ScreenPainter(device);
			// An empty screenPicture selects the bundled image. Otherwise the value is looked up
			// as a classpath resource.
			if ("".equals(screenPicture)) {
				painter.drawImageCentered(this.getClass().getResourceAsStream(
						"/resources/flasher.png"));
			} else {
				painter.drawImageCentered(this.getClass().getResourceAsStream(
						screenPicture));
			}

			percentFlashedComplete++;
			flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);

			// END INITIALIZATION

			// STAGE 1 - MAKE THE TRENCHCOAT MODEL
			TrenchcoatModel tcmodel = new TrenchcoatModel(baseModel,
					customizationModel);
			
			tcmodel.initDmSetsToken("NONE", "NONE");
			tcmodel.initBatteryCheckToken();
			
			// this is a guess on how much initialization takes
			percentFlashedComplete = percentFlashedComplete+BUILD_TRENCHCOAT_MODEL;
			flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);
			

			//
			// handles the case that user dropped in a mass storage data tar
			// file
			//
			if ((null == massStorageData) || (0 == massStorageData.length())) {
				tcmodel.doPreserveMsmContents(doSaveMsm);
			} else {
				// When a tar is supplied, doSaveMsm has no effect.
				tcmodel.addMassStorageData(massStorageData);
			}
			
			// STAGE 2 - TRENCHCOAT
			TrenchcoatStage trenchcoat = new TrenchcoatStage(tcmodel, device);
			trenchcoat.setProgressHandler(this);
			
			// trenchcoat retry loop
			retries = 3;
			// Up to three attempts, reusing the same stage object. Only NovacomException is
			// retried; an IOException aborts the whole run.
			while (retries > 0)
			{
				try
				{
					trenchcoat.run();
					retries = 0;
				}
				catch (NovacomException exception)
				{
					flasherLogger.logPrintln(exception.getErrorMessage());
					
					retries--;
					if (0 == retries)
					{
						flasherLogger.logPrintln("trenchcoat retries exhausted");
						throw new NovacomException(-1, "Trenchcoat failure, retries exhausted");
					}
					flasherLogger.logPrintln("retrying trenchcoat");
				}
			}

			// STAGE 3 - MODEM FW UPDATE
			// see if there is a modem firmware to apply, if the user hasn't
			// asked us to
			// skip this step
			if (!doSkipModemFwUpdate) {
				try {
					ModemUpdateStage modemUpdater = new ModemUpdateStage(
							baseModel, device);
					modemUpdater.setForceUpdate(doForceModemFwUpdate);
					modemUpdater.setProgressHandler(this);
					modemUpdater.run();
				} catch (FileNotFoundException notFoundException) {
					flasherLogger
							.logPrintln("*** No modem firmware found in installer package, skipping modem update.");
					// endJob is called by hand so the modem weight is still counted when no
					// firmware is packaged.
					endJob("Modem Updater");
				}
			} else {
				// This branch does not call endJob, so MODEM_STAGE is not added when the update is
				// skipped by flag.
				flasherLogger.logPrintln("*** modem fw, skipping update.");
			
			}

			// STAGE 4 CUSTOMIZATION
			if (customizationModel != null) {
				CustomizationStage customizer = null;

				customizer = new CustomizationStage(device, customizationModel);

				customizer.setProgressHandler(this);
				// The PRI/PRL setting is tied to the modem flag, so skipping the modem update also
				// skips it in customization.
				customizer.setSkipPriPrlSet(doSkipModemFwUpdate);
				customizer.run();
			} else {
				flasherLogger.logPrintln("no customization");
				endJob("Customization");
			}

			// STAGE 5 - verify the ROM image next
			if (doVerifyRomImage) {
				VerifyRomStage verifyBaseRom = new VerifyRomStage(device);
				verifyBaseRom.setProgressHandler(this);
				verifyBaseRom.run();
			}

			// STAGE 6 SoftwareUpdateSiteStage
			if ((null != softwareUpdateSite)
					&& (0 != softwareUpdateSite.length()) &&
					(null != softwareUpdateUrl) && 
					(0 != softwareUpdateUrl.length()))
			{
				SoftwareUpdateSiteStage swupdateStage = new SoftwareUpdateSiteStage(
						device, softwareUpdateSite, softwareUpdateUrl);
				swupdateStage.setProgressHandler(this);
				swupdateStage.run();
			}

			if (doSkipFirstUse) {
				BypassFirstUseStage bypassFirstUse = new BypassFirstUseStage(device);
				bypassFirstUse.setProgressHandler(this);
				bypassFirstUse.run();
			}

			// Stage 7 - novacom state handling
			if ((null != developerMode) && (0 != developerMode.length())) {
				EnableNovacomUsbByDefaultStage novacomEnableStage = new EnableNovacomUsbByDefaultStage(
						device, developerMode);
				novacomEnableStage.setProgressHandler(this);
				novacomEnableStage.run();
			}

			// STAGE 8 - TOUCH PANEL UPDATE
			// see if there is a touch panel firmware to apply
			if (!doSkipTouchpanelUpdate) {
				try {
					TouchPanelUpdateStage tpupdate = new TouchPanelUpdateStage(
							device);
					tpupdate.setForceUpdate(doForceTouchpanelUpdate);
					tpupdate.setProgressHandler(this);
					tpupdate.run();
				} catch (FileNotFoundException notFoundException) {
					flasherLogger.logPrintln("*** No touchpanel firmware found in installer package, skipping update.");
					endJob("Touch Panel Updater");
				}
			} else {
				flasherLogger.logPrintln("*** touchpanel, skipping update.");
			}

			//
			// handle running any provided post flash script
			//
			if ((null != postFlashScript) && (0 != postFlashScript.length())) {
				runPostFlashScript();
			}

			// done
			flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.COMPLETED, null);
			try {
				// reboot out of the ramdisk
				INovacomStream stream = device.runProgram(
						"/sbin/tellbootie", new String[] { "reboot" });
				stream.close();
			} catch (IOException e) {
				// even though it failed, we can't do anything
			} catch (NovacomException e) {
				// even though it failed, we can't do anything
			}
		}

		catch (IOException e) {
			// Both failure kinds post FAILED with the exception.
			flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.FAILED, e);
			e.printStackTrace();
		} catch (NovacomException e) {
			flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.FAILED, e);
			e.printStackTrace();
		}
	}

	/**
	 * Copies the host script to the device and runs it with sh. Return codes are awaited but not
	 * inspected, so a failing script does not fail the flash.
	 */
	private void runPostFlashScript() throws NovacomException, IOException {
		flasherLogger.logPrintln("Running Post Flash Script");

		// copy over the script
		INovacomStream output = device.putFile("/tmp/postflashscript.sh");
		FileInputStream fis = new FileInputStream(postFlashScript);
		DataInputStream scriptFileStream = new DataInputStream(fis);
		output.write(scriptFileStream);
		scriptFileStream.close();
		output.closeInput();
		output.closeOutput();
		// The upload must finish before the script is run.
		output.waitForReturnCode();
		output.close();

		// run it
		output = device.runProgram("/bin/sh",
				new String[] { "-c", "/tmp/postflashscript.sh" });
		output.waitForReturnCode();
		output.close();
	}

	/**
	 * Waits for tellbootie to return. Errors are swallowed so the caller can go on to throw its
	 * own mismatch exception.
	 */
	private void rebootDeviceWithBootie() {
		try {
			INovacomStream stream = device.runProgram("/sbin/tellbootie",
					new String[] {"reboot"});

			// wait for return code
			stream.waitForReturnCode();
			stream.close();
		} catch (IOException e) { /* ignore cannot repair the phone */
		} catch (NovacomException e) { /* ignore cannot repair the phone */
		}

		flasherLogger.logPrintln("Reboot call complete");
	}

	/**
	 * Used when the device type check fails while still in the bootloader, before the ramdisk is
	 * loaded. Errors are ignored for the same reason as in rebootDeviceWithBootie.
	 */
	private void resetDevice() {

		try {
			INovacomStream stream = device.runProgram("", null);
			String command = "reset";
			stream.write(command.getBytes("US-ASCII"));
			stream.closeOutput();
			stream.readLine();
			stream.close();
			
		} catch (IOException e) { /* ignore cannot repair the phone */
		} catch (NovacomException e) { /* ignore cannot repair the phone */
		}
		
		flasherLogger.logPrintln("Reset call complete");
	}
	
	/**
	 * Writes a one-line grep script to the device, runs it, and reads only the first matching
	 * line. Its fourth space-separated field is the value: A B C "v" yields v, with quotes stripped
	 * first. No such line, or fewer than four fields, yields NOT_FOUND.
	 */
	private String getToken(String token) throws IOException, NovacomException {
		String carrierInfo;
		String retString = null;

		StringBuffer script = new StringBuffer("#!/bin/sh\n"
				+ "/sbin/tokens --list | /bin/grep ");
		script.append(token);
		INovacomStream output = device.putFile("/tmp/get_token.sh");
		output.write(script.toString().getBytes("US-ASCII"));
		output.closeInput();
		output.closeOutput();
		output.waitForReturnCode();
		output.close();

		output = device.runProgram("/bin/sh", new String[] { "-c /tmp/get_token.sh" });
		carrierInfo = output.readLine();
		output.close();

		carrierInfo = carrierInfo.replaceAll("['\"]", "");
		String[] tokens = carrierInfo.split(" ");
		if ((tokens.length > 3) && (tokens[3] != null) && (tokens[3].length() != 0)) {
			retString = tokens[3];
		} else {
			// A missing or empty fourth field, as produced by two adjacent spaces, is reported as
			// NOT_FOUND rather than thrown.
			retString = "NOT_FOUND";
		}
		flasherLogger.logPrintln("token returned by get_token() is : "
				+ retString);
		return retString;
	}

	/**
	 * The title itself is returned as the job id, so updateJob, commentOnJob and endJob match on
	 * these exact title strings.
	 */
	public Object startJob(String title, int increments) {
		flasherLogger.logPrintln("Starting: " + title);
		return title;
	}

	/**
	 * Only the shown value moves here; endJob adds the full weight later. For example, modem
	 * progress 50 gives 50 * 20 / 100 = 10 extra.
	 */
	public void updateJob(Object id, int progress) {
		System.out.println("update " + id + progress);

		if (id.equals("Modem Updater")) {
			int extra = (progress * MODEM_STAGE) / 100;
			flasherLogger.postFlashEvent(
					IFlasherLogger.FlashEvents.PERCENT_UPDATE, (percentFlashedComplete+extra));

		} else if (id.equals("Loading Ramdisk")) {
			int extra = (progress * RAMDISK_LOADING_STAGE) / 100;
			flasherLogger.postFlashEvent(
					IFlasherLogger.FlashEvents.PERCENT_UPDATE, (percentFlashedComplete+extra));
		}
	}

	public void commentOnJob(Object id, String comment) {

		// Any newline in the comment means it already ends its own line, so logPrint is used to
		// avoid a blank line.
		if (comment.lastIndexOf('\n') != -1) {
			flasherLogger.logPrint(id.toString() + ": " + comment);
		} else {
			flasherLogger.logPrintln(id.toString() + ": " + comment);
		}
		// Parses Trenchcoat lines such as "<INFO> 25 percent complete\n": 25 * 40 / 100 gives 10
		// extra on top of the running total, which is not itself changed.
		if (id.equals("Trenchcoat") && comment.startsWith("<INFO> ")
				&& comment.endsWith(" percent complete\n")) {
			int start = "<INFO> ".length();
			int end = comment.indexOf(" ", start);
			String strPercent = comment.substring(start, end);

			try {
				int percent = new Integer(strPercent).intValue();
				int extra = (percent * TRENCHCOAT_STAGE) / 100;

				flasherLogger.postFlashEvent(
						IFlasherLogger.FlashEvents.PERCENT_UPDATE,
						(percentFlashedComplete+extra));
			} catch (NumberFormatException e) {
				flasherLogger.logPrintln("not a number");
			}
		}
	}

	/**
	 * Adds a stage's weight to the running total once it finishes. An unknown title is logged and
	 * posts no update. A null id adds nothing but still posts the current total.
	 */
	public void endJob(Object id) {

		boolean isError = false;
		
		if (id != null) {
			flasherLogger.logPrintln("Finished: " + id.toString());
			if (id.equals("Customization")) {
				percentFlashedComplete = percentFlashedComplete + CUSTOMIZATION_STAGE;
			} else if (id.equals("Getting Into Update Mode")) {
				percentFlashedComplete = percentFlashedComplete + UPDATE_STAGE;
			} else if (id.equals("Modem Updater")) {
				percentFlashedComplete = percentFlashedComplete + MODEM_STAGE;
			} else if (id.equals("Loading Ramdisk")) {
				percentFlashedComplete = percentFlashedComplete + RAMDISK_LOADING_STAGE;
			} else if (id.equals("Software Update Site Stage")) {
				percentFlashedComplete = percentFlashedComplete + SOFTWARE_UPDATE_STAGE;
			} else if (id.equals("Touch Panel Updater")) {
				percentFlashedComplete = percentFlashedComplete + TOUCHPANEL_STAGE;
			} else if (id.equals("Trenchcoat")) {
				percentFlashedComplete = percentFlashedComplete + TRENCHCOAT_STAGE;
			} else if (id.equals("ROM Verifyer")) {
				percentFlashedComplete = percentFlashedComplete + VERIFY_ROM_STAGE;
			} else if (id.equals("Battery Charger Stage")) {
				// intentionally does nothing, battery status is not a step of the complete effort
			} else if (id.equals("Bypass FirstUse")) {
				// intentionally does nothing, bypassing first use is not a step of the complete effort
			} else if (id.equals("Novacom Enabler")) {
				// intentionally does nothing, enabling novacom is not a step of the complete effort
			} else {
				flasherLogger.logPrintln("Unexpected stage ended " + id);
				isError = true;
			}
		} else {
			flasherLogger.logPrintln("null stage id on endJob");
		}

		if (!isError) {
			flasherLogger.postFlashEvent(
					IFlasherLogger.FlashEvents.PERCENT_UPDATE,
					percentFlashedComplete);
		}
	}

	public void setScreenPicture(String picture) {
		screenPicture = picture;
	}

	public void setMainWindow(IFlasherLogger mainWindow) {
		this.flasherLogger = mainWindow;
	}

	public void setDevice(INovacomDevice device) {
		this.device = device;
	}

	/**
	 * Null or blank input is ignored and the earlier value is kept. Stored values are trimmed.
	 * setSoftwareUpdateSite, setMassStorageData and setPostFlashScript follow the same rule.
	 */
	public void setDeveloperMode(String devMode) {
		if ((null != devMode) && (0 != devMode.trim().length())) {
			developerMode = devMode.trim();
		}
	}

	public void setSoftwareUpdateSite(String site, String url) {
		if ((null != site) && (0 != site.trim().length())) {
			softwareUpdateSite = site.trim();
		}

		if ((null != url) && (0 != url.trim().length())) {
			softwareUpdateUrl = url.trim();
		}
	}

	public void setMassStorageData(String data) {
		if ((null != data) && (0 != data.trim().length())) {
			massStorageData = data.trim();
		}
	}

	public void doVerifyRom(boolean doVerifyRom) {
		this.doVerifyRomImage = doVerifyRom;
	}

	public void doSkipBatteryCheck(boolean doSkipBatteryCheck) {
		this.doSkipBatteryCheck = doSkipBatteryCheck;
	}

	public void doSkipFirstUse(boolean doSkipFirstUseSetting) {
		this.doSkipFirstUse = doSkipFirstUseSetting;
	}

	public void doForceModemUpdate(boolean doForceModemUpdate) {
		doForceModemFwUpdate = doForceModemUpdate;
	}

	public void setPostFlashScript(String postFlashScript) {
		if ((null != postFlashScript) && (0 != postFlashScript.trim().length())) {
			this.postFlashScript = postFlashScript.trim();
		}
	}

	public void doSaveMsmPartition(boolean doTryToSaveMsm) {
		doSaveMsm = doTryToSaveMsm;
	}

	public void doSkipModemUpdate(boolean doSkipModemUpdate) {
		doSkipModemFwUpdate = doSkipModemUpdate;
	}

	public void doSkipTouchpanelUpdate(boolean doSkipTouchpanelUpdate) {
		this.doSkipTouchpanelUpdate = doSkipTouchpanelUpdate;
	}

	public void doForceTouchpanelUpdate(boolean doForceTouchpanelUpdate) {
		this.doForceTouchpanelUpdate = doForceTouchpanelUpdate;
	}

	/**
	 * Must not be null, because run calls length() on it. An empty string turns the carrier check
	 * off.
	 */
	public void setCarrierList(String carrierList) {
		this.carrierList = carrierList;
	}

	/**
	 * Must not be null. An empty string turns the model check off.
	 */
	public void setModelList(String modelList) {
		this.modelList = modelList;
	}

	/**
	 * Must not be null. An empty string turns the device type check off.
	 */
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
