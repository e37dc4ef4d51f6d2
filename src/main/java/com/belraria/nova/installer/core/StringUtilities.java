package com.belraria.nova.installer.core;

/**
 * Small helpers for the text read back from the device.
 */
public class StringUtilities {

    /**
     * Trims leading and trailing white space, the line end a device line keeps included. A null
     * string stays null.
     */
    public static String trim(String str) {
        if (null == str) {
            return null;
        }
        return str.trim();
    }
}
