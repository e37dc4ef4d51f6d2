package com.belraria.nova.installer.core;

import com.belraria.nova.installer.core.stages.RamdiskLoadingStage;
import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Wraps novacom calls for one device at a time; most public methods return ERROR or SUCCESS
 * instead of throwing for expected failures.
 */
public class IcssUtilities implements IFlasherLogger
{
	private INovacomDevice device = null;
	ModemUtilities modemUtilities = null;
	/**
	 * Status codes returned by the public methods: ERROR is 0 and SUCCESS is 1.
	 */
	private	static int ERROR = 0;
	private	static int SUCCESS = 1;
	
	/**
	 * One Date shared by every instance and both log methods; each log call resets it to the
	 * current time before formatting.
	 */
	static Date date = new Date();
	
	/**
	 * 
	 * This method simply attempts to find the device on the list. 
	 * The argument value passed is the device position onthe list.
	 * 
	 * @return the connected device, or null if there is no device at that position
	 */
	private INovacomDevice getDevice(int index) throws NovacomException, IOException
	{
		INovacomController controller = Novacom.getController();
	    NovaDeviceInfo[] devices = controller.getDeviceList();
	    // An index past the end of the device list yields null rather than an exception.
	    if (devices.length <= index)
		{
			return null;
		}

		return controller.connectToDevice(devices[index]);
	}
	
	
	/**
	 * 
	 * This method simply checks if a device exists on the list. 
	 * The argument value passed is the device position onthe list.
	 * 
	 * @return SUCCESS if the device exists, ERROR otherwise
	 */
	public int checkConnection(int index) throws NovacomException, IOException
	{
		// Overwrites the device field, so later field-based work acts on the device at this index.
		device =  getDevice(index);
		if (null == device)
			return ERROR;
		
		return SUCCESS;
	}
	
	/**
	 * 
	 * This method returns the Software version number for the connected device in the format: 
	 * Product version (Build Version) 
	 */
	public String getSwVersion() throws NovacomException, IOException
	{
		// Always uses the first device on the list, whatever index earlier calls used.
		device = getDevice(0);
		
		DeviceInfo devinfo = new DeviceInfo(device);
		return (devinfo.getProductVersion() + " (" + devinfo.getBuildVersion() +")");
	}
	
	/**
	 * 
	 * This method requests a soft power cycle of the modem. 
	 * 
	 * @return SUCCESS, or ERROR if the request failed
	 */
	public int modemPowerCycle() throws NovacomException, IOException
	{
		try
		{
			INovacomController controller = Novacom.getController();
			// Connects to the default device; this local shadows the field, so the stored device
			// is left unchanged.
			INovacomDevice device = controller.connectDefaultDevice();
			
			String[] cmd = {"cycle"};
			INovacomStream stream = device.runProgram("/usr/bin/pmmodempower", cmd);

			stream.close();
	        // The 5000 ms pause happens before SUCCESS is returned, so callers get the result only
	        // after that delay.
	        Thread.sleep(5000);
		} 
		catch (Exception e) 
		{
			// Any exception, including an interrupted sleep, is reported as ERROR.
			return ERROR;
		}
		
		return SUCCESS;
		
	}
	
	/**
	 * 
	 * This method requests reset of the device. 
	 * The argument value passed is the device position onthe list.
	 * 
	 * @return SUCCESS, or ERROR if the request failed or there is no device at that position
	 */
	public int resetDevice(int index) throws NovacomException, IOException
	{
		try
		{
			device = getDevice(index);
			if (null == device)
				return ERROR;
			INovacomStream stream = device.runProgram("/sbin/tellbootie", new String[] { "reboot" });
			// Waits for tellbootie to finish before closing; only NovacomException becomes ERROR,
			// and an IOException still propagates.
			stream.waitForReturnCode();
			stream.close();
		}
		catch (NovacomException e)
		{
			return ERROR;
		}
		
		return SUCCESS;
	}

	
	/**
	 * 
	 * This method loads the ramdisk from the given build file onto the device
	 * when it is in bootloader mode, and prepares the modem utilities.
	 *  
	 * @return SUCCESS, or ERROR if there is no device at that position
	 */
	public int invokeRamdisk(String buildFilename, int index) throws  NovacomException, IOException
	{
		try
		{
			// A device may not exist. Return ERROR if no device exists

			device = getDevice(index);
			if (null == device)
			return ERROR;


			if (device.getState() == Novacom.DeviceState.BOOTLOADER )
			{
			}

			InstallerModel baseModel = new TarfileInstallerModel( new File( buildFilename ) );


			// The ramdisk load and splash image happen only in bootloader state; in any other
			// state only the modem utilities are created.
			if( device.getState() == Novacom.DeviceState.BOOTLOADER ) {
				
				RamdiskLoadingStage ramdiskStage = new RamdiskLoadingStage( baseModel, device );
				ramdiskStage.run();
				
				ScreenPainter painter = new ScreenPainter( device );
				painter.drawImage( 0, 0, getClass().getResourceAsStream( "/resources/PalmIcss.png" ) );
			}
			
			// Create an object of Modem Utilities
			modemUtilities = new ModemUtilities(device);
		}
		catch (NovacomException e)
		{
			// The original exception is dropped; both failure types are rethrown as
			// NovacomException with code -1.
			throw new NovacomException( -1, "Ramdisk download error" );
		}
		catch (IOException e)
		{
			throw new NovacomException( -1, "Ramdisk download error" );
		}

		return SUCCESS;
	}
	
