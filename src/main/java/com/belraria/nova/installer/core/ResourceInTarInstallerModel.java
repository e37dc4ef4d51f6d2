package com.belraria.nova.installer.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file (a resource) of a build in a tar file on this machine, e.g. the gzipped tar a sideload
 * unpacks onto the device.
 */
public class ResourceInTarInstallerModel extends TarfileInstallerModel {
    private final String resourceEntry;

    public ResourceInTarInstallerModel(File tarFile, String resourceEntry) {
        super(tarFile);
        this.resourceEntry = resourceEntry;
    }

    public InputStream getResourceInputStream() throws IOException {
        return getInputStream(resourceEntry);
    }

    /**
     * @return the name of the resource's entry in the tar
     */
    public String getResourceTarEntry() {
        return resourceEntry;
    }
}
