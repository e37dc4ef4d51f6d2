package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles getting device information that is not easily available through PDK
 */
public class DeviceInfo {
    /*
     * private member vars
     */
    /**
     * device instance
     */
    private final INovacomDevice device;
    /**
     * map containing the palm-build-info
     */
    private final HashMap<String, String> buildInfo;
    /**
     * map contining the palm-customization-info
     */
    private final HashMap<String, String> customizationInfo;
    /**
     * map containing modem info
     */
    private final HashMap<String, String> modemInfo;
    /**
     * map containing touch panel info
     */
    private final HashMap<String, String> touchPanelInfo;

    /**
     * the device name
     */
    private String deviceName;

    /**
     * hold the servers software update file information
     */
    private String serverSoftwareUpdateFile;

    /**
     * object used to mount rootfs so we can read files
     */
    private MountUtils mountUtils;

    /**
     * constants used when mounting rootfs
     */
    private static final String TMP_ROOTFS = "/tmp_rootfs";

    /*
     * private class vars
     */

    /**
     * associate logger
     */
    private static final Logger logger =
        LoggerUtils.getInstance().getLogger("FlashingProgressCard");

    /**
     * gather information about the build for the device, this uses the
     * /etc/palm-build-info file on the device.
     * @throws IOException Exception thrown when an IO error occurs
     * @throws NovacomException exception thrown when the device has a novacom error, i.e. not connected
     */
    private void gatherPalmBuildInfo() throws IOException, NovacomException {

        // The state is read once; the retry below and the final unmount both depend on this
        // snapshot, so the unmount only runs when the mount here was attempted.
        Novacom.DeviceState deviceState = device.getState();
        String rootFsPrepend = "";

        try {
            // did we probe being in installer mode.
            if (deviceState == Novacom.DeviceState.INSTALLER) {
                System.out.println("verified installer mode");

                mountUtils = new MountUtils(device);
                mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TMP_ROOTFS);
                // Later paths are read under the mount point, e.g.
                // "/tmp_rootfs/etc/palm-build-info"; outside installer mode the prefix stays empty
                // and the live filesystem is read.
                rootFsPrepend = TMP_ROOTFS;
            }
        } catch (NovacomException e) {
            System.out.println("failed to mount rootfs from ramdisk, device probably has no root image");
            // eat this exception device probably does not have rootfs
            logger.log(Level.WARNING, "failed to mount rootfs from ramdisk", e);
            // Returning here leaves buildInfo and customizationInfo as they were, so on the first
            // refresh their getters return null.
            return;
        }

        INovacomStream output;

        try {
            output = device.getFile(rootFsPrepend + "/etc/palm-build-info");
        } catch (NovacomException e) {

            //why did it fail ? wait and try once more
            if (deviceState != Novacom.DeviceState.INSTALLER) {
                // Outside installer mode no mount can still be settling, so a retry would not help
                // and the error reaches refreshValues, skipping the remaining gather steps.
                throw e;
            } else {
                System.out.println("mount not complete wait and try 1 more time");
                try {
                    // One second lets the mount finish before the single retry.
                    Thread.sleep(1* 1000);
                } catch (InterruptedException e1) {
                    // no op
                }
                try {
                    output = device.getFile(rootFsPrepend + "/etc/palm-build-info");
                } catch (NovacomException e2) {
                    // Unmount before giving up so rootfs is not left mounted at TMP_ROOTFS.
                    mountUtils.umount(MountUtils.MountParts.ROOTFS);
                    logger.log(Level.WARNING, "", e);
                    return;
                }
            }
        }

        String line = output.readLine();
        System.out.println(line);
        // Reading stops at the first empty line (readLine keeps its newline), so entries after a
        // blank line are not read.
        while (line.trim().length() > 0) {

            // Only the first two fields are kept, so "A=b=c" stores A with value b. A repeated key
            // overwrites the earlier one.
            String []pairs = line.split("=");
            buildInfo.put(StringUtilities.trim(pairs[0]), StringUtilities.trim(pairs[1]));
            line = output.readLine();
            System.err.println(line);
        }
        output.close();

