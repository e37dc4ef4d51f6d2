/*
 * Runs the trenchcoat flashing tool on the device. It first appends the host's time zone as TZ to
 * /etc/profile and sets the device clock from the host clock. It then starts trenchcoat, hands its
 * output to a StreamReaderThread tied to the progress job, and writes the model's XML followed by
 * each binary file into the same stream. After the reader thread ends and trenchcoat's exit code
 * is collected, a cleanup script unmounts anything trenchcoat left mounted. A trenchcoat failure
 * is reported ahead of a cleanup failure, but the cleanup runs in both cases.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.TransformerException;

public class TrenchcoatStage extends BaseStage implements IInstallerStage
{
    public static final String TRENCHCOAT_PATH = "/sbin/trenchcoat";
    public static final String TRENCHCOAT_POSTFLASH_PATH = "/sbin/tcpostflash.sh";
    public static final String DATE_PATH = "/bin/date";
    private static final String MKDIR = "/bin/mkdir";
    private final TrenchcoatModel model;
    private final INovacomDevice device;

    public TrenchcoatStage(TrenchcoatModel model, INovacomDevice device)
    {
        this.model = model;
        this.device = device;
    }

    @Override
    public String toString()
    {
        return "Trenchcoat";
    }

    @Override
    public void run() throws IOException, NovacomException
    {
        IStageProgressReporter progress = getProgressHandler();

        // The pattern gives twelve digits: month, day, hour and minute, then a four-digit year.
        // This is the MMDDhhmmCCYY form the date command accepts for setting the clock, in the
        // host's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy");
        Date date = new Date();

        // Write a shell script to the device that appends the host's timezone as TZ
        // to /etc/profile, then run it.

        TimeZone tz = Calendar.getInstance().getTimeZone();
        // The zone ID is written unchanged into the TZ line of the script.
        String timezone = tz.getID();
        StringBuffer tzScript = new StringBuffer("#!/bin/sh\n");
        tzScript.append("/bin/echo 'TZ=" + timezone + "' >> /etc/profile");
        tzScript.append("\nexit 0\n");

        INovacomStream stream = device.putFile("/tmp/settz.sh");
        stream.write(tzScript.toString().getBytes("US-ASCII"));
        // Both directions are closed so the device sees the end of the file before the return code
        // is awaited.
        stream.closeInput();
        stream.closeOutput();
        stream.waitForReturnCode();
        stream.close();

        // The path travels after -c as one argument string; prepareCommand joins arguments with
        // spaces, so the device sees "-c /tmp/settz.sh".
        stream = device.runProgram("/bin/sh", new String[] { "-c /tmp/settz.sh" });
        stream.waitForReturnCode();
        stream.close();

        stream = device.runProgram(DATE_PATH, new String[] { dateFormat.format(date) });
        stream.waitForReturnCode();
        stream.close();

        // The job starts only after the time zone and clock steps, so those steps post no
        // comments.
        Object jobId = progress.startJob(toString(), 100);

        progress.commentOnJob(jobId, "Starting " + TRENCHCOAT_PATH);
        stream = device.runProgram(TRENCHCOAT_PATH, null);
        // trenchcoat's output is consumed on a separate thread while this thread is still writing
        // the configuration and files into the same stream.
        StreamReaderThread thread = new StreamReaderThread(stream, jobId);
        thread.start();
        thread.setPriority(Thread.MAX_PRIORITY);
        progress.commentOnJob(jobId, "Starting Stream Reader");
        try
        {
            // The XML configuration and its trailing newline go first, before any file data.
            StringBuffer buffer = new StringBuffer(model.toXMLString());
            buffer.append("\n");
            System.out.print(buffer.toString());
            stream.write(buffer.toString().getBytes("US-ASCII"));
            stream.flush();
            progress.commentOnJob(jobId, "Wrote XML Configuration Data");
        }
        catch (TransformerException e)
        {
            // The exception is rewrapped as an IOException that keeps the original stack trace,
            // because run declares only IOException and NovacomException.
            IOException ioException = new IOException("Unable to transform model back to XML: " + e.getMessage());
            ioException.setStackTrace(e.getStackTrace());
            throw ioException;
        }

        // Send the binary files in the order the model lists them.
        String[] filenames = model.getFilesInOrder();
        for (int i = 0; i < filenames.length; i++)
        {
            progress.commentOnJob(jobId, "Sending File: " + filenames[i]);
            InputStream fileStream = model.getInstallerModel().getInputStream(filenames[i]);
            // write returns the number of bytes copied from the input stream, and that count is
            // reported in the next comment.
            long count = stream.write(fileStream);
            fileStream.close();
            progress.commentOnJob(jobId, "Sent " + count + " bytes");
        }
        try
        {
            progress.commentOnJob(jobId, "Waiting....");
            // join blocks until the reader thread ends, which happens after trenchcoat's output
            // stops.
            thread.join();
            progress.commentOnJob(jobId, "Finished!");
        }
        catch (InterruptedException e)
        {
            throw new IOException("Reader thread never completed.");
        }
        // The reader thread has finished; collect trenchcoat's exit code.
        int trenchcoatReturn = stream.waitForReturnCode();
        stream.close();

        StringBuffer script = new StringBuffer("#!/bin/sh\n");
        // The script lists every mount point containing tcmnt in /proc/mounts. If there are any,
        // it kills processes using each one, unmounts it, deactivates LVM volume groups and exits
        // 1. With none it exits 0, so a nonzero mountReturn means trenchcoat left mounts behind.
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

        stream = device.runProgram("/bin/sh", new String[] { "-c /tmp/ckmounts.sh" });
        int mountReturn = stream.waitForReturnCode();
        stream.close();

        // Both exit codes are checked only after the cleanup script has run; trenchcoat's own
        // failure is reported first.
        if (trenchcoatReturn != 0)
        {
            throw new NovacomException(-1, "Trenchcoat returned failure error code " + trenchcoatReturn);
        }
        else if (mountReturn != 0)
        {
            throw new NovacomException(-1, "Trenchcoat failed to unmount all partitions, error code " + mountReturn);
        }
        progress.endJob(jobId);
    }
}
