/*
 * Queries a connected device over Novacom and caches the results in string maps and fields that
 * the getters read back. The constructor calls refreshValues, which runs only when the device is
 * connected. It reads the build and customization key=value files, power-cycles the modem and
 * parses its info, then reads the touch panel firmware version, the board type from the kernel
 * command line and the update server name, in that order. An exception escaping one step skips the
 * steps after it. Getters do no device I/O, except getBatteryPercentage, which queries the device
 * on every call.
 */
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
 * contains information for the device
 * 
 */
public class DeviceInfo {
    private final INovacomDevice device;
    
    /**
     * Filled from the build-info file and read through the keys PRODUCT_VERSION_STRING, BUILDNAME
     * and BUILDNUMBER; a refresh overwrites entries but never clears old ones.
     */
    private final HashMap<String,String> buildInfo;
    
    /**
     * Filled from the customization-info file; the getters read its CUSTOMIZATION and BUILDNUMBER
     * keys.
     */
    private final HashMap<String,String> customizationInfo;
    private final HashMap<String,String> modemInfo;
    
    /**
     * Holds one key, "fwversion", set on each touch panel read to a 0x-prefixed version or
     * "error".
     */
    private final HashMap<String,String> touchPanelInfo;
    
    private String deviceName;
    /**
     * Stays null until a directory listing yields one of internal, beta, carrier or production.
     */
    private String serverSoftwareUpdateFile;
    
    /**
     * Created only in installer mode, so the unmount calls below reach it only in that state.
     */
    private MountUtils mountUtils;

	private static final String TMP_ROOTFS="/tmp_rootfs";

    static private final Logger logger = LoggerUtils.getInstance()
			.getLogger("FlashingProgressCard");  
    
    /**
     * a build-info file will be at /etc/palm-build-info on the device
     */
    private void gatherPalmBuildInfo() throws IOException, NovacomException {
        Novacom.DeviceState state=device.getState();
        String installerPrefix="";
        INovacomStream output=null;
        
        try {
        	// In installer mode the root filesystem is mounted at TMP_ROOTFS, so every later path
        	// is prefixed with the mount point.
        	if(state==Novacom.DeviceState.INSTALLER ) {

        		//XXX FIXME this need to check for a palm install otherwise the device needs a rootfs
        		System.out.println("verified installer mode");
        		mountUtils=new MountUtils(device);

    			mountUtils.mount(
    					MountUtils.MountParts.ROOTFS,
    					MountUtils.FsType.EXT3,
    					TMP_ROOTFS);
        		installerPrefix=TMP_ROOTFS;
        	}
        }catch (NovacomException ex){
        	System.out.println("failed to mount rootfs from ramdisk, device probably has no root image");
        	logger.log(Level.WARNING, "failed to mount rootfs from ramdisk", ex);
        	// Returning here skips the customization read as well, leaving both maps as they were.
        	return;	
        }
        
        try {
            output = device.getFile(installerPrefix+"/etc/palm-build-info");
        }catch (NovacomException ex) {
        	
        	//XXX FIXME should check for presence of palm rather than checking for installer
        	if (state==Novacom.DeviceState.INSTALLER) {
            	//can happen if mount not complete
        		System.out.println("mount not complete wait and try 1 more time");
        		// Only one retry is made, after one second, because the mount may not have settled
        		// yet.
        		try {
					Thread.sleep(1000L);
				} catch (InterruptedException ex2) {
				}
        		try{
        			output = device.getFile(installerPrefix+"/etc/palm-build-info");
        		}catch (NovacomException ex2){
                	// The mount succeeded earlier, so it is undone before giving up on both files.
                	mountUtils.umount(MountUtils.MountParts.ROOTFS);
                	logger.log(Level.WARNING, "", ex);
        			return;
        		}
        	}else {
        		// Outside installer mode a missing build-info file propagates out of refreshValues
        		// and skips the remaining gather steps.
        		throw ex;
        	}
        }
        
        String line=output.readLine();
        System.out.println(line);
        while(line.trim().length()>0) {
        	// Lines are read until an empty one (readLine keeps the newline); each is split on
        	// "=", and only the text between the first and second "=" becomes the value.
        	String[] pairs=line.split("=");
        	buildInfo.put(StringUtilities.trim(pairs[0]), StringUtilities.trim(pairs[1]));
        	line=output.readLine();
        	
        	System.err.println(line);
        }
        output.close();
        //customization info
        try{
        	// This file is optional; if it is absent, a warning is logged and the customization
        	// map is left unchanged.
        	output = device.getFile(installerPrefix+"/etc/palm/palm-customization-info");
		    
			line = output.readLine();
			while(line.trim().length()>0) {
			    String[] pairs=line.split("=");
				System.err.println("\""+StringUtilities.trim(pairs[0])+"\",\""+StringUtilities.trim(pairs[1])+"\"");
				customizationInfo.put(StringUtilities.trim(pairs[0]), StringUtilities.trim(pairs[1]));
				line = output.readLine();
			}
			output.close();
        }catch (NovacomException ex) {
            logger.log(Level.WARNING, "palm-customization-info file not found, not expected if in ramdisk");
        }catch (ConnectException ex) {
            logger.log(Level.WARNING, "palm-customization-info file not found, not expected if in ramdisk");
        }
        
        // Unmounting waits until both files have been read through the mounted prefix.
        if(state==Novacom.DeviceState.INSTALLER ) {
        	mountUtils.umount(MountUtils.MountParts.ROOTFS);
        }
    }