	/**
	 * Returns null until invokeRamdisk has found a device and returned SUCCESS.
	 */
	public ModemUtilities getModemUtilities()
	{
		return modemUtilities;
	}
	
	/**
	 * 
	 * This method invokes the flasher to download the software from the given build file
	 * and waits for it to finish.
	 * 
	 * @return SUCCESS, or ERROR if there is no device at that position
	 */
	public int invokeSoftwareDownload(String buildFilename, int index) throws NovacomException, IOException
	{
		FlasherThread flasherThread = null;
		Thread thread = null;
		try
		{
			// A device may not exist. Return ERROR if no device exists
			
			device = getDevice(index);
	        if (null == device)
	        {
	        	return ERROR;
	        }
	        
	        // Both models read the same build file: the base from the "cust-castle" entry and the
	        // customization from "sprint-castle".
	        InstallerModel baseModel = new TarInTarInstallerModel( new File (buildFilename), "cust-castle" );
	        TarredInstallerModel custModel = new TarInTarInstallerModel( new File( buildFilename ), "sprint-castle" );

	    	flasherThread = new FlasherThread( baseModel, custModel );
	    	// Registers this object, an IFlasherLogger, with the flasher thread.
	    	flasherThread.setMainWindow(this);
	        flasherThread.doVerifyRom( true );
	        flasherThread.doForceModemUpdate( true );
	        flasherThread.setScreenPicture( "/resources/PalmIcss.png" );
            flasherThread.setDevice( device );
            
            thread = new Thread( flasherThread );
            // start followed by join makes the download synchronous; the caller blocks until the
            // flasher thread ends, and SUCCESS only means it ended.
            thread.start();
            thread.join();
	        	
		}
		catch (NovacomException e)
		{
			throw new NovacomException( -1, "Error during download" );
		}
		catch (InterruptedException e)
		{
			throw new NovacomException( -1, "Error during download" );
		}

		return SUCCESS;
	}
	
	/**
	 * This method returns the Hardware version number for the connected device.
	 * 
	 * This is the logic it tries to follow:
	 * 
	 * 1) Check for the PalmSN token on the device.
	 * 2) If PalmSN is not there then mark it as ENG phone.
	 *  
	 * @return String that gives the current Hardware version. 
	 * @throws IOException 
	 * @throws NovacomException 
	 */
	public String getHwVersion() throws NovacomException, IOException
	{
		INovacomController controller = Novacom.getController();
		INovacomDevice device = controller.connectDefaultDevice();
		TokenReader tokenReader = new TokenReader( device ); 
		String hwversion;
		
		// The PalmSN token value is returned unchanged; without the token the result is "ENG".
		if( tokenReader.isTokenPresent( "PalmSN" ) ) 
		{ 
			hwversion = tokenReader.getTokenValue( "PalmSN" );
			return hwversion;
		}
		else
		{
			hwversion = "ENG";	
		}

		return hwversion;
	}
	
	/**
	 *  This methods prints the message with the prefix 
	 *  icss-print and the current date.
	 *  
	 * @param data String:  To be printed
	 */
	public void logPrint(String data)
	{
		date.setTime(System.currentTimeMillis());
		// No newline is added; the caller supplies line endings.
		System.out.print("icss-print (" + date.toString() + "): " + data);
	}
	
	/**
	 * Prints the message with the prefix console-println and the current date,
	 * followed by a newline.
	 *  
	 * @param data String: To be printed
	 */
	public void logPrintln(String data)
	{

		date.setTime(System.currentTimeMillis());
		System.out.println("console-println (" + date.toString() + "): " + data);
	}


	/**
	 * The override for the interface class. Currently no action.
	 */
	@Override
	public void postFlashEvent( FlashEvents event, Object data ) {
	}

}
