package com.belraria.nova.installer.core;

/**
 * Receives the progress of the installer stages. A stage starts a job, updates and comments on it
 * through the id startJob returned, and ends it.
 */
public interface IStageProgressReporter {

    /**
     * @param title the job's title, e.g. "Loading Ramdisk"
     * @param capacity the number of units the job counts up to
     * @return the id the stage passes to the other calls
     */
    public Object startJob(String title, int capacity);

    public void updateJob(Object jobId, int progress);

    public void commentOnJob(Object jobId, String comment);

    public void endJob(Object jobId);
}
