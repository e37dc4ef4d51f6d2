package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.DeviceInfo;
import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.nova.installer.core.ModemUtilities;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This stage updates the modem firmware on the device.  It runs the modem updater program on the device
 * and pushes the firmware for the detected modem type to it.
 *
 */
public class ModemUpdateStage extends BaseStage implements IInstallerStage {
	
    // the modem updater program on the device
	public static final String MODEM_UPDATER = "/usr/bin/PmModemUpdater";
    public static final String MODEM_POWER = "/usr/bin/pmmodempower";

	private final InstallerModel model;
	private final INovacomDevice device;
	private boolean forceUpdate = false;
	private ModemUtilities modemUtils;
	
	/**
	 * The step weights add up to 60 (10 + 5 + 5 + 10 + 30), so the job shows 60 of its 100 units
	 * just before endJob is called.
	 */
	private static final int GATHER_DEVICE_DETAILS = 10;
	private static final int MODEM_UTILS = 5;
	private static final int GET_FIRMWARE = 5;
	private static final int START_MODEM_UPDATER = 10;
	private static final int PUSH_FIRMWARE_TO_DEVICE = 30;
	
	
	/**
	 * Constructor
	 * 
	 * @param model The InstallerModel to be used by this stage
	 * @param device The device to update the modem on
	 * @throws IOException
	 * @throws NovacomException
	 */
    public ModemUpdateStage(InstallerModel model, INovacomDevice device) throws IOException, NovacomException{
        
        this.model = model;
        this.device = device;
        
    }
    
    /**
     * Set the forceUpdate flag to the given state.  The flag indicates whether the modem updater program
     * should force the update regardless of the firmware version.
     * 
     * @param state
     */
    public void setForceUpdate(boolean state){
    	forceUpdate = state;
    }
    
    public String toString() {
        return "Modem Updater";
    }
    
    /**
     * This running total lives on the instance and is never reset, so a second run() on the same
     * object starts from the previous total.
     */
    private int currentPercentage = 0;
    
    /**
     * Helper function to update the progress reporter keeping track of total percentage
     * 
     * @param progress The progress reporter 
     * @param jobId The id of current job
     * @param add How much to add to the current percentage
     */
    private void updatePercentage(IStageProgressReporter progress, Object jobId, int add) {
    	currentPercentage += add;
    	progress.updateJob(jobId, currentPercentage);
    }    
    
    
    public void run() throws IOException, NovacomException {
 
        IStageProgressReporter progress = this.getProgressHandler();       
        Object jobId = progress.startJob("Modem Updater", 100);
        progress.commentOnJob(jobId, "Modem Update Started");
        
        // Get the device information
        progress.commentOnJob(jobId, "Gathering device details...");
        DeviceInfo devinfo = new DeviceInfo(device);
        
        // Check to make sure this device has a modem installed.
        if(!devinfo.hasAModem()){
        	progress.commentOnJob(jobId, "This device does not have a modem!");
        	// A device without a modem is a hard failure, and it is thrown before any progress has
        	// been added.
        	throw new NovacomException(-1, "No Modem For This Device");
        }
        updatePercentage(progress, jobId, GATHER_DEVICE_DETAILS);
        
        // Instance ModemUtils to determine the modem type
        modemUtils = new ModemUtilities(device);
        updatePercentage(progress, jobId, MODEM_UTILS);
        
        // Retrieve the proper firmware update file from the installer model
        InputStream firmware = model.getModemUpdaterFileStream(modemUtils.getModemType());
        updatePercentage(progress, jobId, GET_FIRMWARE);
        
        // Check to make sure we were able to get the appropriate firmware file.
        if(firmware == null){
        	progress.commentOnJob(jobId, "ERROR: Unable to get firmware for modem type " + modemUtils.getModemType() + ", cannot flash modem.");
        	// A missing firmware file only logs, ends the job and returns without throwing.
        	progress.endJob(jobId);
        	return;
        }
        
        // "-o" is always passed. "-f" is added only when forceUpdate is set.
        String[] args = {"-o"};
        
        // Put the force flag in the args if we are forcing the update
        if(forceUpdate){
        	progress.commentOnJob(jobId, "Forcing modem update, no matter the version.");
        	args = new String[] {"-o", "-f"};
        }
        
        INovacomStream stream = device.runProgram(MODEM_UPDATER, args);
        updatePercentage(progress, jobId, START_MODEM_UPDATER);
        
        // Read the output from the modem update program
        StreamReaderThread thread = new StreamReaderThread(stream, jobId,"$ Your device is ready for use");
        thread.start();
        
        // Let the user know modem updating is started and push the update file to the updater
        progress.commentOnJob(jobId, "Modem Type: " + modemUtils.getModemType());
        progress.commentOnJob(jobId, "Pushing Firmware to Modem Updater");
        stream.write(firmware);
        // Closing the output side marks the end of the firmware data sent to the updater.
        stream.closeOutput();
        updatePercentage(progress, jobId, PUSH_FIRMWARE_TO_DEVICE);
        
        // Wait for modem updating to finish (and check for success)
        try {
            progress.commentOnJob(jobId, "Waiting....");
            thread.join();
            progress.commentOnJob(jobId,"Finished!");
            // A finished reader is not enough. If the marker line never appeared, the update
            // counts as failed.
            if (!thread.didWeFindTheStringWeWereLookingFor()) {
                stream.close();
                throw new NovacomException(-1, "Error Updating Modem Firmware!!!");
            }
        } catch (InterruptedException e) {
            throw new IOException("Reader thread never completed.");
        }
        
        
        stream.close();
        progress.endJob(jobId);
        
    }

}
