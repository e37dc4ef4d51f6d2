/*
 * Copies files from the host into the misc folder of the device's var partition, and separately
 * gathers host-side log files into the temp directory. The put methods use the constructor's
 * device, or else connect to the first listed device, and act only when it is in installer mode.
 * They mount VARFS at /tmp_varfs through MountUtils, create /tmp_varfs/misc, stream each file
 * there under its own name, and unmount. In any other device state they return without doing
 * anything.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class RdxUtils
{
	private INovacomDevice device = null;
	private MountUtils mountUtils; 
    private static final String MKDIR = "/bin/mkdir";
    private static final String TMP_VARFS = "/tmp_varfs";
    private static final String RDX_FOLDER = "/misc/";
	
    public RdxUtils() throws IOException, NovacomException
    {
    }

	public RdxUtils(INovacomDevice device)
	{
		this.device = device;
	}
	
	/**
	 * Returns null when the list has no entry at index, for example index 0 with no devices
	 * attached.
	 */
	private INovacomDevice getDevice(int index) throws NovacomException, IOException
	{
		INovacomController controller = Novacom.getController();
	    NovaDeviceInfo[] devices = controller.getDeviceList();
	    if (devices.length <= index)
		{
			return null;
		}
		return controller.connectToDevice(devices[index]);
	}
	
	/**
	 * This method puts a specific file (localPath) into the /tmp_varfs/misc folder.
	 * @param localPath complete path of file that should be copied to rdx 
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void putFileInRdxFolder( String localPath ) throws IOException, NovacomException
	{
		if( device == null )
			device = getDevice(0);
		
		Novacom.DeviceState deviceState = device.getState();
		
		if(deviceState == Novacom.DeviceState.INSTALLER)
		{
			System.out.println("verified installer mode");

			// A new MountUtils per call re-runs LVM detection, so VARFS resolves against the
			// device's current layout.
			mountUtils = new MountUtils(device);
			mountUtils.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TMP_VARFS);
			// A null localPath still mounts and unmounts VARFS but copies nothing.
			if( localPath != null ) {
				runCommand(MKDIR, new String[]{ "-p", TMP_VARFS + RDX_FOLDER });
				File outfile = new File( localPath );
				String deviceFullPathAndName = TMP_VARFS + RDX_FOLDER + outfile.getName();
				INovacomStream stream = device.putFile(deviceFullPathAndName);
				stream.write(outfile);
				stream.closeOutput();
				stream.close();
			}
			mountUtils.umount(MountUtils.MountParts.VARFS);
		}
	}

	/**
	 * This method puts the given files into the /tmp_varfs/misc folder.
	 * @param files the files that should be copied to the rdx
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void putFilesInRdxFolder( File files[] ) throws IOException, NovacomException
	{

		if( device == null )
			device = getDevice(0);
		
		Novacom.DeviceState deviceState = device.getState();
		
		if(deviceState == Novacom.DeviceState.INSTALLER)
		{
			mountUtils = new MountUtils(device);
			mountUtils.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TMP_VARFS);
			// An empty array skips the mkdir and the copy but still mounts and unmounts.
			if (files.length > 0) {
				runCommand(MKDIR, new String[]{ "-p", TMP_VARFS + RDX_FOLDER });
				for (int i = 0; i < files.length; i++) {
					String deviceFullPathAndName = TMP_VARFS + RDX_FOLDER + files[i].getName();
					INovacomStream stream = device.putFile(deviceFullPathAndName);
					stream.write(files[i]);
					stream.closeOutput();
					stream.close();
				}
			}
			// Unmount
			mountUtils.umount(MountUtils.MountParts.VARFS);
		}
	}
	
	/**
	 * Starts the program and flushes its stream; unlike MountUtils.runCommand, it does not read
	 * the output.
	 */
	private void runCommand(String command, String[] args) throws IOException, NovacomException {
		if (null == args) {
			args = new String[]{};
		}
		INovacomStream shellStream = device.runProgram(command, args);
		shellStream.flush();
	}
	
	/**
	 * Copies up to two of the log files whose names start with logTitle, ordered by
	 * modification time, to palmInstallerError<n>.log in the temp directory of the current OS. 
	 */
	public static void saveLogs(final String logTitle) {
		String tempDir = System.getProperty("java.io.tmpdir");
		if (!tempDir.endsWith("/") && !tempDir.endsWith("\\")) {
			// Add a file separater, so when we add the filename, it'll be separated
			tempDir = tempDir + System.getProperty("file.separator");
		}

		File fileDir = new File(tempDir);

		// Matches names by prefix, ignoring case, so a logTitle of install picks up both
		// Install.log and installer-2.log.
		File[] files = fileDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith(logTitle.toLowerCase());
				}
			}
		);
								
        if( files.length > 0 ) {
        	// Sorting by ascending modification time puts the oldest file first, so the loop below
        	// copies the two oldest matches. Files modified at 30, 10 and 20 go out as 10 to
        	// palmInstallerError0.log and 20 to palmInstallerError1.log, and the newest is left
        	// behind.
        	Arrays.sort(files,
	    			new Comparator<File>() {
	    				public int compare(File file1, File file2) {
	    					return Long.compare(file1.lastModified(), file2.lastModified());
	    				}
	    			});

        	for( int i = 0; ((i < files.length) && (i < 2)); i++ ) {
            	System.out.println( "from " + files[i].getAbsoluteFile() );
        		String destfullPathAndName = tempDir + "palmInstallerError" +
        			i + ".log";
            	System.out.println( "to " + destfullPathAndName );
            	
            	// Copy the file
            	{
            	    FileInputStream from = null;
            	    FileOutputStream to = null;
            	    // A failed copy is printed and the loop moves on to the next file. Both
            	    // streams are closed in finally, and errors while closing are ignored.
            	    try {
            	        from = new FileInputStream(files[i].getAbsoluteFile());
            	        to = new FileOutputStream(destfullPathAndName);
            	        byte[] buffer = new byte[4096];
            	        int bytesRead;

            	        while ((bytesRead = from.read(buffer)) != -1)
            	            to.write(buffer, 0, bytesRead); // write
            	    } catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
            	        if (from != null) {
							try {
								from.close();
							} catch (IOException e) {
							}
            	        }
            	        if (to != null) {
							try {
								to.close();
							} catch (IOException e) {
							}
            	        }
            	    }
            	}
        	}
        }
	}
}
