/*
 * Runs one complete device flash as a Runnable. It first moves the device into its ramdisk through
 * the bootloader, retrying once. It then checks the build and the device's identity against
 * configured lists, and optionally against a remote HTTPS check. After that it runs a fixed
 * sequence of stage objects, each switched on or shaped by flags that the setters fill in before
 * run. Every stage it creates gets this object as its progress handler, and the callbacks turn job
 * ids into a running percentage kept in percentFlashedComplete and posted to the IFlasherLogger. A
 * checked failure ends the job as a FAILED event, while success posts COMPLETED and asks the
 * device to reboot.
 */
package com.belraria.nova.installer.core;

import com.belraria.nova.installer.core.stages.A6UpdateStage;
import com.belraria.nova.installer.core.stages.AppFolderDeletionStage;
import com.belraria.nova.installer.core.stages.BypassFirstUseStage;
import com.belraria.nova.installer.core.stages.ChargeBatteryStage;
import com.belraria.nova.installer.core.stages.CustomizationStage;
import com.belraria.nova.installer.core.stages.DataPreCheckStage;
import com.belraria.nova.installer.core.stages.DataRestoreStage;
import com.belraria.nova.installer.core.stages.DataSaveStage;
import com.belraria.nova.installer.core.stages.EnableNovacomUsbByDefaultStage;
import com.belraria.nova.installer.core.stages.GoIntoUpdateModeStage;
import com.belraria.nova.installer.core.stages.ModemUpdateStage;
import com.belraria.nova.installer.core.stages.RamdiskLoadingStage;
import com.belraria.nova.installer.core.stages.RestoreLogsAfterFlashStage;
import com.belraria.nova.installer.core.stages.SaveLogsBeforeFlashStage;
import com.belraria.nova.installer.core.stages.SideloadStage;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Acts as the progress handler of every stage it starts. run rewrites percentFlashedComplete and
 * may swap baseModel and customizationModel for the previous models, so a second run on the same
 * instance starts from that changed state.
 */
public class FlasherThread implements Runnable, IStageProgressReporter {
        
    /**
     * The constructor sets neither the device nor the logger; setDevice and setMainWindow must be
     * called before run, because run uses both right away.
     */
    INovacomDevice device;
    IFlasherLogger flasherLogger;
    UpgradePopupWindow popUp;
    /**
     * A blank value means EnableNovacomUsbByDefaultStage is not run; setDeveloperMode only ever
     * stores trimmed, non-blank text.
     */
    String developerMode = "";
    boolean doVerifyRomImage = true;
    boolean doForceModemFwUpdate = false;
    boolean checkCloudApi = false;
    private boolean doSaveMsm = false;
    private boolean runDataRestoreStage = false;
    private boolean loadRamdisk = true;
    /**
     * Running total of finished weight. Each pass of the ramdisk loop resets it to 0, and it is
     * then raised by endJob and by the paint and model steps in run. updateJob and commentOnJob
     * post it plus an in-stage share but never store that sum.
     */
    int percentFlashedComplete = 0;
	private String screenPicture = "";
    private boolean doSkipBatteryCheck = false;
    private boolean doSkipFirstUse = false;
    private boolean doSkipModemFwUpdate = false;
    private boolean doSkipTouchpanelUpdate = false;
    private boolean doForceTouchpanelUpdate = false;
    private boolean doVerifyRfsSize = false;
    /**
     * These lists are searched with String.contains for the device's lower-cased values, so
     * matching is case-sensitive. An empty list skips its check with only a warning.
     */
    private String carrierList = "";
    private String modelList = "";
	private String deviceType = "";
    private String buildNumber =  "";
    private String domName = "" ;
    private String prodFile = "";
    /**
     * When true, run asks the remote verifyWOD endpoint about this build before it touches the
     * device state.
     */
    private boolean checkToFlash = false;
    private boolean doDeleteAppDirectory = true;
    private boolean saveLogsBeforeFlash  = false;
    private boolean restoreLogsAfterFlash  = false;
    private boolean runDataMigrationStages = false;
    /**
     * Passed unchanged to the TrenchcoatModel constructor when run builds the model.
     */
    private int resizeRootFS = 0;
    /**
     * Written from outside run's thread through setUpgradeRestoreChoice while run polls it.
     * volatile makes that write visible to the polling loop, and an empty value means no choice
     * has been made yet.
     */
    private volatile String upgradeRestoreChoice = "";
    /**
     * These two flags change only through retCodeFromPreCheck and retCodeFromDataSaveStage. The
     * data stages get this object through setFlasher, and run reads each flag right after its
     * stage.
     */
    private boolean preCheckValue = false;
    private boolean dataSaveValue = false;
    private boolean enableCmdLineMode = false;
    /**
     * Consulted only in command-line mode, where it stands in for the dialog's restore choice.
     */
    private boolean goBackFlag = false;
    InstallerModel baseModel = null;
    TarredInstallerModel customizationModel = null;
    ResourceInTarInstallerModel sideloadModel = null;
    /**
     * On a restore these are swapped into baseModel and customizationModel, but only when both of
     * them are non-null.
     */
    InstallerModel prevBaseModel = null;
    TarredInstallerModel prevCustomizationModel = null;
    String massStorageData = null;
    String softwareUpdateSiteFile = null;
    String softwareUpdateSiteUrl = null;
    String softwareUpdateSiteLabel=null;
    boolean softwareUpdateSiteSupported=true;
    /**
     * Local path of a shell script that is uploaded and run on the device after the A6 step.
     */
    String postFlashScript = null;
    
    
    /**
     * These are the weights of the setup steps: INIT, UPDATE_STAGE, RAMDISK_LOADING_STAGE,
     * PAINT_IMAGE and BUILD_TRENCHCOAT_MODEL give 1+2+7+1+3 = 14. Adding the stage weights below
     * (40+10+5+5+20+6 = 86) makes 100.
     */
    static final int INIT                          = 1;
    static final int UPDATE_STAGE                  = 2;
    static final int RAMDISK_LOADING_STAGE         = 7;
    static final int PAINT_IMAGE                   = 1;
    static final int BUILD_TRENCHCOAT_MODEL        = 3;

