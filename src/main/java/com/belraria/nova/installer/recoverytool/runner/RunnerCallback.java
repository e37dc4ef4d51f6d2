package com.belraria.nova.installer.recoverytool.runner;

/**
 * Implemented by whoever starts a runner; a runner tells it by its id when it has finished.
 */
public interface RunnerCallback {

  void runnerFinished(int runnerId);

  void runnerHasUpdate(int runnerId, Object update);
}
