/*
 * Checks whether the host's device drivers are installed and current, and installs them from
 * installers bundled as classpath resources when needed. checkAndInstallDrivers picks a path from
 * the os.name property. On Windows it queries systeminfo.exe and the registry through reg.exe,
 * copies the 32- or 64-bit MSI to the temp directory and runs msiexec. On Mac OS X it compares the
 * installed package version with the bundled one, unpacks a gzipped tar into the temp directory
 * and opens the package, and Linux needs nothing. Every external command has its stdout and stderr
 * drained by OffloadedStreamReader threads, which log each line and can remember a line containing
 * a search string, and the bundled build number from the config resource is the bar installed
 * versions are measured against.
 */
package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class DesktopDriversMgr {

    static final String NOVACOM_DRIVERS_INSTALLER_WINDOWS_32BIT = "NovacomInstaller_x86.msi";
    static final String NOVACOM_DRIVERS_INSTALLER_WINDOWS_64BIT = "NovacomInstaller_x64.msi";
    static final String NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_32BIT = "/resources/" +
        NOVACOM_DRIVERS_INSTALLER_WINDOWS_32BIT;
    static final String NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_64BIT = "/resources/" +
        NOVACOM_DRIVERS_INSTALLER_WINDOWS_64BIT;
    static final String NOVACOM_DRIVERS_INSTALLER_MACOSX  = "/resources/NovacomInstaller.pkg.tar.gz";
    /**
     * Properties resource whose InstallerVersion key holds the bundled build number as an integer.
     */
    static final String NOVACOM_DRIVERS_CONFIG_FILE = "/resources/desktopinstallers.config";
    /**
     * Uninstall registry key queried through reg.exe; its DisplayVersion value holds the installed
     * Windows driver version.
     */
    static final String NOVACOM_DRIVERS_WINDOWS_REG = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{BA9A297F-0198-4EE8-90CB-F5036C180E1D}";
    /**
     * Receipt file read on Mac OS X releases other than 10.6; its first line must hold a label, a
     * colon and the build number.
     */
    static final String NOVACOM_DRIVERS_MAC_PKGVERFILE = "/Library/Receipts/NovacomInstaller.pkg/Contents/Resources/package_version";
    
    /**
     * Thread that reads one process stream to its end and logs each line, so the child process
     * never blocks on a full pipe while the caller waits for it to exit. When searchForLine is
     * set, foundLine keeps the last line containing it, or stays null if none did. Callers read it
     * only after join(), which makes the thread's write visible to them.
     */
    class OffloadedStreamReader extends Thread
    {
        InputStream is;
        String inputType;
        Logger offloadLogger;
        String searchForLine;
        String foundLine;
         
        OffloadedStreamReader(InputStream is, String inputType, String searchForLine)
        {
            this.is = is;
            this.inputType = inputType;
            this.foundLine = null;
            this.searchForLine = searchForLine;
            this.offloadLogger    = LoggerUtils.getInstance().getLogger(OffloadedStreamReader.class.getName());
        }
         
        OffloadedStreamReader(InputStream is, String inputType)
        {
            this(is, inputType, null);
        }
         
        public void run()        
        {       
            try
            {            
                String s;
                BufferedReader stream = new BufferedReader(
                        new InputStreamReader(this.is));

                offloadLogger.info("Here is " + inputType + " output of the command:\n");
                while ((s = stream.readLine()) != null)
                {
                    offloadLogger.info(s);
                    if( (null != searchForLine) && s.contains(searchForLine))
                    {
                        foundLine = s;
                    }
                }

                is.close();
                
            } catch (IOException ioe)
            {
                // A read failure ends the thread, and foundLine keeps whatever was matched before
                // the failure.
                ioe.printStackTrace();  
            }
        }
         
        public String getFoundLine()
        {
            return foundLine;
        }
    }    
    
    Logger logger = LoggerUtils.getInstance().getLogger(DesktopDriversMgr.class.getName());
    
    /**
     * Result of the Windows check: no driver found, an older or non-1.x driver found, or a current
     * driver found.
     */
    enum InstallTypeNeeded {
        NEW_INSTALL,  
        UPGRADE_INSTALL,
        NO_INSTALL_NEEDED
    }
    
    /**
     * Returns InstallerVersion from the bundled config, or 0 if the resource is missing or the
     * value is absent or not a number. With 0, any installed version passes the comparisons that
     * use it.
     */
    private Integer getInternalPhoenixBuildVersion()
    {
        Integer foundVersion = 0;
        Properties configFile = new Properties(); 
        try {
            InputStream is = DesktopDriversMgr.class.getResourceAsStream(NOVACOM_DRIVERS_CONFIG_FILE);
            configFile.load(is);
            foundVersion = Integer.parseInt((String)configFile.get("InstallerVersion"));
            is.close();
        } catch (Exception e) {
            logger.log(Level.WARNING,"Error Reading Internal Version",e);
        }
        
        return foundVersion;
        
    }

    /**
     * Answers true unless an installed version at least equal to the bundled build is found. Any
     * failure to run, read or parse falls back to true, so the installer runs. On 10.6 the version
     * comes from pkgutil, and on other releases it comes from the receipt file.
     */
    private boolean doesMacOsXDriverNeedUpdating()
    {
        boolean needsUpdating = true;
               
        String osversion=System.getProperty("os.version");
        logger.info("MacOS Version is "+osversion);
        
        try {
            if(osversion.startsWith("10.6")) {
                int foundVersion = getSnowLeopardNovacomInstallerPkgVersion();
                if( foundVersion >= getInternalPhoenixBuildVersion()) {
                    needsUpdating = false;
                }    
            } else {
                BufferedReader macPkgVerFile = new BufferedReader( new FileReader(NOVACOM_DRIVERS_MAC_PKGVERFILE));
                String macPkgVerInFile = macPkgVerFile.readLine();
                if( null == macPkgVerInFile) {
                    throw (new Exception("Coulnd't read mac package version"));
                }
                // Takes the text after the first colon, so a line such as "version: 57" gives 57;
                // a line with no colon throws and leads to an update.
                int foundVersion = Integer.parseInt(macPkgVerInFile.split(":")[1].trim());
                if( foundVersion >= getInternalPhoenixBuildVersion()) {
                    needsUpdating = false;
                }
                macPkgVerFile.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Couldn't find Novacom so Installing it",e);
        }
            
        return needsUpdating;
    }
  
    /**
     * Runs systeminfo.exe with CSV output and no header, and reports 64-bit when any output line
     * contains "x64-based PC". If the command cannot start or the wait is interrupted, it answers
     * false, which selects the 32-bit installer.
     */
    private boolean is64bitWindows()
    {
        logger.info( "+++++is64bitWindows");
        
        boolean is64bit = false;

        try
        {
            Process p = Runtime.getRuntime().exec(
                    "systeminfo.exe /FO CSV /NH");
            
            OffloadedStreamReader stdErrRdr = new OffloadedStreamReader(p.getErrorStream(), "Std Error Stream");
            OffloadedStreamReader stdOutRdr = new OffloadedStreamReader(p.getInputStream(), "Std Input Stream", "x64-based PC");
            
            stdErrRdr.start();    
            stdOutRdr.start();
                       
            int exitValue = p.waitFor();            
            logger.info("systeminfo.exe query exited with: "+exitValue);            

            // Joining both readers after the exit ensures the whole output was scanned before
            // getFoundLine is read.
            stdErrRdr.join();
            stdOutRdr.join();
            
            is64bit = (null != stdOutRdr.getFoundLine());
            
            logger.info("Windows 64 Bit Support Available: "+ is64bit);

        } catch (IOException e)
        {
            logger.log(Level.WARNING,"Couldn't find Novacom so Installing it",e);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING,"Couldn't find Novacom so Installing it",e);
        }

        logger.info( "-----is64bitWindows");
        return is64bit;

    }
    
    private InstallTypeNeeded doesWindowsDriverNeedUpdating()
    {
        logger.info("+++++doesWindowsDriverNeedUpdating");
        // NEW_INSTALL stands when the key or its DisplayVersion line is absent, or when the query
        // fails.
        InstallTypeNeeded installType = InstallTypeNeeded.NEW_INSTALL;

        try
        {
            Process p = Runtime.getRuntime().exec(
                    "reg.exe query " + NOVACOM_DRIVERS_WINDOWS_REG);
            
            OffloadedStreamReader stdErrRdr = new OffloadedStreamReader(p.getErrorStream(), "Std Error Stream");
            OffloadedStreamReader stdOutRdr = new OffloadedStreamReader(p.getInputStream(), "Std Input Stream", "DisplayVersion");
            
            stdErrRdr.start();    
            stdOutRdr.start();
            
            int exitValue = p.waitFor();            
            logger.info("reg.exe query exited with: "+exitValue);            
            
            stdErrRdr.join();
            stdOutRdr.join();
            
            String versionString = stdOutRdr.getFoundLine();
            if( null != versionString)
            {
                // Looking for output like: "DisplayVersion    REG_SZ    <major>.<minor>.<build>"
                versionString = versionString.trim(); 
                String[] fields = versionString.split("\\s+");
                String[] versionParts = fields[2].split("\\.");
                // Example: "DisplayVersion    REG_SZ    1.3.40" gives fields[2] "1.3.40" and parts
                // 1, 3 and 40. With a bundled build of 57, the test 57 <= 40 fails and the result
                // is UPGRADE_INSTALL, while 1.3.60 needs no install. A major part other than "1"
                // always means an upgrade.
                if( versionParts[0].equals("1") && (getInternalPhoenixBuildVersion() <= Integer.parseInt( versionParts[2]))) 
                {
                    installType = InstallTypeNeeded.NO_INSTALL_NEEDED;
                } else {
                    installType = InstallTypeNeeded.UPGRADE_INSTALL;
                }
            } 

        } catch (IOException e)
        {
            logger.log(Level.WARNING,"Couldn't find Novacom so Installing it",e);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING,"Couldn't find Novacom so Installing it",e);
        }
        logger.info("-----doesWindowsDriverNeedUpdating");
        return installType;
    }
    
    /**
     * Does nothing unless the Mac check asks for an update. Otherwise it extracts every entry of
     * the bundled archive under the temp directory, marks extracted files executable, opens
     * NovacomInstaller.pkg and then deletes it. It returns false only when an exception is caught;
     * the installer's exit code is just logged.
     */
    private boolean installMacOsXDrivers()
    { 
        logger.info("+++++installMacOsXDrivers");

        boolean returnVal =true;
        String tempDir = System.getProperty("java.io.tmpdir");

        try {    
        
            if (doesMacOsXDriverNeedUpdating()) {
                logger.info("buffering drivers");

                int BUFFER_SIZE = 2048;
                BufferedOutputStream dest = null;
                InputStream is = DesktopDriversMgr.class.getResourceAsStream(NOVACOM_DRIVERS_INSTALLER_MACOSX);
                GZIPInputStream gis = new GZIPInputStream(is);
                TarInputStream tis = new TarInputStream (gis);
                TarEntry entry = null;

                while ((entry = tis.getNextEntry()) != null) {

                    // Entry names are appended to the temp directory as given, so the archive's
                    // directory tree is recreated there.
                    String entryFn = tempDir+"/"+entry.getName();
                    logger.info("Extracting: "+entryFn);
                    int count;
                    byte data[] = new byte[BUFFER_SIZE];

                    if(entry.isDirectory()) {

                        File dirFile = new File(entryFn);
                        if(null != dirFile) {
                            // mkdirs() returns false when the directory already exists, so a
                            // leftover extracted directory is taken as it is.
                            if(!dirFile.mkdirs() && !dirFile.isDirectory())
                                throw ( new Exception("Unable to create Directory"));
                        } else {
                            throw ( new Exception("Unable to create Directory"));
                        }
                    } else {
                        File entryFile = new File(entryFn);   
                        dest = new BufferedOutputStream(new FileOutputStream(entryFile), BUFFER_SIZE);
                        // TarInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies one file.
                        while ((count = tis.read(data, 0, BUFFER_SIZE)) != -1) {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                        dest.close();

                        // Each extracted file gets execute permission for all users before the
                        // package is opened.
                        execIgnoreOutput("chmod", "ugoa+x", entryFn);

                    }
                }

                tis.close();

                logger.info("installing drivers");

                // The -W flag makes open block until the installer quits, so the removal below
                // runs only after the install has finished.
                int exitValue = execIgnoreOutput("open", "-W", tempDir+"/NovacomInstaller.pkg");
                logger.info("Pkg Installer exited with: " + exitValue);

                // Remove the (temp) installer pkg
                execIgnoreOutput("rm", "-rf", tempDir+"/NovacomInstaller.pkg");

            } else {
                logger.finer("no need to update Mac OS drivers");
            }

        } catch (IOException e) {
            logger.log(Level.WARNING,"IOException",e);
            returnVal = false;
        } catch (InterruptedException e) {
            logger.log(Level.WARNING,"InterruptedException",e);
            returnVal = false;
        } catch (Exception e)  {
            logger.log(Level.WARNING,"Exception",e);
            returnVal = false;
        }

        return returnVal;    }
    
    /**
     * Runs a command, given as the program and its arguments, drains both output streams and
     * returns its exit code. Each argument stays whole, so a path containing spaces is one argument.
     */
    private int execIgnoreOutput( String... cmd)
    throws IOException, InterruptedException
    {
        Process p = Runtime.getRuntime().exec( cmd);
        
        OffloadedStreamReader stdErrRdr = new OffloadedStreamReader(p.getErrorStream(), "Std Error Stream");
        OffloadedStreamReader stdOutRdr = new OffloadedStreamReader(p.getInputStream(), "Std Input Stream");
        
        stdErrRdr.start();    
        stdOutRdr.start();
                   
        // Readers are joined after the exit so all output has been logged before the exit code is
        // returned.
        int exitValue = p.waitFor();            
        logger.info(Arrays.asList(cmd) + " exited with: "+exitValue);            

        stdErrRdr.join();
        stdOutRdr.join();
        
        return exitValue;
    }
    
    /**
     * Picks the 64- or 32-bit MSI from the flag, copies it from the resources into the temp
     * directory and runs msiexec in passive mode. Nothing is copied or run when the registry check
     * finds a current driver. It returns false only if copying or running throws; the msiexec exit
     * code is only logged.
     */
    private boolean installWindowsDrivers(boolean is64Bit)
    {
        logger.info("+++++installWindowsDrivers");
        String novacomDriver = NOVACOM_DRIVERS_INSTALLER_WINDOWS_32BIT;
        String novacomDriverInResource = NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_32BIT;
        
        if( is64Bit) {
            novacomDriver = NOVACOM_DRIVERS_INSTALLER_WINDOWS_64BIT;
            novacomDriverInResource = NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_64BIT;
        }
         
        String tempDir = System.getProperty("java.io.tmpdir");
        File novacomInstallerFile = new File(
                tempDir + "/" + novacomDriver);
        boolean returnVal = true;
        
        try
        {
            InstallTypeNeeded installType = doesWindowsDriverNeedUpdating();
            if (InstallTypeNeeded.NO_INSTALL_NEEDED != installType)
            {
                logger.info("reading in driver to stream");

                FileOutputStream os = new FileOutputStream(novacomInstallerFile);
                InputStream is = DesktopDriversMgr.class.getResourceAsStream(novacomDriverInResource);
                byte[] buf = new byte[1024];
                int len;

                // Copies the resource in 1024-byte chunks until read reports the end of the
                // stream.
                while ((len = is.read(buf)) > 0)
                {
                    os.write(buf, 0, len);
                }
                is.close();
                os.close();
                
                int exitValue = 0;
                if( InstallTypeNeeded.NEW_INSTALL == installType) {
                    logger.info("New Windows Driver Install");
                    exitValue = execIgnoreOutput("msiexec", "/i",
                            novacomInstallerFile.getAbsolutePath(),
                            "/passive");
                } else {
                    logger.info("Upgrade Windows Driver Install");
                    // An upgrade forces a full reinstall over the existing product. REINSTALL=ALL
                    // covers every feature, REINSTALLMODE=vomus re-caches the package, replaces
                    // missing or older files and rewrites machine and user registry data and
                    // shortcuts, and /norestart suppresses a reboot.
                    exitValue = execIgnoreOutput("msiexec", "/i",
                            novacomInstallerFile.getAbsolutePath(),
                            "REINSTALL=ALL", "REINSTALLMODE=vomus", "/norestart", "/passive");
                }           
                logger.info("MSIEXED exited with: " + exitValue);

            } else {
                logger.info("Windows drivers already up to date");
            } 
        } catch (IOException e)  {
             
            logger.log(Level.WARNING,"IOException",e);
            returnVal = false;
        } catch (InterruptedException e) {
            logger.log(Level.WARNING,"InterruptedException",e);
            returnVal = false;
        }
        
        logger.info("-----installWindowsDrivers");
        return returnVal;
    }
    /**
     * No Linux driver install is performed, so this reports success.
     */
    private boolean installLinuxDrivers()
    {
        return true;
    }

    /**
     * Queries pkgutil through sh and returns the number from the last output line containing
     * "version", or 0 if the command fails or no such line appears. For example, "version: 57"
     * splits on spaces into "version:" and "57", giving 57.
     */
    private Integer getSnowLeopardNovacomInstallerPkgVersion()
    {
        Integer version = 0;
        
        try
        {
            String [] args = {"sh", "-c", "pkgutil --pkg-info palm.novaInstaller.macnovainstaller.pkg"};
            
            Process p = Runtime.getRuntime().exec(
                    args);
            
            OffloadedStreamReader stdErrRdr = new OffloadedStreamReader(p.getErrorStream(), "Std Error Stream");
            OffloadedStreamReader stdOutRdr = new OffloadedStreamReader(p.getInputStream(), "Std Input Stream", "version");
            
            stdErrRdr.start();    
            stdOutRdr.start();
                       
            int exitValue = p.waitFor();            
            logger.info("pkgutil query exited with: "+exitValue);            

            stdOutRdr.join();
            
            String versionString = stdOutRdr.getFoundLine();

            logger.info("pkgutil query returned "+versionString);            

            if( null != versionString)
            {
                // Expects the second space-separated token to be the version number
                versionString = versionString.trim(); 
                String[] fields = versionString.split(" ");
                version = Integer.parseInt(fields[1]);
                logger.info("pkgutil version is "+version);
            }

        } catch (IOException e) {
            logger.log(Level.WARNING,"couldn't get package info so returning 0 ", e);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING,"couldn't get package info so returning 0", e);
        }
        
        return( version);
    }
    
    /**
     * Logs platform and JVM properties, then dispatches on the upper-cased os.name: any name
     * containing WINDOWS, exactly MAC OS X, or exactly LINUX. Any other system returns false
     * without installing. For a supported system, the result is true when the chosen path caught
     * no exception.
     */
    public boolean checkAndInstallDrivers()
    {
        logger.info("+++++checkAndInstallDrivers");
        
        String osName = System.getProperty("os.name").toUpperCase();
        
        logger.info("Java Os Name: "+osName);
        logger.info("Java Os Arch: "+System.getProperty("os.arch").toUpperCase());
        logger.info("Java Os version: "+System.getProperty("os.version"));
        logger.info("java version: "+System.getProperty("java.version"));
        logger.info("java home: "+System.getProperty("java.home"));
        logger.info("java tmp dir: "+System.getProperty("java.io.tmpdir"));
        logger.info("java vendor: "+System.getProperty("java.vendor"));
        logger.info("java vm version: "+System.getProperty("java.vm.version"));
        logger.info("java vm vendor: "+System.getProperty("java.vm.vendor"));
        logger.info("user lang: "+System.getProperty("user.lang"));
        
        boolean returnVal;
        
        if (osName.contains("WINDOWS"))
        {
            // The 64-bit check runs first so that the matching MSI is copied and installed.
            returnVal = installWindowsDrivers(is64bitWindows());
        } else if (osName.equals("MAC OS X"))
        {
            returnVal = installMacOsXDrivers();
        } else if (osName.equals("LINUX"))
        {
            returnVal = installLinuxDrivers();
        } else {

            logger.warning("Unsupported System");
            returnVal = false;
        }
        logger.info("-----checkAndInstallDrivers");
        return returnVal;
    }
}