    /**
     * finds which software update server file is present under /usr/share/omadm/
     */
	private void gatherServerSoftwareUpdateFile() throws IOException {
        INovacomStream output = null;

      try {
    	  output = device.runProgram("/bin/ls", new String[]{"-1 /usr/share/omadm/"});

    	  String line;
          // The loop stops at end of output, at an empty line, or as soon as a name matches. The
          // first of the four names in the listing wins: "beta" then "production" gives "beta".
          // Because the field must be null, a value found by an earlier refresh is kept and
          // nothing is scanned.
          while (null != (line = output.readLine()) && 0 != line.length() && null == serverSoftwareUpdateFile) {
    		  line = line.trim();
    		  if ("internal".equals(line)) {
    			  serverSoftwareUpdateFile = line;
    			  continue;
    		  }
    		  if ("beta".equals(line)) {
    			  serverSoftwareUpdateFile = line;
    			  continue;
    		  }
    		  if ("carrier".equals(line)) {
    			  serverSoftwareUpdateFile = line;
    			  continue;
    		  }

    		  if ("production".equals(line)) {
    			  serverSoftwareUpdateFile = line;
    			  continue;
    		  }
    	  }
    	  output.close();

      } catch (NovacomException ex) {
    	  logger.log(Level.WARNING, "file not found", ex);
      } catch (ConnectException ex) {
    	  logger.log(Level.WARNING, "file not found", ex);
      }
    }

    private void gatherModemInfo() throws IOException, NovacomException {

        INovacomStream output = null;
        
        //we first cycle modem power so that we can read some values
        modemInfo.put("FW VERSION", "unknown");
        // These defaults are reset on every refresh, so the modem getters return "unknown"
        // whenever the modem tools are absent or do not report a key.
        modemInfo.put("MODEM MODEL", "unknown");
        modemInfo.put("MEID", "unknown");
        boolean foundCmd=true;
        try {
        	
        	// Fetching the file only checks that it exists; if it is missing, the NovacomException
        	// skips both the power cycle and the info read.
        	output = device.getFile("/usr/bin/pmmodempower");
        	output.close();
        	
        	output = device.runProgram("/usr/bin/pmmodempower", new String[]{"cycle"});
        	output.close();
        	try {
				// Waits ten seconds after the cycle so the modem is up before it is queried.
				Thread.sleep(10000L);
			} catch (InterruptedException ex) {
			}
        } catch (NovacomException ex) {
        	logger.log(Level.WARNING, "could not invoke pmmodempower, ok if running rockhopper");
        	foundCmd=false;
        }
        
        //now we try to read from the device we don't necessarily expect things to work
        if(foundCmd) {
	        try {
	            // Same existence probe, for the info tool.
	            device.getFile("/usr/bin/PmModemInfo").close();
	            output = device.runProgram("/usr/bin/PmModemInfo",  new String[]{"-e"});
	            String line=output.readLine();
	            while(line.length()>0) {
	            	// Only lines beginning with '$' are parsed, and the loop ends at the first
	            	// empty line. For example, "$MEID=123" stores MEID=123.
	            	if (line.charAt(0)=='$'){
				    	System.err.print(line);
				    	String nodollar=line.substring(1);
				    	String[] pairs=nodollar.split("=");
				    	// A line without exactly one "=" is stored whole, minus the '$', as a key
				    	// with an empty value.
				    	if(pairs.length==2) {
				    		modemInfo.put(
				    				StringUtilities.trim(pairs[0]),
				    				StringUtilities.trim(pairs[1]));
				    	}else {
				    		modemInfo.put(StringUtilities.trim(nodollar),"");
				    	}
	            	}
	            	line=output.readLine();
	            }
	            output.close();
	        } catch (NovacomException ex) {
	        	logger.log(Level.WARNING, "could not invoke PmModemInfo, ok if running rockhopper");
	        }
        }
    }

