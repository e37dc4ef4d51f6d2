package com.belraria.nova.installer.core.stages;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.nova.installer.core.TarredInstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * Installs every ipk entry in the installer tarball into the device root file system mounted at
 * TEMP_ROOTFS. Afterwards it runs the modem pri/prl script when the image contains one.
 */
public class CustomizationStage extends BaseStage {

    private static final boolean DEBUG = true;

    // commands that are run on the palm
    private static final String IPKG = "/usr/bin/ipkg";

    private static final String MKDIR = "/bin/mkdir";

    private static final String RM = "/bin/rm";

    private static final String TEMP_ROOTFS = "/tmp_rootfs";

    private static final String TEMP_DIR = "/tmp/customization_ipkgs";

    private static final String RUNNER_NAME = "Customization";

    public static final String MODEM_UPDATER = "/usr/bin/PmModemUpdater";
    
    private final TarredInstallerModel installerModel;

    private final INovacomDevice device;

    private Object jobId;
    
    private boolean skipPriPrlSet;
    
    public CustomizationStage(INovacomDevice device, TarredInstallerModel installerModel) {
        this.installerModel = installerModel;
        this.device = device;
        this.skipPriPrlSet = false;
    }

    public void setSkipPriPrlSet(boolean skipPriPrlSet) {
        this.skipPriPrlSet = skipPriPrlSet;
    }

    public void run() throws IOException, NovacomException {

        // This uses the progress field directly, so setProgressHandler must be called before run.
        jobId = progress.startJob(RUNNER_NAME, 100);

        // create the temporary place where the updaters will sit
        progress.commentOnJob(jobId, "Creating temp directory for updater files: " + TEMP_DIR);
        // Removing the directory first makes the following mkdir -p start from an empty directory.
        runCommand(RM, new String[] { "-rf", TEMP_DIR }); // just to be sure it's clean
        runCommand(MKDIR, new String[] { "-p", TEMP_DIR });
        MountUtils mountUtils = new MountUtils(device);
        // The root file system must be mounted before any install command is sent, because ipkg's
        // -o option points at this mount.
        mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS);
        
        // IPKGs are installed through a terminal session on the device
        progress.commentOnJob(jobId, "Opening terminal to install IPKGs (see bug NOV-28632)");
        // A single terminal session receives every install command. Commands are written without
        // waiting, and their output is read only after "exit".
        INovacomStream terminal = device.openTerminal(0);
        
        // open the tarball - read each tar entry as a input stream then upload files
        TarInputStream tis = new TarInputStream(installerModel.getInputStreamForTar());
        TarEntry entry = null;
        while ((entry = tis.getNextEntry()) != null) {
            progress.commentOnJob(jobId, entry.getName());
            if (entry.getName().endsWith("ipk")) {
                // Entry names are appended to TEMP_DIR, so absolute names and names with a ".."
                // segment are skipped, e.g. "../etc/x.ipk".
                if (!staysInsideTempDir(entry.getName())) {
                    progress.commentOnJob(jobId, "Skipping " + entry.getName() + ": path leaves " + TEMP_DIR);
                    continue;
                }
                progress.commentOnJob(jobId, "Installing " + entry.getName());
                String fileOnDevice = TEMP_DIR + "/" + entry.getName();
                // putFile reads the current entry's bytes from tis, so it has to run before
                // getNextEntry moves to the next entry.
                putFile(tis, fileOnDevice);
                // The path is single-quoted for the device shell, and "\r" ends the typed command
                // line.
                terminal.write((IPKG + " -force-overwrite -o " + TEMP_ROOTFS + " install " + shellQuote(fileOnDevice)
                        + "\r").getBytes());
                terminal.flush();
            }            
        }
        
        progress.commentOnJob(jobId, "Closing terminal");
        terminal.write("exit\r".getBytes());
        terminal.flush();
        // The terminal's output ends once the shell runs exit, which comes after every queued
        // install command.
        printStreamToProgressReporter(terminal);
        tis.close();

