/*
 * Starts the device with a profile folder copied from stubs/profile plus one test's program
 * entries, runs a FlasherThread to its end and captures what it reports in a Log. start copies the
 * profile, writes the test's entries to programs/0-case.txt and puts "--profile" before the
 * caller's options. It then starts the device and connects. run sets a Log as the flasher's main
 * window, runs it on its own thread and waits up to two minutes; failure then reads the last event
 * that was not a percent. Device files are read and written as US-ASCII through deviceFile.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import standin.StandInTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Starts the stand-in with the project's profile plus the entries of one test, which come first
 * and so win, and records what the library reports.
 */
public abstract class LibraryTestBase extends StandInTestBase {

    /** Collects the log lines, comments and events that the library reports. */
    protected static class Log implements IFlasherLogger, IStageProgressReporter {
        /**
         * StringBuffer synchronizes its appends, which come from the flasher thread; the test
         * reads it after run has joined that thread.
         */
        public final StringBuffer text = new StringBuffer();
        /**
         * Vector synchronizes each add; every PERCENT_UPDATE value is kept in arrival order.
         */
        public final List<Integer> percents = new Vector<Integer>();
        /**
         * Only the latest event other than PERCENT_UPDATE is kept, and each later one overwrites
         * it; volatile makes the flasher thread's writes visible to the test thread.
         */
        public volatile FlashEvents last;
        public volatile Object lastData;

        public void logPrint(String data) {
            text.append(data);
        }

        public void logPrintln(String data) {
            text.append(data).append('\n');
        }

        public void postFlashEvent(FlashEvents event, Object data) {
            if (event == FlashEvents.PERCENT_UPDATE) {
                // PERCENT_UPDATE data must be an Integer, or the cast throws ClassCastException on
                // the flasher thread.
                percents.add((Integer) data);
            } else {
                last = event;
                lastData = data;
            }
        }

        public Object startJob(String title, int capacity) {
            logPrintln("Starting: " + title);
            // The title is the job id, so commentOnJob and endJob print it back.
            return title;
        }

        /**
         * Job counts are ignored; only percents that arrive through postFlashEvent are recorded.
         */
        public void updateJob(Object id, int count) {
        }

        public void commentOnJob(Object id, String comment) {
            // A null comment throws NullPointerException at trim.
            logPrintln(id + ": " + comment.trim());
        }

        public void endJob(Object id) {
            logPrintln("Finished: " + id);
        }
    }

    /**
     * Starts the stand-in; entries (profile format, see stubs/profile/programs) answer first.
     */
    protected INovacomDevice start(String entries, String... options) throws Exception {
        // TemporaryFolder.newFolder throws if "profile" already exists, so start can run only once
        // per test.
        File profile = folder.newFolder("profile");
        copy(new File("stubs/profile"), profile);
        write(new File(profile, "programs/0-case.txt"), entries);
        // With options {"--battery", "10"}, all becomes {"--profile", profile path, "--battery",
        // "10"}.
        String[] all = new String[options.length + 2];
        all[0] = "--profile";
        all[1] = profile.getPath();
        System.arraycopy(options, 0, all, 2, options.length);
        startStandIn(all);
        return connect();
    }

    /** Packs the sample builds (stubs/builds) into base.tar and customization.tar of a new folder. */
    protected File packBuilds() throws Exception {
        File builds = folder.newFolder("builds");
        // The test fails unless pack.sh exits with 0.
        assertEquals(0, new ProcessBuilder("sh", "stubs/builds/pack.sh", builds.getPath()).inheritIO().start().waitFor());
        return builds;
    }

    /** Runs the flash to its end, as the program's window follows it. */
    protected Log run(FlasherThread flasher) throws Exception {
        Log log = new Log();
        flasher.setMainWindow(log);
        Thread thread = new Thread(flasher);
        thread.start();
        // join waits at most 120000 ms; the assert below turns a flash that hangs into a failure,
        // and that thread is left running.
        thread.join(120000);
        assertFalse("the flash still runs", thread.isAlive());
        return log;
    }

    /** The message the flash failed with. */
    protected static String failure(Log log) {
        // The data of a FAILED event must be an Exception, or the cast throws.
        assertEquals(IFlasherLogger.FlashEvents.FAILED, log.last);
        return ((Exception) log.lastData).getMessage();
    }

    protected void writeDevice(String path, String text) throws IOException {
        write(deviceFile(path), text);
    }

    /** The device file's text, waiting a little for a put that nobody waits for. */
    protected String readDevice(String path) throws IOException, InterruptedException {
        File file = deviceFile(path);
        // Polls up to 40 times at 50 ms, about 2 s, for the file to appear. The extra 50 ms sleep
        // after that gives the writer time, because a put creates the file when it starts.
        for (int i = 0; i < 40 && !file.isFile(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(50);
        return readFile(file);
    }

    protected static String readFile(File file) throws IOException {
        // If the file is still missing after the wait, Files.readAllBytes throws
        // NoSuchFileException.
        return new String(Files.readAllBytes(file.toPath()), "US-ASCII");
    }

    protected static void write(File file, String text) throws IOException {
        // Parent folders are created first, so nested paths such as programs/0-case.txt need no
        // setup.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] files = from.listFiles();
            // Recurses into each child; the order of listFiles does not matter for a copy.
            for (int i = 0; i < files.length; i++) {
                copy(files[i], new File(to, files[i].getName()));
            }
        } else {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        }
    }
}