    // Percentage weight of each stage in the overall progress
    static final int TRENCHCOAT_STAGE              = 40;
    static final int CUSTOMIZATION_STAGE           = 10;
    static final int SOFTWARE_UPDATE_STAGE         = 5;
    static final int VERIFY_ROM_STAGE              =  5;
    static final int MODEM_STAGE                   = 20;
    static final int TOUCHPANEL_STAGE              = 6;
    /**
     * Patterns handed to getToken, which greps the device's token listing for them.
     */
    static final String CARRIER                    = "DMCARRIER";
    static final String MODEL                      = "DMMODEL";
    static final String PROD_ID                    = "PRODoID";
    
    // Number of retries at getting into update mode
    static final int NUM_RETRIES = 2;
	static final String prodName = "ps";
    
    /**
     * run handles a null customizationModel at the customization step by skipping
     * CustomizationStage and crediting its weight anyway. Everything else, including the device
     * and the logger, arrives through the setters.
     */
    public FlasherThread(InstallerModel baseModel, TarredInstallerModel customizationModel) {
        this.baseModel = baseModel;
        this.customizationModel = customizationModel;
    }

    // The main flasher thread that kicks off the entire flashing job
    @Override
    public void run() {
        int retries = NUM_RETRIES;
        try {
            // The state is read once here and refreshed only after a stage that can change it.
            Novacom.DeviceState state = device.getState();

            while (retries > 0) {
                // Each pass restarts the bar at 0 and adds INIT. This way a retried pass does not
                // count the update-mode or ramdisk weights credited on the failed pass a second
                // time.
                percentFlashedComplete = 0;
            	percentFlashedComplete += INIT;
                flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);

                if(checkToFlash) {
                	String nduid = device.getDeviceInfo().getUIDString().toLowerCase();
                	String DMSetOne = baseModel.getDMSetToken();
                	String DMSetTwo = customizationModel.getDMSetToken();
                	
                	flasherLogger.logPrintln("**device NDU-ID is: "+ nduid);
            		flasherLogger.logPrintln("**WODbuild DMSet tokens are: "+ DMSetOne + " and " + DMSetTwo);
                	flasherLogger.logPrintln("**WODbuildNumber is: "+ buildNumber);

                	// If any of the NDU-ID, either DMSet token or the build number is empty, the
                	// flash stops before any network call is made.
                	if((0 == nduid.length()) || (0 == DMSetOne.length()) || (0 == DMSetTwo.length()) || (0 == buildNumber.length())){
                    	flasherLogger.logPrintln("Missing or empty input parameters, will not able to verify build with CS");
                    	throw new NovacomException(-1,"UNAUTHORIZED BUILD: This WOS build is not authorized to flash this device. Exiting!!");
                	} else {
                		// Craft the URL for quering Cloud Services and then fire it away!
                        StringBuilder sb = new StringBuilder("https://");
                        // Host choice: a null domName, or an empty one with prodFile set, uses
                        // prodFile as the whole host. Otherwise a non-empty domName with no
                        // prodFile has "lcn" replaced by "ps" and a fixed domain suffix appended,
                        // so "lcn-a" becomes "ps-a" plus that suffix.
                        if ((null == domName) || ((0 == domName.length()) && (null != prodFile))){
                            sb.append(prodFile);
                        }
                        else if ((null == prodFile) && (domName.length() > 0)) {
                            String newName = domName.replace("lcn", "ps");
                            sb.append(newName);
                            sb.append(".vendor.example");
                        }
                        sb.append("/csext/verifyWOD?nduId="+nduid);
                		sb.append("&dmset1="+DMSetOne);
                		sb.append("&dmset2="+DMSetTwo);
                		sb.append("&build="+buildNumber);
                		flasherLogger.logPrintln("URL :"+ sb.toString());
                        
                        try {
                        	// create a url object
                        	URL url = new URL(sb.toString());
                        	HttpURLConnection huc = (HttpURLConnection)url.openConnection();
                        	huc.setRequestMethod("GET");
                        	huc.setDoOutput(true);
                        	// getResponseCode below sends the GET and waits for the answer; once
                        	// connected, a read that stalls for more than 6000 ms throws and is
                        	// caught below.
                        	huc.setReadTimeout(6000);    // Timeout after 6 seconds
                        	huc.connect();
                        	
                        	int code = huc.getResponseCode();
                        	// A non-200 answer is fatal only when checkCloudApi is on; otherwise
                        	// it is just logged and flashing continues. Protocol, URL and IO
                        	// errors in the catches below always stop the flash, whatever
                        	// checkCloudApi says.
                        	if(200 != code) {
                        		String errorText = "UNAUTHORIZED BUILD: This WOS build is not authorized to flash this device. Exiting with error code: "+code;
                        		if (checkCloudApi) {
                            		throw new NovacomException(-1, errorText);
                                } else {
                                	flasherLogger.logPrintln(errorText);
                                }
                        	}
                        	else {
                        		flasherLogger.logPrintln("Current build is authorized to flash this device. Continue flashing!");
                        	}
                        	huc.disconnect();
                        } catch (ProtocolException e) {
                        	String msg = "UNAUTHORIZED BUILD: This WOS build had an ProtocolException trying to authenticate with foll msg: "+e.getMessage();
                        	throw new NovacomException(-1, msg);
                        } catch (MalformedURLException e) {
                        	String msg = "UNAUTHORIZED BUILD: This WOS build had an MalformedURLException trying to authenticate with foll msg: "+e.getMessage();
                        	throw new NovacomException(-1, msg);
                        } catch (IOException e) {
                        	String msg = "UNAUTHORIZED BUILD: This WOS build had an IOException trying to authenticate with foll msg: "+e.getMessage();
                        	throw new NovacomException(-1, msg);
                        }
                    }
                }
                
                // A device in the full OS is first pushed to the bootloader, and so is one already
                // in the ramdisk when loadRamdisk asks for a reload. A ramdisk device with
                // loadRamdisk false skips both blocks and leaves the loop on the first pass.
                if ((state == Novacom.DeviceState.OS) || ((state == Novacom.DeviceState.INSTALLER) && (true == loadRamdisk))) {
                    // Check to see if the device is running WebOS or the Ramdisk
                    // This if block will try to force the device into the bootloader state if it is not already
                    flasherLogger.logPrintln("device believed to be in the device OS or ramdisk, will try to force to bootie");
                    GoIntoUpdateModeStage intoUpdateMode = new GoIntoUpdateModeStage(device);
                    intoUpdateMode.setProgressHandler(this);
                    intoUpdateMode.run();
                    state = device.getState(); // refresh device state
                }

                // Only a bootloader device gets the battery stage and the ramdisk load; any other
                // state falls straight through to the retry check.
                if(state == Novacom.DeviceState.BOOTLOADER) {
                    if (!doSkipBatteryCheck) {
                        // Battery Charger Stage 
                        ChargeBatteryStage chargeBatteryStage = new ChargeBatteryStage(device);
                        chargeBatteryStage.setProgressHandler(this);
                        chargeBatteryStage.run();
                    }

                    // We are here because we have already checked the status of the device and have decided to load a ramdisk
                    // This check prevents loading the ramdisk if there is a mismatch in deviceType

                    // retries == 2 is true only on the first pass of the loop
                    if (retries == 2) {
                        // Check if the device info about the machine name is the same as deviceType (from WOD), else prevent the flash
                        String macName = device.getDeviceInfo().getMachineName().toLowerCase();

                        // deviceType is matched by substring, so a list such as "alpha beta"
                        // accepts the machine name "beta". A mismatch calls resetDevice before
                        // throwing, and an empty list only warns.
                        if (0 == deviceType.length()) {
                            flasherLogger.logPrintln("WARNING - DeviceType returned is empty, unless not checking for DeviceType in the case of NDI");
                        }
                        else if (deviceType.contains(macName)) {
                            flasherLogger.logPrintln("Found DeviceType match for : " + macName);
                        }
                        // check for mismatches due to device at bootloader and the information on WOD
                        // the deviceType is empty in the NDI case.
                        // do not throw a mismatch exception in the case of NDI
                        else if ((deviceType.length() > 0) && (!deviceType.contains(macName))) {
                            flasherLogger.logPrintln("DeviceType on the webOS Dr is : "+deviceType+" and deviceType on the device is : "+macName);
                            resetDevice();
                            throw new NovacomException(-1,"TOKEN MISMATCH: Failed to find match for Device information. Prevent user from flashing");
                        }    
                    }

                    flasherLogger.logPrintln("device believed to be in bootloader, will load ramdisk");
                    // The ramdisk comes from baseModel. Afterwards the state is read again,
                    // because only INSTALLER counts as success below.
                    RamdiskLoadingStage ramdiskStage = new RamdiskLoadingStage(baseModel, device);
                    ramdiskStage.setProgressHandler(this);
                    ramdiskStage.run();
                    state = device.getState();
                }
                
                // Trace with NUM_RETRIES 2: if the first pass fails, retries drops to 1, a message
                // is logged and the loop goes round again. If the second pass also fails, retries
                // hits 0 and the method throws. Reaching INSTALLER sets retries to 0 to leave the
                // loop.
                retries--;

                if (state != Novacom.DeviceState.INSTALLER) {
                    flasherLogger.logPrintln("device not in ramdisk, state is " + state);
                    if (retries == 0) {
                        //out of retries
                        flasherLogger.logPrintln("can't get into update state, retries exhausted");
                        throw new NovacomException(-1, "the device isn't running the ramdisk as expected");
                    } else {
                        flasherLogger.logPrintln("trying to get into update state again");
                    }
                } else {
                    retries = 0;
                    flasherLogger.logPrintln("device is in ramdisk as expected");
                }
            }

            // Check for carrier mismatch
            if (0 == carrierList.length()) {
                flasherLogger.logPrintln("WARNING - carrier list returned is empty, unless not checking for carrier in the case of NDI");
            }
            else {
                // getToken uploads and runs a shell script on the device, so these checks come
                // only after the loop has brought the device into the ramdisk.
                String carrierToken = getToken(CARRIER).toLowerCase();

                if (carrierList.contains(carrierToken)) {
                    flasherLogger.logPrintln("Found device Carrier match for :"+carrierToken);
                }
                // the carrierList is empty in the NDI case.
                // do not throw a mismatch exception in the case of NDI
                else if ((carrierList.length() > 0) && (!carrierList.contains(carrierToken))) {
                    flasherLogger.logPrintln("WARING: carrierList on the webOS Dr is : "+carrierList+" and carrierToken on the device is : "+carrierToken);
                    // A carrier mismatch asks the device to reboot before the flash stops. An
                    // unreadable token comes back as "not_found" after lower-casing, so it fails
                    // unless the list happens to contain that text.
                    rebootDeviceWithBootie();
                    throw new NovacomException(-1,"TOKEN MISMATCH: Failed to find match for Carrier information. Prevent user from flashing");
                }    
            }

            // Check for model mismatch
            if (0 == modelList.length()) {
                flasherLogger.logPrintln("WARNING - model list returned is empty, unless not checking for model in the case of NDI");
            }
            else {
                String modelToken = getToken(MODEL).toLowerCase();
                // The model passes if either the DMMODEL value or the PRODoID value appears in
                // modelList. It fails only when neither does and the list is non-empty.
                String prodID = getToken(PROD_ID).toLowerCase();

                if (modelList.contains(modelToken)) {
                    flasherLogger.logPrintln("Found device Model match for : "+modelToken);
                }
                else if ((!modelList.contains(modelToken)) && (modelList.contains(prodID))) {
                    flasherLogger.logPrintln("Found device PRODoID match  : "+modelToken);
                }
                // the modelList is empty in the NDI case.
                // do not throw a mismatch exception in the case of NDI
                else if ((modelList.length() > 0) && ((!modelList.contains(modelToken)) && (!modelList.contains(prodID)))) {
                    flasherLogger.logPrintln("WARNING: modelList on the webOS Dr is : "+modelList+" and modelToken on the device is : "+modelToken+ " prodID token is : "+prodID);
                    rebootDeviceWithBootie();
                    throw new NovacomException(-1,"TOKEN MISMATCH: Failed to find match for Model information. Prevent user from flashing");
                }    
            }

            if (saveLogsBeforeFlash == true) {
                // Save Device logs before the flash begins
                SaveLogsBeforeFlashStage saveLogStage = new SaveLogsBeforeFlashStage(device);
                saveLogStage.setProgressHandler(this);
                saveLogStage.run();
            }

            if (runDataMigrationStages) {
                // Run the DataPreCheck stage to check the flash of the device
                DataPreCheckStage preCheckStage = new DataPreCheckStage(device);
                preCheckStage.setProgressHandler(this);
                preCheckStage.setFlasher(this);
                preCheckStage.run();

                // override 'upgrade or restore' option when running in CMDLINE mode
                if (preCheckValue == true) {
                    if (enableCmdLineMode) {
                        flasherLogger.logPrintln("running in CMDLineMode: muting the upgrade/restore option dialog");
                        // No dialog is shown in this mode: goBackFlag alone decides, and the
                        // models are swapped only when both previous models were supplied.
                        if (goBackFlag) {
                            // goBackFlag - change fields in baseModel and customizationModel
                            runDataRestoreStage = true;
                            if ((prevBaseModel != null) && (prevCustomizationModel != null)){
                                // switch base and customization models with those of previous version
                                baseModel = prevBaseModel;
                                customizationModel = prevCustomizationModel;
                                flasherLogger.logPrintln("running in CMDLineMode: goBackFlag enabled, switching to previous version of Base and Customizations");
                            }
                        } else {
                            flasherLogger.logPrintln("running in CMDLineMode: goBackFlag not enabled, upgrading device to latest version");
                            // do nothing, don't change the baseModel and customizationModels
                        }
                    } else {
                        flasherLogger.logPrintln("PreCheckStage ret value is set to true");
                        // Creates the GUI for error dialog to choose if user wants to upgrade or restore the device
                        // The flashting is paused here till the user chooses an option
                        UpgradePopupWindow.createGUI(this);
                        while (upgradeRestoreChoice.isEmpty()) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ie) {
                                flasherLogger.logPrintln("swallowing Interrupted exception when user chooses migration path");
                            }
                        }
                        // "restore" with both previous models swaps them in and marks the restore
                        // stage to run. "restore" without them, "upgrade", or any other text
                        // flashes the current models.
                        if ((upgradeRestoreChoice.equals("restore")) && (prevBaseModel != null) && (prevCustomizationModel != null)) {
                            runDataRestoreStage = true;
                            // if a restore is needed update the base and customization models
                            baseModel = prevBaseModel;
                            customizationModel = prevCustomizationModel;
                            flasherLogger.logPrintln("User chose to restore the device to previous stable build, NOT UPGRADING!");
                        } else if (upgradeRestoreChoice.equals("upgrade")) {
                            //Flash to latest build
                            flasherLogger.logPrintln("User chose to UPGRADE the device to latest version.");
                        }
                    }
                }
            }

            // Just save the data from the device if we were able to determine that the device will have to restore the data
            if ((runDataMigrationStages) && (preCheckValue == true)) {
                // Save the device data before the flash begins
                DataSaveStage dataSaveStage = new DataSaveStage(device);
                dataSaveStage.setProgressHandler(this);
                dataSaveStage.setFlasher(this);
                dataSaveStage.run();

            }

            if (doDeleteAppDirectory) {
                AppFolderDeletionStage appFolderDeletionStage = new AppFolderDeletionStage(device);
                appFolderDeletionStage.setProgressHandler(this);
                appFolderDeletionStage.run();
            }

            // for now, draw the image to the center of the screen
            ScreenPainter painter = new ScreenPainter(device);
            // An empty screenPicture draws the bundled flasher.png; otherwise screenPicture is
            // loaded as a classpath resource path, not as a file path. Only the draw call belongs
            // to the else, so the PAINT_IMAGE weight is added in both cases.
            if("".equals(screenPicture)){
            	painter.drawImageCentered(this.getClass().getResourceAsStream("/resources/flasher.png"));
            }
            else
            	painter.drawImageCentered(this.getClass().getResourceAsStream(screenPicture));
            	percentFlashedComplete +=  PAINT_IMAGE;
                flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);

            // The model uses the current baseModel and customizationModel, which a restore choice
            // above may already have replaced with the previous ones.
            TrenchcoatModel tcmodel = new TrenchcoatModel(baseModel, customizationModel, resizeRootFS);
            tcmodel.initDmSetsToken("NONE", "NONE");
            tcmodel.initBatteryCheckToken();

            // An over-limit RFS only produces a warning unless doVerifyRfsSize is set. In that
            // case the device is rebooted and the flash stops before Trenchcoat runs.
            if (true == tcmodel.getRFSOverLimitStatus()){
                flasherLogger.logPrintln("WARNING - possibility of resizing the root partition to fit the RFS, /media/internal contents may be lost");
                // Only if doVerifyRfsSize is set, throw exception for OVERLIMIT-case and kick off WOSD instead
                if (doVerifyRfsSize) {
                    flasherLogger.logPrintln("ERROR - rfs+customization combo filesize is OVERLIMIT. RUNNING in WOSD mode");
                    rebootDeviceWithBootie();
                    throw new NovacomException(-1,"resizing root partition to fit the RFS, contents of /media/internal will be lost");
                }
            }

            percentFlashedComplete +=  BUILD_TRENCHCOAT_MODEL;
            flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);

            // if massStorageData is set, add it to the trenchcoat model
            if((null != massStorageData) && (0 != massStorageData.length())){
            	tcmodel.addMassStorageData(massStorageData);
            } else {
            	tcmodel.doPreserveMsmContents(doSaveMsm);
            }
            
            TrenchcoatStage trenchcoat = new TrenchcoatStage(tcmodel, device);
            trenchcoat.setProgressHandler(this);
            // Up to 3 attempts, and only a NovacomException is retried. For example, two failures
            // followed by a success move retries 3→2→1 and then to 0. An IOException skips the
            // retries and ends the whole flash.
            retries = 3;
            while (retries > 0) {
                try {
                    trenchcoat.run();
                    retries = 0;
                } catch (NovacomException e) {
                    flasherLogger.logPrintln(e.getErrorMessage());
                    retries--;
                    if (0 == retries) {
                        flasherLogger.logPrintln("trenchcoat retries exhausted");
                        throw new NovacomException(-1, "Trenchcoat failure, retries exhausted");
                    } else {
                        flasherLogger.logPrintln("retrying trenchcoat");
                    }
                }
            }
            // Modem stage  
            if (!doSkipModemFwUpdate) {                                                     
                // A missing modem firmware file is not an error: endJob still credits the modem
                // weight of 20. Skipping through doSkipModemFwUpdate credits nothing here.
                try {
                    ModemUpdateStage modemUpdater = new ModemUpdateStage(baseModel, device);
                    modemUpdater.setForceUpdate(doForceModemFwUpdate);
                    modemUpdater.setProgressHandler(this);
                    modemUpdater.run();
                } catch (FileNotFoundException e) {
                    flasherLogger.logPrintln("*** No modem firmware found in installer package, skipping modem update.");
                    endJob("Modem Updater");
                }
            } else {
                flasherLogger.logPrintln("*** modem fw, skipping update.");
            }

            if (customizationModel != null) {
                CustomizationStage customizer = null;
                customizer = new CustomizationStage(device, customizationModel); 
                customizer.setProgressHandler(this);
                // setSkipPriPrlSet follows doSkipModemFwUpdate, which ties that customization step
                // to the modem-skip flag.
                customizer.setSkipPriPrlSet(doSkipModemFwUpdate);
                customizer.run();
            } else {
                flasherLogger.logPrintln("no customization");
                // Even with no customization, its 10-point weight is credited through endJob so
                // the bar keeps moving.
                endJob("Customization");
            }
       
            // Sideload stage.
            if(sideloadModel != null) {
            	SideloadStage sideloader = null;
            	sideloader = new SideloadStage(device, sideloadModel);
            	sideloader.setProgressHandler(this);
            	sideloader.run();
            }

            if (doVerifyRomImage) {
                // Verification for the base ROM
                VerifyRomStage verifyBaseRom = new VerifyRomStage(device);
                verifyBaseRom.setProgressHandler(this);
                verifyBaseRom.run();
            }

            // Software update site stage
            if((null != softwareUpdateSiteFile)&&(0 != softwareUpdateSiteFile.length()) 
            		&&(null != softwareUpdateSiteUrl)&&(0 != softwareUpdateSiteUrl.length())) {
            	// Runs only when both the file and the URL are non-blank; the label can still be
            	// null if only the two-argument setter was used.
            	SoftwareUpdateSiteStage swupdateStage = new SoftwareUpdateSiteStage(device, softwareUpdateSiteFile, 
                        softwareUpdateSiteUrl);
            	swupdateStage.setSupported(softwareUpdateSiteSupported);
            	swupdateStage.setLabel(softwareUpdateSiteLabel);
            	swupdateStage.setProgressHandler(this);
            	swupdateStage.run();
            }

            if(doSkipFirstUse) {
                // Bypassing the First Use program
                BypassFirstUseStage bypassFirstUse = new BypassFirstUseStage(device);
                bypassFirstUse.setProgressHandler(this);
                bypassFirstUse.run();
            }

            if ((null != developerMode) && (0 != developerMode.length())) {
                // developerMode is passed on as the trimmed text the setter stored.
                EnableNovacomUsbByDefaultStage novacomEnableStage = new EnableNovacomUsbByDefaultStage(device, developerMode);
                novacomEnableStage.setProgressHandler(this);
                novacomEnableStage.run();
            }

            // Touch Panel stage  
            if (!doSkipTouchpanelUpdate) {
                try {                                                                   
                    // As with the modem step, a missing touch panel firmware file still credits
                    // the 6-point weight, while the skip flag credits nothing here.
                    TouchPanelUpdateStage tpupdate = new TouchPanelUpdateStage(device);        
                    tpupdate.setForceUpdate(doForceTouchpanelUpdate);
                    tpupdate.setProgressHandler(this);                              
                    tpupdate.run();                                                          
                } catch (FileNotFoundException e) {                                 
                    flasherLogger.logPrintln("*** No touchpanel firmware found in installer package, skipping update.");    
                    endJob("Touch Panel Updater");                                           
                }                                                                   
            } else {                                                                
                flasherLogger.logPrintln("*** touchpanel, skipping update.");      
            }

            // A6 MCU Firmware Update
            A6UpdateStage a6update = new A6UpdateStage(device);
            a6update.setProgressHandler(this);
            // Flasher continues if errors are thrown in this stage
            try {
                a6update.run();
            } catch (NovacomException e) {
                // Either failure of the A6 step is only logged, so the flash goes on to the
                // script, restore and log steps.
                flasherLogger.logPrintln("A6 programming failure threw NovacomException - NOV-96046 " + e.getMessage());
            } catch (IOException e) {
                flasherLogger.logPrintln("A6 programming failure threw IOException - NOV-96046 " + e.getMessage());
            }
            
            if((null != postFlashScript)&&(0 != postFlashScript.length())) {
            	// Any IOException or NovacomException from the upload or the run of the script
            	// ends the whole flash as FAILED.
            	runPostFlashScript();
            }
            
            // Run the restore stage 
            if ((runDataMigrationStages) && (runDataRestoreStage) && (dataSaveValue)) {
                // Needs all three conditions: migration enabled, a restore path chosen (the
                // dialog's "restore" or command-line goBackFlag), and a data save that reported
                // success.
                DataRestoreStage dataRestoreStage = new DataRestoreStage(device);
                dataRestoreStage.setProgressHandler(this);
                dataRestoreStage.run();
            }

            // Restore device Logs after the flash happens on the device
            String machineType = device.getDeviceInfo().getMachineName().toLowerCase();
            // Temporarily not restoring logs for newer devices  like broadway and windsor
            if (machineType.contentEquals("broadway") || machineType.contentEquals("windsor") ||
                machineType.contentEquals("mantaray") || machineType.contentEquals("stingray") ||
                machineType.contentEquals("roadrunner")) {
                // Log restoring is skipped on an exact match with the listed machine names; for
                // any other machine, restoreLogsAfterFlash decides.
                flasherLogger.logPrintln("temporarily not restoring logs for newer devices");
            } else if (restoreLogsAfterFlash == true) {
                RestoreLogsAfterFlashStage restoreLogStage = new RestoreLogsAfterFlashStage(device);
                restoreLogStage.setProgressHandler(this);
                restoreLogStage.run();
            }

            // Done
            flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.COMPLETED, null);
            // COMPLETED is posted before the reboot request, and errors from that request are
            // ignored, so a finished flash cannot turn into a failure here. Unlike
            // rebootDeviceWithBootie, this call does not wait for a return code.
            try {INovacomStream stream = device.runProgram("/sbin/tellbootie", new String[] {"reboot"});stream.close();} catch(IOException e) {} catch (NovacomException e) {}
            return;
        } catch(IOException e) {
            // A checked failure from the checks or any stage above ends the job here as a FAILED
            // event carrying the exception; no reboot is requested on this path.
            flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.FAILED, e);
            e.printStackTrace();
        } catch (NovacomException e) {
            flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.FAILED, e);
            e.printStackTrace();
        }
    }

    /**
     * Copies the local file at postFlashScript to /tmp/postflashscript.sh on the device, then runs
     * it with /bin/sh -c. Closing the upload's streams and waiting for its return code first makes
     * sure the file is complete before the script starts.
     */
    private void runPostFlashScript() throws NovacomException, IOException {
    	flasherLogger.logPrintln("Running Post Flash Script");
    	// upload the script to /tmp directory
    	INovacomStream output = device.putFile("/tmp/postflashscript.sh");
    	FileInputStream fis = new FileInputStream(postFlashScript);
		DataInputStream scriptFileStream = new DataInputStream(fis);
		output.write(scriptFileStream);
		scriptFileStream.close();
    	output.closeInput();
    	output.closeOutput();
    	output.waitForReturnCode();
    	output.close();
    	// Run the script in the /tmp directory
    	output = device.runProgram("/bin/sh", new String[] {"-c", "/tmp/postflashscript.sh"});
    	output.waitForReturnCode();
    	output.close();
    }

    /**
     * Runs /sbin/tellbootie reboot and waits for it to exit. IO and Novacom errors are swallowed,
     * so the callers go on to throw their own mismatch error either way, and the completion
     * message is logged even after a failure.
     */
    private void rebootDeviceWithBootie() {
        try {
            INovacomStream stream = device.runProgram("/sbin/tellbootie", new String[] {"reboot"});
            stream.waitForReturnCode();
            stream.close();
        } catch (IOException e) {
        } catch (NovacomException e) {
        }

        flasherLogger.logPrintln("Reboot call complete");
    }
    
    // Return the device to a sane bootloader state  
    private void resetDevice() {
    	
    	try {
			// runProgram is called with an empty name and null arguments, and "reset" is written
			// to the stream as ASCII. Closing the output ends the command, and readLine blocks
			// until a line or the end of the stream arrives. Errors are swallowed, as in
			// rebootDeviceWithBootie.
			INovacomStream stream = device.runProgram("",null);
			String command = "reset";
    		stream.write(command.getBytes("US-ASCII"));
			stream.closeOutput();
			// wait for some output (empty line) to be returned, then close
			stream.readLine();
			stream.close();
		} catch (IOException e) {
		} catch (NovacomException e) {
		}
        flasherLogger.logPrintln("Reset call complete");
    }

    // Return the token that is specified
    private String getToken(String token) throws IOException, NovacomException {
        // Uploads a two-line script that greps the output of /sbin/tokens --list for the name,
        // runs it, and reads only its first output line. grep matches substrings, so the first
        // line that contains the name wins.
        String retString = null;	
        StringBuffer script = new StringBuffer("#!/bin/sh\n/sbin/tokens --list | /bin/grep ");
        script.append(token);

        INovacomStream output = device.putFile("/tmp/get_token.sh");
        output.write((script.toString()).getBytes("US-ASCII"));
        output.closeInput();
        output.closeOutput();
        output.waitForReturnCode();
        output.close();

        output = device.runProgram("/bin/sh", new String[] {"-c /tmp/get_token.sh"});
        String carrierInfo = output.readLine();
        output.close();
        // Strip quotes from the token info
        carrierInfo = carrierInfo.replaceAll("['\"]","");
        String[] tokens = carrierInfo.split(" ");
        if (tokens.length > 3 && tokens[3] != null && 0 != tokens[3].length()) {
            retString = tokens[3];
        } else {
        	retString = "NOT_FOUND";
        }
        flasherLogger.logPrintln("token returned by get_token() is : "+retString);
        return retString;
    }
    
    @Override
    public Object startJob(String title, int increments) {
        // The title itself becomes the job id. updateJob and endJob identify a stage by comparing
        // this string with their literals, so a stage whose title differs from them gets no
        // weight.
        flasherLogger.logPrintln("Starting: " + title);
        return title;
    }

    @Override
    public void updateJob(Object id, int progress) {
    	// Only "Modem Updater" and "Loading Ramdisk" report partial progress, and the share is
    	// posted but not stored. For example, progress 50 in the modem stage posts
    	// percentFlashedComplete + 50*20/100, that is +10, and endJob later adds the full 20.
    	System.out.println("update "+id+progress);
    	if(id.equals("Modem Updater")){
    		int extra = progress * MODEM_STAGE/100;
    		flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete + extra);
    	} 
    	else if(id.equals("Loading Ramdisk")) {
    		int extra = progress * RAMDISK_LOADING_STAGE/100;
    		flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete + extra);
    	}
    }

    @Override
    public void commentOnJob(Object id, String comment) {

        // A newline anywhere in the comment means it already carries its own line ending, so
        // logPrint is used to avoid a blank line; otherwise logPrintln adds one.
        if (comment.lastIndexOf('\n') != -1) {
            flasherLogger.logPrint(id.toString() + ": " + comment);
        } else {
            flasherLogger.logPrintln(id.toString() + ": " + comment);
        }

        // Parse Trenchcoat progress lines of the form "<INFO> N percent complete"
        if (id.equals("Trenchcoat")) {
            // Trace: "<INFO> 25 percent complete\n" gives start 7, end at the space after "25",
            // percent 25 and extra 25*40/100 = 10. Lines without that exact ending are ignored,
            // and a non-numeric middle is only logged.
            if (comment.startsWith("<INFO> ") && comment.endsWith(" percent complete\n")) {
                int start = "<INFO> ".length();
                int end = comment.indexOf(" ", start);
                String strPercent = comment.substring(start,end);
                try {
                    int percent = new Integer(strPercent);
                    // Compute the contribution of the percent of the Trenchcoat process to the totalPercent.
                    int extra = (percent * TRENCHCOAT_STAGE) / 100;
                    flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete + extra);
                } catch (NumberFormatException e) {
                    flasherLogger.logPrintln("not a number");
                }
            }
        }
    }

    @Override
    public void endJob(Object id) {

        // A known title adds its weight and posts the new total, while the listed zero-weight
        // stages just post the total again. An unknown title is logged and posts nothing, and a
        // null id is logged before the total is reposted.
        if(id != null) {
            flasherLogger.logPrintln("Finished: " + id.toString());
            if (id.equals("Customization")) {
                percentFlashedComplete += CUSTOMIZATION_STAGE;
            } else if (id.equals("Getting Into Update Mode")) {
                percentFlashedComplete += UPDATE_STAGE;
            } else if (id.equals("Modem Updater")) {
                percentFlashedComplete += MODEM_STAGE;
            } else if (id.equals("Loading Ramdisk")) {
                percentFlashedComplete += RAMDISK_LOADING_STAGE;
            } else if (id.equals("Software Update Site Stage")) {
                percentFlashedComplete += SOFTWARE_UPDATE_STAGE;
            } else if (id.equals("Touch Panel Updater")) {
                percentFlashedComplete += TOUCHPANEL_STAGE;
            } else if (id.equals("Trenchcoat")) {
                percentFlashedComplete += TRENCHCOAT_STAGE;
            } else if (id.equals("ROM Verifyer")) {
                percentFlashedComplete += VERIFY_ROM_STAGE;
            } else if (id.equals("Battery Charger Stage") || id.equals("Bypass FirstUse") || id.equals("Sideload") || id.equals("Novacom Enabler") 
            		|| id.equals("AppDeletion") || id.equals("A6 Updater") || id.equals("SaveLogsBeforeFlash")
                        || id.equals("DataSaveStage") || id.equals("DataRestoreStage") || id.equals("DataPreCheckStage")) {
            } else {
                flasherLogger.logPrintln("Unexpected stage ended " + id);
                return;
            }
        } else {
            flasherLogger.logPrintln("null stage id on endJob");
        }
        flasherLogger.postFlashEvent(IFlasherLogger.FlashEvents.PERCENT_UPDATE, percentFlashedComplete);
    }

    public void setScreenPicture(String picture) {
        screenPicture = picture;
    }

    public void setMainWindow(IFlasherLogger mainWindow) {
        flasherLogger = mainWindow;
    }

    public void setDevice(INovacomDevice device) {
        this.device = device;
    }

    public void setDeveloperMode(String devMode) {
        // Null or blank input is ignored and the earlier value kept; otherwise the trimmed text is
        // stored. setMassStorageData and setPostFlashScript follow the same rule.
        if((null != devMode) && (0 != devMode.trim().length())) {
    		developerMode = devMode.trim();
    	}
    }

    public void setSoftwareUpdateSite (String site, String url) {
    	// Each part is stored only if it is non-blank, so a blank site keeps any earlier file
    	// while the URL can still be updated.
    	if((null != site) && (0 != site.trim().length())) {
    		softwareUpdateSiteFile = site.trim();
    	}
        if((null != url) && (0 != url.trim().length())) {
    		softwareUpdateSiteUrl = url.trim();
    	}
    }

    public void setSoftwareUpdateSite (String site, String url, String label, boolean isSupported) {
    	// The flag and the label are stored as given, even null, before the file and the URL go
    	// through the trimming setter.
    	softwareUpdateSiteSupported = isSupported;
    	softwareUpdateSiteLabel = label;
    	setSoftwareUpdateSite(site, url);
    }

    public void setMassStorageData (String data) {
    	if((null != data) && (0 != data.trim().length())){
			massStorageData = data.trim();
		}
    }

    public void doVerifyRom(boolean doVerifyRom) {
        doVerifyRomImage = doVerifyRom;
    }
    
    public void doSkipBatteryCheck(boolean doSkipBatteryCheck) {
    	this.doSkipBatteryCheck = doSkipBatteryCheck;
    }

    public void doSkipFirstUse(boolean doSkipFirstUseSetting) {
    	doSkipFirstUse = doSkipFirstUseSetting;
    }
    
    public void doForceModemUpdate(boolean doForceModemUpdate) {
    	doForceModemFwUpdate = doForceModemUpdate;
    }
    
    public void docheckCloud (boolean checkCloud) {
        checkCloudApi = checkCloud;
    }
    
    public void setPostFlashScript (String postFlashScript) {
    	if((null != postFlashScript) && (0 != postFlashScript.trim().length())) {
    		this.postFlashScript = postFlashScript.trim();
    	}
    }
    
    public void doSaveMsmPartition(boolean doTryToSaveMsm)  {
    	doSaveMsm = doTryToSaveMsm;
    }
    
    public void doSkipModemUpdate( boolean doSkipModemUpdate) {
        doSkipModemFwUpdate = doSkipModemUpdate;
    }

    public void doSkipTouchpanelUpdate( boolean doSkipTouchpanelUpdate) {
    	this.doSkipTouchpanelUpdate = doSkipTouchpanelUpdate;
    }
    
    public void doForceTouchpanelUpdate(boolean doForceTouchpanelUpdate) {
    	this.doForceTouchpanelUpdate = doForceTouchpanelUpdate;

    }

    public void setCarrierList(String carrierList ) {
    	// Stored untrimmed; run compares it case-sensitively against the lower-cased carrier
    	// token.
    	this.carrierList = carrierList;
    }

    public void setModelList(String modelList) {
    	this.modelList = modelList;
    }

    public void setDeviceType(String deviceType) {
    	// Compared during the first ramdisk pass against the lower-cased machine name.
    	this.deviceType = deviceType;
    }

    public void setBuildNumber(String buildNumber) {
    	this.buildNumber = buildNumber;
    }

    public void setDomName(String domName) {
    	// Used only to build the host of the remote build check, together with prodFile.
    	this.domName = domName;
    }

    public void setProdFile(String prodFile) {
    	this.prodFile = prodFile;
    }
    
    public void doVerifyRfsSize(boolean doVerifyRfsSize) {
    	this.doVerifyRfsSize = doVerifyRfsSize;
	}

    public void setSideload(ResourceInTarInstallerModel model) {
    	sideloadModel = model;
    }
    
    public boolean getRFSOverLimitStatus() {
    	// Returns the configured doVerifyRfsSize flag, not TrenchcoatModel's over-limit result.
    	return doVerifyRfsSize;
    }

    public void setCheckFlash(boolean checkToFlash) {
    	// Turns on the remote build check at the start of each ramdisk pass.
    	this.checkToFlash = checkToFlash;
    }
    
    public void setDelAppDir(boolean delAppDir) {
    	doDeleteAppDirectory = delAppDir;
    }
    
    // Methods that enable or disable running a stage based on user config
    public void setSaveLogsStage (boolean saveLogsBeforeFlash) {
        this.saveLogsBeforeFlash = saveLogsBeforeFlash;
    }

    public void setRestoreLogsStage (boolean restoreLogsAfterFlash) {
        this.restoreLogsAfterFlash = restoreLogsAfterFlash;
    }

    public void setDataMigrationStages (boolean runDataMigrationStages) {
    	// One flag gates the pre-check, data save and restore stages together.
    	this.runDataMigrationStages = runDataMigrationStages;
    }

    public void setCmdLineModeFlag(boolean cmdLineMode) {
        // In command-line mode the upgrade/restore dialog is never shown, and goBackFlag decides
        // instead.
        enableCmdLineMode = cmdLineMode;
    }

    public void setGoBackFlag(boolean goBack) {
        goBackFlag = goBack;
    }     

    // Sets the previous version of the ROM for restoring if required
    public void setPrevBaseAndCust(InstallerModel prevBaseModel, TarredInstallerModel prevCustomizationModel) {
        this.prevBaseModel = prevBaseModel;
        this.prevCustomizationModel = prevCustomizationModel;
    }

    public void setUpgradeRestoreChoice (String choice) {
        // Storing a non-empty value ends run's polling wait; "restore" and "upgrade" are the two
        // values run acts on.
        this.upgradeRestoreChoice = choice;
    }

    // Sets the result of the DataPreCheckStage
    public void retCodeFromPreCheck (boolean ret) {
        // A true value makes run settle the upgrade/restore choice and then run DataSaveStage.
        this.preCheckValue = ret;
    }

    // Sets the result of the DataSaveStage, checked before running the restore stage
    public void retCodeFromDataSaveStage (boolean dataSave) {
        // Only a true value lets DataRestoreStage run at the end of the flash.
        this.dataSaveValue = dataSave;
    }

    public void addToRootfsSize( int resizeRootFS) {
        // Replaces the stored size rather than adding to it; run reads it once when it builds the
        // TrenchcoatModel.
        this.resizeRootFS = resizeRootFS;
    }

    // Whether a device already running the ramdisk is forced back to the bootloader to reload it
    public void setLoadRamdisk(boolean choice) {
        loadRamdisk = choice;
    }
}
