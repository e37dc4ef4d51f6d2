package com.belraria.nova.installer.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A build that is itself an entry of a tar file on this machine, e.g. the entry "cust-castle" of a
 * build file that holds several builds.
 */
public class TarInTarInstallerModel extends TarredInstallerModel {
    private final TarfileInstallerModel outerTar;
    private final String innerName;

    public TarInTarInstallerModel(File tarFile, String innerName) {
        this.outerTar = new TarfileInstallerModel(tarFile);
        this.innerName = innerName;
    }

    public InputStream getInputStreamForTar() throws IOException {
        InputStream stream = outerTar.findEntry(innerName);
        if (null == stream) {
            throw new FileNotFoundException(innerName + " not in build file");
        }
        return stream;
    }
}