    private void gatherTouchPanelInfo() throws IOException, NovacomException {
        String line;
        INovacomStream output = null;

        // Only the first output line is kept, and its prefix decides which of three parsings
        // applies.
        output = device.runProgram("/usr/bin/PmTpUpdater", new String[]{"-g"});
        line = output.readLine();
        output.close();
        
        if (line.startsWith("Can't open touch panel drive.")) {

            // expect it to look like this:
            // 0.000000 luna-send [5928]: received: {"returnValue":true,"touchpanelversion":"0x0501"}
            int lengthOfHeader = 78;
            // This fallback asks the HID service for the version through luna-send when the
            // updater cannot open the driver.
            output = device.runProgram("/usr/bin/luna-send", new String[]{"-n 1 palm://com.belraria.hidd/HidTouchpanel/FirmwareVersion {\"mode\":\"get\"}"});

            line = output.readLine();
            if (line.length() > 83) {
                // Takes the six characters after the 78-character header, so the sample line above
                // gives "0x0501"; any line of 83 characters or fewer is recorded as "error".
                line = line.substring(lengthOfHeader, lengthOfHeader+6); // convert to 0xMMnn
            } else {
            	logger.log(Level.WARNING,"TouchPanel FW version couldn't be read:"+line);
            	line="error";
            }
            
        } else if (line.startsWith("Touchpanel firmware version is ")) {
        	// Takes the four characters after the prefix and upper-cases them, so "Touchpanel
        	// firmware version is 05a1" gives "0x05A1".
        	int startIndex="Touchpanel firmware version is ".length();
        	String strVersion=line.substring(startIndex, startIndex+4).toUpperCase();
        	line="0x"+strVersion;
        } else {
            // already in right format for 1737 or either at 0xMMnn
        	int startIndex;
        	// A line containing "0x" is kept from there on, so "fw 0x0501" gives "0x0501"; a bare
        	// four-character value gets "0x" prepended.
        	if(-1!=(startIndex=line.indexOf("0x"))) {
        		line=line.substring(startIndex);
        	} else if (4==line.trim().length()){
        		line="0x"+line;
        	}else {
        		logger.log(Level.WARNING,"TouchPanel FW version couldn't be read:"+line);
        		line="error";
        	}
        }

        touchPanelInfo.put("fwversion", line);
    }
    
    private void gatherDeviceName() throws NovacomException, IOException {
        INovacomStream output = null;
        
        try{ 
        	//get the kernel line and then find the one that says boardtype=
        	//and put the rest of the value in 
        	
        	StringBuffer script=new StringBuffer("#!/bin/sh\n");
        	script.append("/bin/cat /proc/cmdline | /usr/bin/awk ");
        	// For each kernel command-line token containing boardtype, awk prints it from the
        	// eleventh character, which is the text after "boardtype=".
        	script.append("'{for(i=1;i<=NF;i++){if($i ~ /boardtype/){print substr($i,11)}}}'");
        	script.append("\nexit 0\n");
        	
        	output = device.putFile("/tmp/getboardtype.sh");
        	output.write(script.toString().getBytes("US-ASCII"));
        	// Both sides are closed and the return code awaited so the upload finishes before the
        	// script is run.
        	output.closeInput();
        	output.closeOutput();
        	output.waitForReturnCode();
        	output.close();
        	
        	output = device.runProgram("/bin/sh", new String[]{"-c /tmp/getboardtype.sh"});
            	
        	// The device name is the script's first output line, trimmed; on any Novacom or
        	// connection failure it keeps its previous value.
        	deviceName = StringUtilities.trim(output.readLine());
        	output.close();
        }catch (NovacomException ex){
        	logger.log(Level.WARNING,"novacom exception",ex);
        	
        }catch (ConnectException ex) {
        	logger.log(Level.WARNING,"connection exception",ex);
        }
    }
    
