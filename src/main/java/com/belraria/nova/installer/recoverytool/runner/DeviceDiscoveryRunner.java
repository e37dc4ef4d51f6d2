package com.belraria.nova.installer.recoverytool.runner;

import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Looks for a device through the novacom daemon on its own thread, asking again every second until
 * one is attached or the timeout has passed, and reports the end on the event dispatch thread.
 */
public class DeviceDiscoveryRunner {
  static final long POLL_INTERVAL = 1000L;

  private final Logger logger = LoggerUtils.getInstance().getLogger(DeviceDiscoveryRunner.class.getName());
  private final RunnerCallback callback;
  private final int runnerId;
  private Long timeout = 0L;
  private INovacomDevice result = null;

  public DeviceDiscoveryRunner(RunnerCallback callback, int runnerId) {
    this.callback = callback;
    this.runnerId = runnerId;
  }

  public void setTimeout(Long timeout) {
    this.timeout = timeout;
  }

  public void start() {
    final long endTime = System.currentTimeMillis() + timeout;
    new Thread(new Runnable() {
      public void run() {
        result = null;
        while (result == null && System.currentTimeMillis() < endTime) {
          try {
            result = Novacom.getController().connectDefaultDevice();
          } catch (NovacomException e) {
            // no device attached yet
            logger.fine(e.getMessage());
          } catch (IOException e) {
            // the daemon isn't answering yet
            logger.fine(e.getMessage());
          }
          if (result == null) {
            try {
              Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
          }
        }
        logger.info("device discovery done, found " + result);
        // Handed to the event dispatch thread: the window's changes in runnerFinished then come
        // after those the card queued when it started the search.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            callback.runnerFinished(runnerId);
          }
        });
      }
    }, "DeviceDiscoveryRunner").start();
  }

  /**
   * @return the device found, or null when none was found before the timeout.
   */
  public INovacomDevice getResult() {
    return result;
  }
}
