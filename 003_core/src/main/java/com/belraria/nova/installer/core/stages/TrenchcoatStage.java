package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.TrenchcoatModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.TransformerException;

/**
 * The TrenchcoatStage installs packages that are listed in the TrenchcoatModel on the device.  It sends the
 * XML configuration and the package files to the trenchcoat program on the device and logs its output.
 * 
 *
 */
public class TrenchcoatStage extends BaseStage implements IInstallerStage{
   
    public static final String TRENCHCOAT_PATH = "/sbin/trenchcoat";
    public static final String TRENCHCOAT_POSTFLASH_PATH = "/sbin/tcpostflash.sh";
    public static final String DATE_PATH = "/bin/date";
    
    private final TrenchcoatModel model;
    private final INovacomDevice device;
    
    /**
     * Constructor 
     * 
     * @param model The TrenchcoatModel that describes installation specifics
     * @param device The target device to install the packages onto
     */
    public TrenchcoatStage(TrenchcoatModel model, INovacomDevice device){
        this.model = model;
        this.device = device;
    }
    
    public String toString() {
        return "Trenchcoat";
    }
    
    
    public void run() throws IOException, NovacomException {
       
        // Set the date on the device and wait for the date command to finish.
        IStageProgressReporter progress = this.getProgressHandler();
        // The format is month, day, hour, minute and four-digit year, taken from the host clock in
        // its default time zone. The date command is allowed to finish before trenchcoat starts.
        DateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy");
        Date date = new Date();
        INovacomStream stream = device.runProgram(DATE_PATH, new String[]{dateFormat.format(date)}); 
        stream.waitForReturnCode();
        stream.close();
        
        // Start the Trenchcoat
        Object jobId = progress.startJob(this.toString(), 100);
        progress.commentOnJob(jobId, "Starting " + TRENCHCOAT_PATH);
        
        // Trenchcoat is started with a null argument list, passed straight through.
        stream = device.runProgram(TRENCHCOAT_PATH, null);
        
        // Create a new StreamReaderThread to log trenchcoats progress
        StreamReaderThread thread = new StreamReaderThread(stream, jobId);
        thread.start();
        thread.setPriority(Thread.MAX_PRIORITY);
        progress.commentOnJob(jobId,"Starting Stream Reader");
        
        // Send the XML data to trenchcoat
        try {
            StringBuffer buffer = new StringBuffer(model.toXMLString());
            // The trailing newline ends the XML configuration before the package data follows on
            // the same stream.
            buffer.append("\n");
            System.out.println(buffer.toString());
            stream.write(buffer.toString().getBytes("US-ASCII"));
            stream.flush();
            progress.commentOnJob(jobId, "Wrote XML Configuration Data");
        } catch (TransformerException e) {
            IOException ioe = new IOException("Unable to transform model back to XML: "+ e.getMessage());
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }
        
        //Send the file to trenchcoat
        String[] filenames = model.getFilesInOrder();
        // Files go out back to back in the order getFilesInOrder gives, right after the XML.
        for (int i = 0; i < filenames.length; i++) {
            progress.commentOnJob(jobId, "Sending File: "+ filenames[i]);
            InputStream fileStream = model.getInstallerModel().getInputStream(filenames[i]);
            long count = stream.write(fileStream);
            fileStream.close();
            progress.commentOnJob(jobId, "Sent "+ count+" bytes");
        }
        
        // Wait for trenchcoat to finish
        try {
            progress.commentOnJob(jobId, "Waiting....");
            thread.join();
            progress.commentOnJob(jobId,"Finished!");
        } catch (InterruptedException e) {
            throw new IOException("Reader thread never completed.");
        }
        
        // The return code is read only after the reader thread has finished.
        int trenchcoatReturn = stream.waitForReturnCode();
        stream.close();

        // Now we need to see if we have any mounted tcmnt locations....
        StringBuffer script = new StringBuffer("#!/bin/sh\n");
        script.append("/bin/cat /proc/mounts | /bin/grep tcmnt | /usr/bin/awk '{print $2}' > /tmp/mtpts.txt\n");
        script.append("nummounts=`/usr/bin/wc -l /tmp/mtpts.txt | /usr/bin/awk '{print $1}'`\n");
        script.append("if [ $nummounts -gt 0 ]\n");
        script.append("then\n");
        script.append("for mtpt in `/bin/cat /tmp/mtpts.txt`\n");
        script.append("do\n");
        script.append("/usr/bin/fuser -k $mtpt\n");
        script.append("/bin/umount $mtpt\n");
        script.append("done\n");
        script.append("/usr/sbin/lvm.static vgchange -an\n");
        script.append("exit 1\n");
        script.append("else\n");
        script.append("exit 0\n");
        script.append("fi\n");
        stream = device.putFile("/tmp/ckmounts.sh");
        stream.write(script.toString().getBytes("US-ASCII"));
        stream.closeInput();
        stream.closeOutput();
        stream.waitForReturnCode();
        stream.close();
        stream = device.runProgram("/bin/sh", new String[] {"-c /tmp/ckmounts.sh"});
        int mountReturn = stream.waitForReturnCode();
        stream.close();
       
        progress.endJob(jobId);
        
        // Both return codes are checked only after the job has ended and the mount cleanup has
        // run, so cleanup happens even when trenchcoat failed. A trenchcoat failure is reported
        // ahead of a mount failure.
        if(trenchcoatReturn != 0){
            throw new NovacomException(-1, "Trenchcoat returned failure error code " + trenchcoatReturn);
        }
        if(mountReturn != 0){
            throw new NovacomException(-1, "Trenchcoat failed to unmount all partitions, error code " + mountReturn);
        }
    }
}