    /**
     * Building the object talks to the device at once, because every map must exist before
     * refreshValues fills it.
     */
    public DeviceInfo(INovacomDevice device) throws IOException, NovacomException {
    	this.device=device;

    	this.buildInfo=new HashMap<String,String>();
    	this.customizationInfo=new HashMap<String,String>();
    	this.modemInfo=new HashMap<String,String>();
    	this.touchPanelInfo=new HashMap<String,String>();
    	
    	refreshValues();
    }
    
    /**
     * When the device is disconnected nothing is queried, and all cached values stay as they were.
     */
    public void refreshValues() throws IOException, NovacomException,ConnectException{
    	if(device.isConnected()){
        	gatherPalmBuildInfo();
        	
        	gatherModemInfo();        	
        	gatherTouchPanelInfo();
        	gatherDeviceName();
        	gatherServerSoftwareUpdateFile();
    	}
    }
    
    
    
    
    public String getDeviceName() throws IOException, NovacomException {
    	return this.deviceName;
    }
    
    /**
     * Returns the same board type string as getDeviceName.
     */
    public String getDeviceType() throws IOException, NovacomException {
    	return this.deviceName;
    }
    
    /**
     * Reads the same key as getCustomizationVariant.
     */
    public String getCarrierName() {
    	return this.customizationInfo.get("CUSTOMIZATION");
    }
    
    public String getProductVersion() {
    	return this.buildInfo.get("PRODUCT_VERSION_STRING");
    }
    
    public String getOSVersion() {
    	return "0.9";
    }
    
    public String getBuildName() {
    	return this.buildInfo.get("BUILDNAME");
    }
    
    public String getBuildVersion() {
    	return this.buildInfo.get("BUILDNUMBER");
    }
    
    public String getCustomizationVariant() {
    	return this.customizationInfo.get("CUSTOMIZATION");
    }
    
    public String getCustomizationVersion() {
    	return this.customizationInfo.get("BUILDNUMBER");
    }
    
    /**
     * Always true, whatever the modem probe found.
     */
    public boolean hasAModem() {
    	return true;
    }
    
    public String getTouchPanelFwVersion() {
    	return this.touchPanelInfo.get("fwversion");
    }
    
    public String getModemFwVersion() {
    	return this.modemInfo.get("FW VERSION");        		
    }
    
    public String getModemType() {
    	return this.modemInfo.get("MODEM MODEL");
    }
    
    public String getSwUpdateServerFile() {
    	return this.serverSoftwareUpdateFile;
    }
    
    /**
     * CDMA modems report MEID and UMTS modems report IMEI; any other model yields "Unknown". IMEI
     * has no default, so it is null when the info tool did not report it.
     */
    public String getModemMeidOrImei() {
    	String modemId="Unknown";
        if(("CDMA".equals(this.getModemType()))) {
        	modemId=this.modemInfo.get("MEID");
        } else if("UMTS".equals(this.getModemType())){
        	modemId=this.modemInfo.get("IMEI");
        }
    	return modemId;
    }
    
    /**
     * Each call reads the device anew, in two steps: it finds the one-wire slave id, then reads
     * that slave's getpercent file.
     */
    public int getBatteryPercentage() throws IOException, NovacomException {
    	int percentage=-1;
    	
        INovacomStream output = null;
        output = device.runProgram("/bin/cat", new String[]{"/sys/devices/w1_bus_master1/w1_master_slaves"});

        // Only the first listed slave id is used.
        String id = output.readLine();
        System.out.println("id for battery check is : " + id);     
        if (null != id) {
            id = id.trim();
        }
        if ((null != id) && (id.length() > 0)) {
            output = device.runProgram("/bin/cat", new String[]{"/sys/devices/w1_bus_master1/"+id+"/getpercent"});
            String strPercent = output.readLine();
            System.out.println("string returned for percent is : " + strPercent);        
            if ((null != strPercent) && (strPercent.length() > 0)) {
            	strPercent=strPercent.trim();
                // The trimmed text is parsed as an integer, so "87\n" gives 87.
                percentage = new Integer(strPercent);
       	     return percentage;

            }else{
                // Both an empty percent reading and an empty id end in a NovacomException rather
                // than a sentinel value.
                throw new NovacomException(-1, "invalid percent reurned");
	    }
	}else{
	   throw new NovacomException(-1, "could not read ID");
        }
    }
    
	/**
	 * Reads the same BUILDNUMBER key as getBuildVersion.
	 */
	public String getBuildNumber() {
		return this.buildInfo.get("BUILDNUMBER");
	}
}
