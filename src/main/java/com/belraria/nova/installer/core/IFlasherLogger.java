package com.belraria.nova.installer.core;

/**
 * The window (or tool) that follows a flash: it gets the flasher's log lines and its events.
 */
public interface IFlasherLogger {

    /**
     * PERCENT_UPDATE carries an Integer, the percent of the flash done; COMPLETED carries null;
     * FAILED carries the Exception that stopped the flash.
     */
    public enum FlashEvents {
        PERCENT_UPDATE,
        COMPLETED,
        FAILED
    }

    public void logPrint(String data);

    public void logPrintln(String data);

    public void postFlashEvent(FlashEvents event, Object data);
}
