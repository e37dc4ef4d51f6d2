package com.belraria.nova.installer.core;

import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * A single install step. Failures thrown from run abort the whole flash.
 */
public interface IInstallerStage
{
    /**
     * @return  A string description of the installer stage for e.g. logging.
     */
    public String toString();
    
    /**
     * Runs the stage.
     * @throws IOException
     * @throws NovacomException
     */
    public void run() throws IOException, NovacomException;
}
