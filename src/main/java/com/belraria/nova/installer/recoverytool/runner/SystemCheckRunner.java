package com.belraria.nova.installer.recoverytool.runner;

import com.belraria.nova.installer.core.DesktopDriversMgr;

/**
 * Checks this computer on its own thread: the novacom drivers are installed or updated when needed.
 */
public class SystemCheckRunner {
  private final RunnerCallback callback;
  private final int runnerId;
  private boolean result = false;

  public SystemCheckRunner(RunnerCallback callback, int runnerId) {
    this.callback = callback;
    this.runnerId = runnerId;
  }

  public void start() {
    new Thread(new Runnable() {
      public void run() {
        result = new DesktopDriversMgr().checkAndInstallDrivers();
        callback.runnerFinished(runnerId);
      }
    }, "SystemCheckRunner").start();
  }

  /**
   * @return true when the drivers are in place; read after runnerFinished.
   */
  public boolean getResult() {
    return result;
  }
}
