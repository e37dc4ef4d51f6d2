/*
 * Supplies a build's tar from a resource bundled with the program; each lookup in
 * TarredInstallerModel opens it anew through getInputStreamForTar.
 */
package com.belraria.nova.installer.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A build in a tar that ships inside the program's jar, e.g. "/resources/base.tar".
 */
public class TarInJarInstallerModel extends TarredInstallerModel {
    private final String resourcePath;

    public TarInJarInstallerModel(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public InputStream getInputStreamForTar() throws IOException {
        InputStream stream = getClass().getResourceAsStream(resourcePath);
        // getResourceAsStream gives null for a missing resource; the exception makes lookups fail
        // with FileNotFoundException, as the build does for absent files.
        if (null == stream) {
            throw new FileNotFoundException(resourcePath + " not in jar");
        }
        return stream;
    }
}
