package com.belraria.nova.installer.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * DesktopDriversMgr on this machine's system; the Windows and Mac paths can't run here.
 */
public class DesktopDriversMgrTest {

    @Test
    public void linuxNeedsNoDriversAndAnUnknownSystemIsRefused() {
        assertTrue(new DesktopDriversMgr().checkAndInstallDrivers());

        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "SunOS");
        try {
            assertFalse(new DesktopDriversMgr().checkAndInstallDrivers());
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