        // The customization file is optional: failures here are logged and skipped, unlike the
        // build-info read above.
        try {
            output = device.getFile(rootFsPrepend + "/etc/palm/palm-customization-info");
            line = output.readLine();
            while (line.trim().length() > 0) {

                String []pairs = line.split("=");
                System.err.println("\"" + StringUtilities.trim(pairs[0]) + "\",\"" + StringUtilities.trim(pairs[1]) +
                        "\"");
                customizationInfo.put(StringUtilities.trim(pairs[0]),
                    StringUtilities.trim(pairs[1]));
                line = output.readLine();
            }
            output.close();
        } catch (NovacomException e) {
            // eat this exception device probably does not have rootfs & /etc/palm-customization-info
            logger.log(Level.WARNING, "palm-customization-info file not found, not expected if in ramdisk");
        } catch (ConnectException e) {
            // eat this exception device probably does not have rootfs & /etc/palm-customization-info
            logger.log(Level.WARNING, "palm-customization-info file not found, not expected if in ramdisk");
        }

        if (deviceState == Novacom.DeviceState.INSTALLER) {
            mountUtils.umount(MountUtils.MountParts.ROOTFS);
        }
    }

    /**
     * try to figure out the server software update file for this device, based on what we got from omadm dir
     * on the device
     * @throws IOException
     */
    private void gatherServerSoftwareUpdateFile() throws IOException {

        try {
            INovacomStream output = device.runProgram("/bin/ls", new String[] {"-1 /usr/share/omadm/"});
            String line;
            // Stops at end of output, at the first empty line, or once a name matches, so the
            // first recognized name in listing order wins. Because the field is never reset, a
            // later refresh keeps the earlier value and skips the loop.
            while ((null != (line = output.readLine())) && (0 != line.length()) && null == serverSoftwareUpdateFile) {
                line = line.trim();
                if ("internal".equals(line)) {
                    serverSoftwareUpdateFile = line;
                } else if ("beta".equals(line)) {
                    serverSoftwareUpdateFile = line;
                } else if ("carrier".equals(line)) {
                    serverSoftwareUpdateFile = line;
                } else if ("production".equals(line)) {
                    serverSoftwareUpdateFile = line;
                }
            }
            output.close();
        } catch (NovacomException e) {
            // eat this exception, no update file is reported
            logger.log(Level.WARNING, "file not found", e);
        } catch (ConnectException e) {
            // eat this exception, no update file is reported
            logger.log(Level.WARNING, "file not found", e);
        }
    }


    /**
     * get modem information
     * @throws IOException
     * @throws NovacomException
     */
    private void gatherModemInfo() throws IOException, NovacomException {

        //start with unknowns
        modemInfo.put("FW VERSION", "unknown");
        // Defaults let the getters return "unknown" when the modem tools are missing or fail;
        // parsed values overwrite them.
        modemInfo.put("MODEM MODEL", "unknown");
        modemInfo.put("MEID", "unknown");

        //try to cycle the modem power
        try {
            // Serves as a probe: a NovacomException here skips both the power cycle and the query,
            // keeping the defaults.
            device.getFile("/usr/bin/pmmodempower").close();
            device.runProgram("/usr/bin/pmmodempower", new String[] {"cycle"}).close();
            // wait a little bit before trying to interogate the modem
            try {
                // Every refresh on a device with pmmodempower waits these 10 seconds, including
                // the one in the constructor.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                // no op
            }
        } catch (NovacomException e) {
            // it is ok if this files does not exist
            logger.log(Level.WARNING, "could not invoke pmmodempower, ok if running rockhopper");
            return;
        }

        //invoke PmModemInfo to get at the info
        try {
            device.getFile("/usr/bin/PmModemInfo").close();
            INovacomStream output = device.runProgram("/usr/bin/PmModemInfo", new String[] {"-e"});
            String line = output.readLine();
            while (line.length() > 0) {

                // Only lines starting with '$' carry data, e.g. "$KEY=VALUE" stores KEY with
                // VALUE.
                if (line.charAt(0) == '$') {

                    // for debugging
                    System.err.print(line);

                    String nodollar = line.substring(1);
                    String []pairs = nodollar.split("=");
                    // A line with no '=' or with several stores the whole text as a key with an
                    // empty value.
                    if (pairs.length == 2) {
                        modemInfo.put(StringUtilities.trim(pairs[0]), StringUtilities.trim(pairs[1]));
                    } else {
                        modemInfo.put(StringUtilities.trim(nodollar), "");
                    }
                }

                line = output.readLine();
            }
            output.close();
        } catch (NovacomException e) {
            // it is ok if this files does not exist
            logger.log(Level.WARNING, "could not invoke PmModemInfo, ok if running rockhopper");
            // there was a novacom error it is ok we catch and will return default values for the modem
            return;
        }
    }

    /**
     * get touch panel fw version, if possible On Rockhopper the PmTpUpdater may be called and will return
     * the touchpanel version to stdout, on broadway PmTpUpdater will hang, so we interrogate hidd through luna
     * to get the fw information.
     * @throws IOException unlikely to happen
     * @throws NovacomException thrown when a novacom error occurs
     */
    private void gatherTouchPanelInfo() throws IOException, NovacomException {
        // -1 means not run; any nonzero code sends the lookup to the hidd path.
        int tpReturnCode = -1;
        int testReturnCode = -1;
        int hidReturnCode = -1;
        // Stored when neither PmTpUpdater nor hidd yields a version.
        String returnLine = "error";

        boolean pmTpUpdaterExists = false;
        boolean lunaSendExists = false;
        boolean awkExists = false;

        INovacomStream output = null;

        // Perform a series of probes to see if this device has PmTPUpdater, luna-send, and awk installed

        // check for pmtpupdate
        output = device.runProgram("/usr/bin/test", new String[] {"-e", "/usr/bin/PmTpUpdater"});
        // test -e exits 0 only when the path exists.
        testReturnCode = output.waitForReturnCode();
        output.close();
        if (0 == testReturnCode) {
            pmTpUpdaterExists = true;
        }


        // check for luna-send
        output = device.runProgram("/usr/bin/test", new String[] {"-e", "/usr/bin/luna-send"});
        testReturnCode = output.waitForReturnCode();
        output.close();
        if (0 == testReturnCode) {
            lunaSendExists = true;
        }


        // check for awk
        output = device.runProgram("/usr/bin/test", new String[] {"-e", "/usr/bin/awk"});
        testReturnCode = output.waitForReturnCode();
        output.close();
        if (0 == testReturnCode) {
            awkExists = true;
        }

        // This very well may hang on BW
        if (pmTpUpdaterExists) {
            try {
                output = device.runProgram("/usr/bin/PmTpUpdater", new String[] {"-g"});
                // Only the first output line is kept, and only when the exit code is 0.
                String line = output.readLine();
                tpReturnCode = output.waitForReturnCode();
                if (0 == tpReturnCode) {
                    returnLine = line;
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "IOException thrown while attempting to invoke PmTpUpdater");
            } catch (NovacomException e) {
                logger.log(Level.INFO, "NovacomException thrown while attempting to invoke PmTpUpdater");
            }

            if (null != output) {
                output.close();
            }
        }

        // If PmTpUpdater run failed (as it should on BW)
        if (0 != tpReturnCode) {
            // luna-send runs the query and awk parses it; without both the result stays "error".
            if (lunaSendExists && awkExists) {
                try {
                    StringBuffer script = new StringBuffer("#!/bin/sh\n");
                    script.append("/usr/bin/luna-send -n 1 palm://com.belraria.hidd/HidTouchpanel/FirmwareVersion ");
                    // The Java text \\\" becomes \" in the script, so the shell hands luna-send
                    // the JSON {"mode":"get"}. Output and errors both go to /tmp/hidd.txt, which
                    // the parse script reads.
                    script.append("{\\\"mode\\\":\\\"get\\\"} > /tmp/hidd.txt 2>&1\n");
                    script.append("\n");

                    // The write, both closes and the wait finish the file on the device before the
                    // script is run.
                    output = device.putFile("/tmp/query_hidd.sh");
                    output.write(script.toString().getBytes("US-ASCII"));
                    output.closeInput();
                    output.closeOutput();
                    output.waitForReturnCode();
                    output.close();

                    output = device.runProgram("/bin/sh", new String[] {"-c", "/tmp/query_hidd.sh"});
                    hidReturnCode = output.waitForReturnCode();
                    output.close();

                    // If hidd run was successful, parse image version from hidd output
                    if (0 == hidReturnCode) {
                        // We've established that luna-send and awk are present
                        script = new StringBuffer("#!/bin/sh\n");
                        // If hidd reported an error in /tmp/hidd.txt, the script ends nonzero, so
                        // returnLine keeps "error".
                        script.append("grep errorText /tmp/hidd.txt\n");
                        script.append("if [[ $? -eq 0 ]]; then\n");
                        script.append("return -1\n");
                        script.append("else\n");
                        // The awk finds a field containing "value" and prints the next field with
                        // its quotes and a leading "0x" removed, e.g. "value": "0x1A" gives 1A.
                        script.append("/usr/bin/awk '{ for (i=1; i <= NF; i++) if (match($i, \"value\")) " +
                            "{gsub(/\\\"/, \"\", " +
                            "$(i+1));sub(/0x/, \"\", $(i+1));print $(i+1)}}' /tmp/hidd.txt\n");
                        script.append("fi\n");
                        script.append("return $?\n");

                        output = device.putFile("/tmp/parse_hidd.sh");
                        output.write(script.toString().getBytes("US-ASCII"));
                        output.closeInput();
                        output.closeOutput();
                        output.waitForReturnCode();
                        output.close();

                        output = device.runProgram("/bin/sh", new String[] {"-c", "/tmp/parse_hidd.sh"});
                        String line = output.readLine();
                        hidReturnCode = output.waitForReturnCode();
                        output.close();
                        if (0 == hidReturnCode) {
                            returnLine = line;
                        }
                    }
                } catch (IOException e) {
                    logger.log(Level.INFO, "IO exception when querying hidd", e);
                } catch (NovacomException e) {
                    logger.log(Level.INFO, "novacom exception when querying hidd", e);
                }
            }
        }
        // The key is always written, so the getter returns a version line or "error" after a
        // refresh.
        touchPanelInfo.put("fwversion", returnLine);
    }

    /**
     * gather information about device's name
     * @throws NovacomException exception thrown when the device has a novacom error, i.e. not connected
     * @throws IOException Exception thrown when an IO error occurs
     */
    private void gatherDeviceName() throws NovacomException, IOException {

        try {
            StringBuffer script = new StringBuffer("#!/bin/sh\n/bin/cat /proc/cmdline | /usr/bin/awk ");
            // substr($i,11) drops the first 10 characters, the length of "boardtype=", so
            // "boardtype=xyz" yields "xyz".
            script.append("'{for(i=1;i<=NF;i++){if($i ~ /boardtype/){print substr($i,11)}}}\'");
            // Ends with 0 even when no boardtype token is found, so an empty first line is read
            // rather than an error code.
            script.append("\nexit 0\n");
            INovacomStream output = device.putFile("/tmp/getboardtype.sh");

            output.write(script.toString().getBytes("US-ASCII"));
            output.closeInput();
            output.closeOutput();
            output.waitForReturnCode();
            output.close();

            output = device.runProgram("/bin/sh", new String[] {"-c /tmp/getboardtype.sh"});
            deviceName = StringUtilities.trim(output.readLine());
            output.close();
        } catch (NovacomException e) {
            // eat this exception, the device name stays unset
            logger.log(Level.WARNING, "novacom exception", e);
        } catch (ConnectException e) {
            // eat this exception, the device name stays unset
            logger.log(Level.WARNING, "connection exception", e);
        }
    }

    /**
     * constructor
     * @param device device we are interogating
     * @throws IOException Exception thrown when an IO error occurs
     * @throws NovacomException exception thrown when the device has a novacom error, i.e. not connected
     */
    public DeviceInfo(INovacomDevice device) throws IOException, NovacomException {
        this.device = device;
        buildInfo = new HashMap<String, String>();
        customizationInfo = new HashMap<String, String>();
        modemInfo = new HashMap<String, String>();
        touchPanelInfo = new HashMap<String, String>();
        // All values are gathered during construction, so building this object can block for the
        // modem wait and can throw build-info errors.
        refreshValues();
    }

    /**
     * force a refresh of the device information
     * @throws IOException Exception thrown when an IO error occurs
     * @throws NovacomException exception thrown when the device has a novacom error, i.e. not connected
     * @throws ConnectException
     */
    public void refreshValues() throws IOException, NovacomException, ConnectException {
        // When disconnected nothing is gathered; maps keep earlier values and are empty on the
        // first call.
        if (device.isConnected()) {
            // Maps are never cleared, so keys from an earlier refresh survive if a later read
            // omits them.
            gatherPalmBuildInfo();
            gatherModemInfo();
            gatherTouchPanelInfo();
            gatherDeviceName();
            gatherServerSoftwareUpdateFile();
        }
    }

    /**
     * get the name of the device
     * @return device name
     */
    public String getDeviceName() throws IOException, NovacomException {
        return deviceName;
    }

    /**
     * get type of device product
     * @return type of device, pixi, pre..
     */
    public String getDeviceType() throws IOException, NovacomException {

        return deviceName;
    }

    /**
     * get carrier variant name
     * @return Carrier FW name
     */
    public String getCarrierName() {
        return customizationInfo.get("CUSTOMIZATION");
    }

    /**
     * get product version
     * @return product name string
     */
    public String getProductVersion() {
        return buildInfo.get("PRODUCT_VERSION_STRING");
    }

    /**
     * get OS version
     * @return OS version
     */
    public String getOSVersion() {
        return "0.9";
    }

    /**
     * get build name
     * @return build name
     */
    public String getBuildName() {
        return buildInfo.get("BUILDNAME");
    }

    /**
     * get build version
     * @return
     */
    public String getBuildVersion() {
        return buildInfo.get("BUILDNUMBER");
    }

    /**
     * get customization variant
     * @return
     */
    public String getCustomizationVariant() {
        return customizationInfo.get("CUSTOMIZATION");
    }

    /**
     * get customization version
     * @return
     */
    public String getCustomizationVersion() {
        return customizationInfo.get("BUILDNUMBER");
    }

    /**
     * does this device have a modem
     * @return
     */
    public boolean hasAModem() {
        return true;
    }

    /**
     * get touchpanel firmware version
     * @return
     */
    public String getTouchPanelFwVersion() {
        return touchPanelInfo.get("fwversion");
    }

    /**
     * get modem fw version
     * @return
     */
    public String getModemFwVersion() {
        return modemInfo.get("FW VERSION");
    }

    /**
     * get modem type
     * @return
     */
    public String getModemType() {
        return modemInfo.get("MODEM MODEL");
    }

    /**
     * software update file appropriate to this device based on carrier and current image
     * @return software update file
     */
    public String getSwUpdateServerFile() {

        return serverSoftwareUpdateFile;
    }

    /**
     * get modem MEID or IMEI depending on modem,  MEID is CDMA Phone radio number and
     * IMEI is GSM phone radio number. Radio number is reported.
     * @return MEID or IMEI based on modem type
     */
    public String getModemMeidOrImei() {
        String modemId = "Unknown";

        // Only CDMA and UMTS map to an ID key; any other model, including "unknown", yields
        // "Unknown".
        if ("CDMA".equals(getModemType())) {
            modemId = modemInfo.get("MEID");
        } else if ("UMTS".equals(getModemType())) {
            modemId = modemInfo.get("IMEI");
        }

        return modemId;
    }

    /**
     * get the percent of the batter, i.e. 1%-100%
     * @return percentage of battery discharged
     * @throws IOException
     * @throws NovacomException this can be thrown if the device does not have the capability to report
     * battery percentage or if it does not report a valid percent, also throws if communication with the
     * device is broken
     */
    public int getBatteryPercentage() throws IOException, NovacomException {

        INovacomStream output;
        int percentage = -1;

        // Lowercased so the machine-name check ignores case.
        String machineName = device.getDeviceInfo().getMachineName().toLowerCase();
        if ("broadway".equals(machineName)) {

            output = device.runProgram("/bin/cat",
                           new String[] {"/sys/devices/platform/i2c-adapter/i2c-0/0-0031/getpercent"});
        }  else {

            // The first line of the one-wire slave list names the battery device, whose directory
            // holds getpercent.
            output = device.runProgram("/bin/cat",
                    new String[] {"/sys/devices/w1_bus_master1/w1_master_slaves"});

             // Ok ID
             String id = output.readLine();
             System.out.println("id for battery check is : " + id);
             if (id != null) {
                 id = id.trim();
             }
             if (id == null || id.length() <= 0) {
                 throw new NovacomException(-1, "could not read ID");
             } else {
                 output = device.runProgram("/bin/cat",
                     new String[] {"/sys/devices/w1_bus_master1/" + id + "/getpercent"});
             }
        }

        // we have the percentage
        String strPercent = output.readLine();
        System.out.println("string returned for percent is : " + strPercent);
        if (strPercent != null && strPercent.length() > 0) {
            strPercent = strPercent.trim();
            // Non-numeric text throws NumberFormatException, not NovacomException.
            percentage = new Integer(strPercent).intValue();
        } else {
            throw new NovacomException(-1, "invalid percent reurned");
        }

        // -1 is never returned, since every failed read throws instead.
        return percentage;
    }

    /**
     * get build number
     * @return
     */
    public String getBuildNumber() {
        return buildInfo.get("BUILDNUMBER");
    }
}
