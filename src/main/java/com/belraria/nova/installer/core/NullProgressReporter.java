/*
 * Progress reporter that only prints to standard error. startJob records a JobState under the job
 * name and returns that name as the id, and updateJob adds each increment to that job's count and
 * prints count over total.
 */
package com.belraria.nova.installer.core;

import java.util.HashMap;

public class NullProgressReporter implements IStageProgressReporter {
	HashMap<String,JobState> jobs = new HashMap<String, JobState>();
	
	@Override
	public void commentOnJob(Object jobId, String text) {
		System.err.println(jobId.toString() + ": " + text );
	}

	@Override
	public void endJob(Object aJobId) {
	}

	@Override
	public Object startJob(String jobName, int capacity) {
		jobs.put(jobName, new JobState(capacity));
		return jobName;
	}

	@Override
	public void updateJob(Object jobId, int updatedProgress) {
		JobState state = jobs.get(jobId);
		state.count += updatedProgress;
		System.err.println( jobId.toString() + ": " + state.count + " / " + state.total );
	}

}
