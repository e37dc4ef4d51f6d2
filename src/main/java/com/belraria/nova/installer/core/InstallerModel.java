package com.belraria.nova.installer.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A build the installer flashes: the files it holds, by name. The README (section "The builds")
 * describes the names.
 */
public interface InstallerModel {

    /**
     * @return the name of the ramdisk the device boots into for the flash
     */
    public String getRamDiskFilename() throws IOException;

    public InputStream getRamDiskFileStream() throws IOException;

    /**
     * @return the length in bytes of the named file
     * @throws FileNotFoundException when the build does not hold it
     */
    public long getFileSize(String filename) throws IOException;

    /**
     * @return the content of the named file
     * @throws FileNotFoundException when the build does not hold it
     */
    public InputStream getInputStream(String filename) throws IOException;

    /**
     * @return the modem firmware for this modem type, or null when the build has modem firmware
     *         but none for this type
     * @throws FileNotFoundException when the build has no modem firmware at all
     */
    public InputStream getModemUpdaterFileStream(String modemType) throws IOException;

    /**
     * @return the build's DMSet token
     */
    public String getDMSetToken() throws IOException;
}
