/*
 * Verifies the base ROM installed on the device. It mounts the root partition at a temporary path
 * and the boot partition beneath it, runs integcheck over that tree, and posts each output line as
 * a comment on a progress job. A line containing the failure marker aborts the stage with a
 * NovacomException. Both partitions are unmounted whether or not the check passes. run must be the
 * entry point, because it sets the jobId that the stream-reading helpers comment on.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class VerifyRomStage extends BaseStage
{
    private static final String TEMP_ROOTFS = "/tmp_rootfs";
    private static final String RUNNER_NAME = "ROM Verifyer";
    private static final String INTEGCHECK = "/usr/sbin/integcheck";
    private final INovacomDevice device;
    /**
     * Set at the start of run and read by printStreamToProgressReporter; it is null until run has
     * started the job.
     */
    private Object jobId;

    public VerifyRomStage(INovacomDevice device)
    {
        this.device = device;
    }

    @Override
    public void run() throws IOException, NovacomException
    {
        jobId = progress.startJob(RUNNER_NAME, 100);

        MountUtils mountUtils = new MountUtils(device);
        mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS, true);
        // The boot partition is mounted inside the root mount, so root has to be mounted first;
        // the finally block unmounts in the reverse order.
        mountUtils.mount(MountUtils.MountParts.BOOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS + "/boot", true);

        progress.commentOnJob(jobId, "Starting Check of ROM");
        
        // Run integcheck against the mounted root filesystem; both are unmounted whether it passes
        // or not
        try
        {
            runCommand(INTEGCHECK, new String[] { "-r", TEMP_ROOTFS, "ipkg" } );
        }
        finally
        {
            mountUtils.umount(MountUtils.MountParts.BOOTFS);
            mountUtils.umount(MountUtils.MountParts.ROOTFS);
        }

        // Reached only when no output line carried the failure marker and both unmounts succeeded.
        progress.endJob(jobId);

    }

    @Override
    public String toString()
    {
        return RUNNER_NAME;
    }

    private void runCommand(String command, String[] args) throws IOException, NovacomException
    {
        if (args == null)
        {
            // runProgram is given an empty array rather than null when the caller passes no
            // arguments.
            args = new String[0];
        }
        INovacomStream stream = device.runProgram(command, args);
        stream.flush();
        printStreamToProgressReporter(stream);

    }

    private void printStreamToProgressReporter(INovacomStream stream) throws IOException, NovacomException
    {
        this.printStreamToProgressReporter(stream, true);
    }

    private void printStreamToProgressReporter(INovacomStream stream, Boolean closeStream) throws IOException,
            NovacomException
    {
        String line = stream.readLine();
        // Output is taken to be finished at the first empty string readLine returns; every line
        // before it becomes a job comment.
        while (line.compareTo("") != 0)
        {
            getProgressHandler().commentOnJob(jobId, line);
            if(line.contains("VERIFICATION FAILED"))
            {
                // The stream is closed before throwing even when closeStream is false, so a failed
                // check never leaves the program's stream open.
                stream.close();
                throw new NovacomException(-1, "Base ROM Failed Verification");
            }
            
            line = stream.readLine();
        }
        if (closeStream)
        {
            stream.flush();
            stream.close();
        }
    }
}
