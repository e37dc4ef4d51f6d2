package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An InstallerModel held in a tar: each file of the build is an entry of the tar, found by its name.
 * Subclasses say where the tar is read from.
 */
public abstract class TarredInstallerModel implements InstallerModel {

    public static final String RAMDISK = "ramdisk.img";
    public static final String MODEM_DIR = "modem/";
    public static final String MODEM_SUFFIX = ".bin";
    public static final String BUILD_INFO = "build.properties";
    public static final String DMSET = "DMSet";

    /**
     * @return a new stream over the whole tar, read from its start
     */
    public abstract InputStream getInputStreamForTar() throws IOException;

    /**
     * Reads the tar up to the named entry.
     *
     * @return the tar, positioned at the start of the entry's data, or null when there is no such
     *         entry
     */
    protected TarInputStream findEntry(String filename) throws IOException {
        TarInputStream tis = new TarInputStream(getInputStreamForTar());
        if (null != skipTo(tis, filename)) {
            return tis;
        }
        tis.close();
        return null;
    }

    /**
     * Reads the tar up to the named entry.
     *
     * @return the entry, or null when the tar ends first
     */
    private static TarEntry skipTo(TarInputStream tis, String filename) throws IOException {
        TarEntry entry;
        while ((entry = tis.getNextEntry()) != null) {
            if (entry.getName().equals(filename)) {
                return entry;
            }
        }
        return null;
    }

    public String getRamDiskFilename() {
        return RAMDISK;
    }

    public InputStream getRamDiskFileStream() throws IOException {
        return getInputStream(RAMDISK);
    }

    public long getFileSize(String filename) throws IOException {
        TarInputStream tis = new TarInputStream(getInputStreamForTar());
        try {
            TarEntry entry = skipTo(tis, filename);
            if (null != entry) {
                return entry.getSize();
            }
        } finally {
            tis.close();
        }
        throw new FileNotFoundException(filename + " not in build");
    }

    /**
     * The stream ends with the entry's data.
     */
    public InputStream getInputStream(String filename) throws IOException {
        TarInputStream tis = findEntry(filename);
        if (null == tis) {
            throw new FileNotFoundException(filename + " not in build");
        }
        return tis;
    }

    public InputStream getModemUpdaterFileStream(String modemType) throws IOException {
        boolean hasModemFirmware = false;
        TarInputStream tis = new TarInputStream(getInputStreamForTar());
        TarEntry entry;
        while ((entry = tis.getNextEntry()) != null) {
            if (entry.getName().startsWith(MODEM_DIR) && !entry.isDirectory()) {
                hasModemFirmware = true;
                if (entry.getName().equals(MODEM_DIR + modemType + MODEM_SUFFIX)) {
                    return tis;
                }
            }
        }
        tis.close();
        if (!hasModemFirmware) {
            throw new FileNotFoundException("no modem firmware in build");
        }
        return null;
    }

    /**
     * @return the DMSet value of the build's build.properties; empty when it has none
     */
    public String getDMSetToken() throws IOException {
        Properties buildInfo = new Properties();
        InputStream stream = getInputStream(BUILD_INFO);
        buildInfo.load(stream);
        stream.close();
        return buildInfo.getProperty(DMSET, "");
    }
}
