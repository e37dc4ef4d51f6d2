/*
 * Wraps a connected device that must be in bootloader mode and sends it one-line text commands to
 * read or write serial numbers and to read battery charge. The constructor rejects a null device,
 * can ask a running device to reboot into the bootloader and wait for it to return, then throws
 * unless the device reports the bootloader state, so every method runs on a device in that state.
 * Each query opens a new stream with an empty program name, writes its command as ASCII, closes
 * the output side, reads the reply and closes the stream.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;

public class BootieUtilities
{
    private final INovacomDevice device;
    
    /**
     * Program run on a normal-mode device with the argument "recover" to make it reboot into the
     * bootloader.
     */
    private static final String TELLBOOTIE = "/sbin/tellbootie";
    
    public BootieUtilities( INovacomDevice device)
    throws NovacomException, IOException
    {
        this( device, false);
    }
    
    public BootieUtilities( INovacomDevice device, boolean doForceIntoBootieMode)
    throws NovacomException, IOException
    {
        if( null == device) {
            throw new NovacomException( -1, "Device Not Passed In");
        }
        this.device = device;

        // A reboot is requested only when forcing is asked for and the device is not already in
        // the bootloader; if running the program fails, the failure is logged and the wait below
        // still happens.
        if ( Novacom.DeviceState.BOOTLOADER != device.getState() && doForceIntoBootieMode)
        {
            try {
                INovacomStream stream = device.runProgram(TELLBOOTIE, new String[]{"recover"});
                // Keeps reading until read() returns zero or less, which the loop treats as the
                // end of the program's output before the device restarts.
                while (stream.read() > 0)
                {
                    System.out.println("waiting to reboot...");
                }
                stream.close();
            } catch (NovacomException e) {
                LoggerUtils.getInstance().getLogger("BootieUtilites").log(Level.WARNING,"Rebooting device", e);
            }
            device.waitForDeviceToAppear();
        }
        checkThatWeAreInBootieMode();
    }
    
    private void checkThatWeAreInBootieMode()
    throws NovacomException, IOException
    {
        if ( Novacom.DeviceState.BOOTLOADER != device.getState())
        {
            System.err.println("Device must be in bootloader mode.");
            System.err.println("Please restart your device while holding down the 'x' key.");
            System.err.println("When the USB logo appears, plug-in the USB cable and re-run this program.");
            throw new NovacomException(-1,"Not in Bootie Mode");
        }
    }

    public String readCciAuxSerialNumber()
    throws IOException, NovacomException
    {
        INovacomStream stream;
        stream = device.runProgram("", null);         
        String command = "auxsn read";
        stream.write(command.getBytes("US-ASCII"));
        // Closing the output side marks the command as complete before the reply is awaited; only
        // the first reply line is returned.
        stream.closeOutput();

        String reply = stream.readLine();
        System.err.print(reply);
        stream.close();
        return reply;
    }

    public String writeCciAuxSerialNumber(String serialNumber)
    throws NovacomException, IOException
    {
        INovacomStream stream;
        stream = device.runProgram("", null);    
        String command = "auxsn write " + serialNumber;
        stream.write(command.getBytes("US-ASCII"));
        stream.closeOutput();

        String reply = stream.readLine();
        System.err.print(reply);
        stream.close();
        return reply;
    }

    public String readRadioSerialNumber()
    throws NovacomException, IOException
    {
        INovacomStream stream;
        stream = device.runProgram("", null);         
        String command = "pcomm serial get";
        stream.write(command.getBytes("US-ASCII"));
        stream.closeOutput();

        String reply = stream.readLine();
        System.err.print(reply);
        stream.close();
        return reply;
    }
    
    static final String PERCENTAGE = "percentage: ";
    
    public Integer checkPowerStatus()
    throws NovacomException, IOException
    {
        INovacomStream stream;
        stream = device.runProgram("", null);         
        String command = "battery status";
        stream.write(command.getBytes("US-ASCII"));
        stream.closeOutput();

        String reply = "";
        String line;
        // Reads until the stream ends or a line of at most one character, such as a bare newline,
        // arrives; if several lines carry the prefix, the last one wins. The line must keep its
        // trailing newline, and the text between the prefix and that newline is the value, so
        // "percentage: 87\n" yields "87".
        while ( ( null != (line = stream.readLine())) && line.length() > 1) {
            if (line.startsWith(PERCENTAGE)) {
                reply = line.substring(PERCENTAGE.length(), line.indexOf("\n"));
            }
        }
        System.out.print(reply);
        Integer percentage;
        // No percentage line gives -1, while non-numeric text makes the Integer constructor throw
        // NumberFormatException.
        if( null != reply && 0 != reply.length())
        {
            percentage = new Integer(reply);
        } else {
            percentage = -1;
        }
        stream.close();
        
        return (percentage);
    }
    
}