        // getFile serves only as an existence check. Any NovacomException is treated as the script
        // being absent.
        boolean runPriPrlSetScript = true;
        try {
            // probe for the script by fetching it
            device.getFile(TEMP_ROOTFS + "/usr/lib/modem/priprlset.sh");
        } catch (NovacomException e1) {
            runPriPrlSetScript = false;
        }
        if (skipPriPrlSet) { 
            progress.commentOnJob(jobId, "skipping update pri/prl script");
        }
        if (runPriPrlSetScript && (skipPriPrlSet == false)) {
            progress.commentOnJob(jobId, "running update pri/prl script");
            boolean successStringFound = false;
            INovacomStream stream = device.runProgram(TEMP_ROOTFS + "/usr/lib/modem/priprlset.sh", new String[] {TEMP_ROOTFS});
            // print the output and look for the success message
            while (true) {
                String line = stream.readLine();
                progress.commentOnJob(jobId, line);
                // Success is judged only at the empty end-of-output line, so the marker may appear
                // on any earlier line. Without it the root file system is unmounted and the job is
                // ended before the throw.
                if (0 == line.compareTo("")) {
                    stream.close();
                    if (successStringFound) {
                        progress.commentOnJob(jobId, "successfully updated pri/prl");
                    } else {
                        progress.commentOnJob(jobId, "failed to update pri/prl");
                        mountUtils.umount(MountUtils.MountParts.ROOTFS);
                        progress.endJob(jobId);
                        throw new NovacomException(-1, "Error Updating Modem PRI/PRL!!!");
                    }
                    break;
                }
                if (-1 != line.indexOf("$ Your device is ready for use")) {
                    successStringFound = true;
                }
            }
        }
        // The unmount is reached only on the normal path through run.
        mountUtils.umount(MountUtils.MountParts.ROOTFS);

        progress.endJob(jobId);

    }

    public String toString() {
        return RUNNER_NAME;
    }

    /**
     * Accepts only relative names with no ".." segment. For example, "a/b.ipk" passes, while
     * "/a.ipk" and "a/../../b.ipk" do not. An empty segment, as in "a//b.ipk", is allowed.
     */
    private static boolean staysInsideTempDir(String name) {
        if (name.startsWith("/")) {
            return false;
        }
        for (String segment : name.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''. For example, it's
     * becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void runCommand(String command, String[] args) throws IOException, NovacomException {
        // A null args array is replaced with an empty array before it reaches runProgram.
        if (args == null) {
            args = new String[0];
        }
        INovacomStream stream = device.runProgram(command, args);
        stream.flush();
        printStreamToProgressReporter(stream);
    }

    /**
     * This method reads all the output from the novacom stream and post them to the progress reporter.
     * 
     * For convenience, it also closes the stream at the end.
     * 
     * @param stream
     * @throws IOException
     * @throws NovacomException
     */
    private void printStreamToProgressReporter(INovacomStream stream) throws IOException, NovacomException {
        printStreamToProgressReporter(stream, true);
    }

    /**
     * closeStream is a boxed Boolean, so passing null throws when it is unboxed.
     */
    private void printStreamToProgressReporter(INovacomStream stream, Boolean closeStream) throws IOException, NovacomException {
        String line = stream.readLine();
        while (line.compareTo("") != 0) {
            progress.commentOnJob(jobId, line);
            line = stream.readLine();
        }
        if (closeStream) {
            stream.flush();
            stream.close();
        }
    }

    /**
     * Runs putfile on the given stream and uploads the binary data in the stream to the device.
     * A failed upload is reported and thrown.
     * 
     * @param fileStream
     * @param filePathOnDevice
     */
    private void putFile(InputStream fileStream, String filePathOnDevice) throws IOException, NovacomException {
        if (fileStream == null) {
            throw new IllegalArgumentException("fileStream is null!");
        }
        try {
            INovacomStream s = device.putFile(filePathOnDevice);
            long total = s.write(fileStream);
            progress.commentOnJob(jobId, "written " + total);
            // closeOutput marks the end of the data, and the return code is awaited before close.
            // This keeps the upload finished before the install command refers to the file.
            s.closeOutput();
            s.waitForReturnCode();
            s.close();

        } catch (Exception e) {
            e.printStackTrace();
            progress.commentOnJob(jobId, e.getMessage());
            LoggerUtils.getInstance().getLogger("CustomizationStage").log(Level.WARNING, "", e);
            throw e;
        }
    }
}
