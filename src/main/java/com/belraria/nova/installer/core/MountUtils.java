/*
 * Mounts and unmounts device partitions over Novacom by running mkdir, lvm.static, mount and
 * umount on the device and reading their text output. The constructor probes for LVM once. If the
 * device is in installer mode and vgchange reports a volume group, the static /dev/mapper paths
 * are filled in and isLvm turns on. MountParts then maps each partition either to those mapper
 * paths or to the fixed MMC partitions. mount activates volume groups before mounting and umount
 * deactivates them afterwards, so calls are meant to come in mount-then-umount pairs.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MountUtils  {
    // Command
    private static final String MKDIR = "/bin/mkdir";
    private static final String LVMCMD = "/usr/sbin/lvm.static";
    private static final String MOUNT = "/bin/mount";
    private static final String UMOUNT = "/bin/umount";
    
    // Partitions
	private static final String MMCPART_BOOT = "/dev/mmcblk0p2";
	private static final String MMCPART_ROOTFS = "/dev/mmcblk0p2";
	private static final String MMCPART_VAR = "/dev/mmcblk0p3";
	
    /**
     * These paths are static, so every instance's MountParts lookups return the paths found by the
     * most recent instance that detected LVM.
     */
    private static String lvmRootFsPath;
    private static String lvmVarFsPath;
    private static String lvmLogFsPath;
    private static String lvmMediaFsPath;    
    /**
     * Stays false unless LVM detection succeeds. When false, ROOTFS and VARFS resolve to MMC
     * partitions, while BOOTFS, LOGFS and MEDIAFS resolve to null, which mount and umount skip
     * with a warning.
     */
    private boolean isLvm = false;
    
    private final INovacomDevice device;
	Logger logger;

	/**
	 * Each constant picks its device node from isLvm; a null result means the partition has no
	 * node in that layout.
	 */
	public enum MountParts 
	{
		ROOTFS{ String getPartition(boolean islvm) throws NovacomException
			{
				return (islvm) ? lvmRootFsPath : MMCPART_ROOTFS;
			}
		},
		VARFS {String getPartition(boolean islvm) throws NovacomException
			{
				return (islvm) ? lvmVarFsPath : MMCPART_VAR;
			}
		},
		BOOTFS {String getPartition(boolean islvm) throws NovacomException
			{
				return (islvm) ? MMCPART_BOOT : null;
			}
		},	
		LOGFS {String getPartition(boolean islvm) throws NovacomException
			{
				return (islvm) ? lvmLogFsPath : null;
			}
		},
		MEDIAFS {String getPartition(boolean islvm) throws NovacomException
			{
				return (islvm) ? lvmMediaFsPath : null;
			}
		}; 	
		abstract String getPartition(boolean islvm) throws NovacomException; 
	}
	
    public enum FsType 
    {
	    	EXT3, 
	    	VFAT
	}
        
	/**
	 * LVM detection runs here, so the device must already be reachable. An IOException during
	 * detection is logged and leaves the non-LVM layout in place.
	 */
	public MountUtils(INovacomDevice device)
	{
		this.device = device;
		logger = LoggerUtils.getInstance().getLogger("MountUtils");
		try {
			// For check FS type.
			readCurrentLvmValues();
		} catch (IOException e) {
			logger.log(Level.WARNING,"",e);
			// Unmountable since we couldn't figure out the LVM.
			isLvm = false;
		}
	}

	private void setLvmValues(String LvmGroupName, String rootFilesystemName, String varFilesystemName)
	{
		isLvm = true;
		lvmRootFsPath = "/dev/mapper/" + LvmGroupName + "-" + rootFilesystemName;
		lvmVarFsPath = "/dev/mapper/" + LvmGroupName + "-" + varFilesystemName;
		System.err.println("LVM Root Path: " + lvmRootFsPath);
		System.err.println("LVM Var Path: " + lvmVarFsPath);
	}
	
	/**
	 * Builds each path as /dev/mapper/<group>-<name>. For group vg and the names root, var, log
	 * and media, this gives /dev/mapper/vg-root, /dev/mapper/vg-var, /dev/mapper/vg-log and
	 * /dev/mapper/vg-media.
	 */
	private void setLvmAllValues(String LvmGroupName, String rootFilesystemName, String varFilesystemName, String logFsName, String mediaFsName)
	{
		isLvm = true;
		setLvmValues(LvmGroupName,rootFilesystemName,varFilesystemName);
		lvmLogFsPath = "/dev/mapper/" + LvmGroupName + "-" + logFsName;
		lvmMediaFsPath = "/dev/mapper/" + LvmGroupName + "-" + mediaFsName;
		System.err.println("LVM Log Path: " + lvmLogFsPath);
		System.err.println("LVM Media Path: " + lvmMediaFsPath);
	}
	
	/**
	 * Only acts in installer mode; in any other state isLvm keeps its current value. A missing
	 * lvm.static binary or a NovacomException means no LVM.
	 */
	public void readCurrentLvmValues() throws IOException
	{
		if (device.getState() == Novacom.DeviceState.INSTALLER) {
			System.out.println("looking for LVM while in installer mode");
			try{
				INovacomStream lvmStatic = device.getFile(LVMCMD);
				if (lvmStatic == null) {
					System.out.println("no lvmstatic, not lvm");
					isLvm = false;
					return;
				}
				lvmStatic.close();
				System.out.println("got lvm static, running vgscan");
				runCommand(LVMCMD, new String[] {"vgscan --ignorelockingfailure"});
				System.out.println("vgscan ran, running vgchange");
				INovacomStream lvmShellStream = device.runProgram(LVMCMD, new String[]{"vgchange -ay --ignorelockingfailure"});
				System.out.println("returned from vgchange");
				lvmShellStream.flush();
				String thisLine = lvmShellStream.readLine();
				String lvmGroupName = null;
				Integer numVolumes = 0;
				// Reads vgchange output until an empty line. For a line such as 3 logical
				// volume(s) in volume group "vg" now active, the trimmed text before the first
				// space gives 3 and the text between the quotes gives vg. A later matching line
				// overwrites the group name, and a count of 0 stops the loop.
				while(thisLine.compareTo("") != 0) {
					System.err.println("MountUtils:" + thisLine);
					if(thisLine.contains(" logical volume(s) in volume group ")) {
						thisLine = thisLine.trim();
						String strNumber = thisLine.substring(0, thisLine.indexOf(" "));
						
						numVolumes = new Integer(strNumber);
						if (numVolumes == 0) {
							break;
						}
						// The volume group name is between the quotes
						int afterFirstQuote = thisLine.indexOf("\"") + 1;
						int secondQuote = thisLine.indexOf("\"", afterFirstQuote);
						lvmGroupName = thisLine.substring(afterFirstQuote, secondQuote);
						System.out.println("lvmGroupName set to " + lvmGroupName);
					}
					thisLine = lvmShellStream.readLine();
				}
				lvmShellStream.flush();
				lvmShellStream.close();
				
				// LVM is enabled only if parsing ended with a nonzero count and some group name.
				if (numVolumes == 0 || lvmGroupName == null) {
					isLvm = false;
					return;
				} else {
					setLvmAllValues(lvmGroupName, "root", "var","log","media");
				}
			}
			catch (NovacomException e) {
				System.out.println("no LVVM");
				logger.log(Level.WARNING,"no LVVM",e);
				isLvm = false;
			}
		}
	}
	
	/**
	 * Runs a program on the device and joins its output lines with no separator until the first
	 * empty line, so callers search the result for error text rather than split it.
	 */
	private String runCommand(String command, String[] args) throws IOException, NovacomException {
		if (null == args) {
			args = new String[]{};
		}
		System.out.println("+++++runCommand " + command);
		INovacomStream shellStream = device.runProgram(command, args);
		shellStream.flush();
		String thisLine = shellStream.readLine();
		StringBuffer returnVal = new StringBuffer();

		while(!thisLine.equals("")) {
			System.out.println("MountUtils:" + thisLine);
			returnVal.append(thisLine);
			thisLine = shellStream.readLine();
		}

		System.out.println("flushing and closing");
		shellStream.flush();
		shellStream.close();
		System.out.println("-----runCommand");
		return returnVal.toString();
	}
    
    public void mount(MountParts partition, FsType fsTypeToMount, String mountPoint) throws NovacomException, IOException
    {
    	mount(partition, fsTypeToMount, mountPoint, false);
    }	
    
    /**
     * Runs vgchange -ay, then mkdir -p on the mount point, then mount with -t and optionally -r. A
     * failed mount is detected only by the text No such file or directory in the output, which
     * raises a NovacomException.
     */
    public void mount(MountParts partition, FsType fsTypeToMount, String mountPoint, boolean openReadOnly) throws NovacomException, IOException
    {
    	// VFAT mounts as vfat and EXT3 as ext3; a null type throws instead.
    	String fsType = (FsType.VFAT == fsTypeToMount) ? "vfat" : "ext3";
    	if (null != fsTypeToMount)
    	{
    		if (null != partition.getPartition(isLvm))
    		{
    			System.err.println("Mounting " + partition.getPartition(isLvm) + " to: " + mountPoint);    		
    			runCommand(LVMCMD, new String[]{"vgchange", "-ay"});
    			runCommand(MKDIR, new String[]{"-p", mountPoint});
				String returnValFromMount;
    			if (openReadOnly) {
    				returnValFromMount = runCommand(MOUNT, new String[]{"-r", "-t", fsType, partition.getPartition(isLvm), mountPoint});
    			} else {
    				returnValFromMount =runCommand(MOUNT, new String[]{"-t", fsType, partition.getPartition(isLvm), mountPoint});
    			}
    			if (returnValFromMount.contains("No such file or directory")) {
    				System.out.println("failed to mount, returning exception");
    				throw new NovacomException(-1, "unable to mount");
    			}
    		}
    		else
    		{
    			System.err.println("Warning: Couldn't Mount: " + partition.toString());
    		}
    	} 
    	else
    	{
   			throw new NovacomException(-1, "Error Mounting: we don't support null partitions");
    	}
    }
    
	/**
	 * Tries umount once; if the output contains cannot umount, it waits one second and tries
	 * again, throwing if the second attempt reports the same. vgchange -an runs last whenever the
	 * method returns normally, including when the partition resolves to null.
	 */
	public void umount(MountParts partition) throws NovacomException, IOException
    {
	
    	System.err.println("Unmounting " + partition.getPartition(isLvm));
    	
		if (null != partition.getPartition(isLvm))
    	{
			String returnVal = runCommand(UMOUNT, new String[]{partition.getPartition(isLvm)});
			if (returnVal == null || !returnVal.contains("cannot umount")) {
				System.err.println("MountUtils:unmount successful");
			
			} else {
				System.err.println("MountUtils: unmount failed, retrying in 1 second");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.log(Level.WARNING,"",e);
					e.printStackTrace();
				}
				returnVal = runCommand(UMOUNT, new String[]{partition.getPartition(isLvm)});
				if (returnVal == null || !returnVal.contains("cannot umount")) {
					System.err.println("MountUtils:unmount successful");
				} else {
					System.err.println("MountUtils:unmount failed");
					throw new NovacomException(-1, "unmount failed");
				}
			}
    	}
		else
		{
			System.err.println("Warning: Couldn't Unmount: " + partition.toString());
		}
		runCommand(LVMCMD, new String[]{"vgchange", "-an"});
    }
}
