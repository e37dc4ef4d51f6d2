/*
 * Makes sure the device battery holds at least 25 percent before later stages continue. run moves
 * the device into the bootloader state if needed and reads the current level through
 * BootieUtilities.checkPowerStatus. Only when that level is below the threshold does it call
 * chargeBattery in a loop. chargeBattery sends a charging command over a novacom stream and parses
 * each reported percentage into currentChargeLevel, which run checks to decide whether to charge
 * again.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.BootieUtilities;
import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class ChargeBatteryStage extends BaseStage implements IInstallerStage {
    private final static Integer REQUIRED_POWER_PERCENTAGE = 25;
    private final static Integer RECHARGE_RETRY_COUNT = 5;

    private final INovacomDevice device;

    private Object jobId = null;

    private IStageProgressReporter progress = null;

    /**
     * Highest percentage seen so far; it only rises, and it starts at 0 rather than at the level
     * checkPowerStatus returned.
     */
    private int currentChargeLevel = 0;

    public ChargeBatteryStage(INovacomDevice device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "Battery Charger";
    }

    private void chargeBattery() throws NovacomException, IOException {
        // Charging on
        INovacomStream stream = device.runProgram("", null);
        String command = "charging enable " + REQUIRED_POWER_PERCENTAGE;
        stream.write(command.getBytes("US-ASCII"));
        stream.closeOutput();
        // The first reply line is read but not inspected, so parsing starts with the second.
        String streamReturn = stream.readLine();

        while (true) {
            streamReturn = stream.readLine();
            if (streamReturn == null) {
                progress.commentOnJob(jobId, "stream interupted");
                throw new NovacomException(-1, "stream interupted");
            }
            if (streamReturn.length() == 0) {
                progress.commentOnJob(jobId, "power charged up");
                break;
            }
            // parse the battery percentage from lines like "... [voltage=3520 p=53 icon=104 type=2 fw=]"
            String strReadBatteryPercentage;
            int readBatteryPercentage;
            int startIndex;
            int endIndex;
            // For the line in the comment above, startIndex finds "p=", endIndex finds the space
            // after 53, and skipping the two marker characters leaves "53". Lines without "p=" are
            // echoed between plus and minus markers.
            startIndex = streamReturn.indexOf("p=");
            endIndex = streamReturn.indexOf(" ", startIndex+2);
            if ((startIndex >= 0) && (endIndex >= 2)) {
            	startIndex += 2;
            	strReadBatteryPercentage = streamReturn.substring(startIndex, endIndex);
            	try {
            		readBatteryPercentage = new Integer(strReadBatteryPercentage);
        			if (readBatteryPercentage > currentChargeLevel) {
            			currentChargeLevel = readBatteryPercentage;
                	    // The job was sized 100, so the percentage goes straight to updateJob;
                	    // readings that fall or repeat are not reported.
                	    progress.updateJob(jobId, currentChargeLevel);
            			progress.commentOnJob(jobId, "battery percentage changed: " + currentChargeLevel);
            		}
                	try {
                		Thread.sleep(500);
					} catch (InterruptedException e) {
					}

        		} catch (NumberFormatException e) {
        			progress.commentOnJob(jobId, "+++++" + streamReturn + "-----");
				}

            } else {
    			progress.commentOnJob(jobId, "+++++" + streamReturn + "-----");
            }

            stream.flush();
        }

        stream.close();
    }

    @Override
    public void run() throws NovacomException, IOException {
        progress = getProgressHandler();
        jobId = progress.startJob("Battery Charger Stage", 100);

        // If we are not already in update mode, go change modes
        if (device.getState() != Novacom.DeviceState.BOOTLOADER) {
            GoIntoUpdateModeStage intoUpdateMode = new GoIntoUpdateModeStage(device);
            intoUpdateMode.run();
        }

        BootieUtilities bootie = new BootieUtilities(device);
        int currentPercentage = bootie.checkPowerStatus();
        if (REQUIRED_POWER_PERCENTAGE > currentPercentage) {
            progress.commentOnJob(jobId, "Battery at " + currentPercentage + "%");
            int count = 0;
            do {

                progress.commentOnJob(jobId, "Battery Charging Started");
                progress.commentOnJob(jobId, "Charging to Sufficient Power (" + REQUIRED_POWER_PERCENTAGE + "%), this may take a couple of minutes");
                chargeBattery();

                count++;
                // count rises after each attempt, so five attempts may finish normally and a sixth
                // always ends in this exception.
                if (count > RECHARGE_RETRY_COUNT) {
                    throw new NovacomException(-1, "failed to charge batttery");
                }
            } while (REQUIRED_POWER_PERCENTAGE > currentChargeLevel);
        }
        progress.endJob(jobId);
    }
}
