/*
 * Supplies a build's tar from a local file; each getInputStreamForTar call opens a new stream at
 * the file's start, as every entry scan needs.
 */
package com.belraria.nova.installer.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A build in a tar file on this machine.
 */
public class TarfileInstallerModel extends TarredInstallerModel {
    private final File tarFile;

    public TarfileInstallerModel(File tarFile) {
        this.tarFile = tarFile;
    }

    public InputStream getInputStreamForTar() throws IOException {
        return new FileInputStream(tarFile);
    }
}
