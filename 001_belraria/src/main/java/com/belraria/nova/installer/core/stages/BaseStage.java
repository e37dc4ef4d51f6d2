/*
 * Base for installer stages. It holds an optional progress reporter that subclasses reach through
 * getProgressHandler. It also offers StreamReaderThread, which drains a novacom stream on its own
 * thread: it reads lines until an empty one, passes each to the stage's reporter and to standard
 * output, and records whether a given substring appeared. Subclasses supply run and toString.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.NullProgressReporter;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseStage implements IInstallerStage {
	private IStageProgressReporter progress;

	/**
	 * Inner, non-static class, so each reader reports through the enclosing stage's current
	 * progress handler.
	 */
	protected class StreamReaderThread extends Thread {
		INovacomStream stream;
		Object jobId;
		boolean stringFoundInJobOutput;
		String checkForThisStringInOutput;

		public StreamReaderThread(INovacomStream stream, Object jobId) {
			this(stream, jobId, null);
		}
		
		public StreamReaderThread(INovacomStream stream, Object jobId, String checkForThisStringInOutput) {
			this.stream = stream;
			this.jobId = jobId;
			this.stringFoundInJobOutput = false;
			this.checkForThisStringInOutput = checkForThisStringInOutput;
		}

		public void run() {
			Logger logger = LoggerUtils.getInstance().getLogger("StreamReaderThread");
			try {
				while (true) {
					String line = stream.readLine();
					// With NovacomBaseStream.readLine, an empty line means end of stream, since
					// every other line keeps at least its newline.
					if (line.compareTo("") == 0) {
						break;
					}
					
					// look for string if caller has provided it
					if (null != checkForThisStringInOutput) {
						int indexOfString = line.indexOf(checkForThisStringInOutput);
						if (-1 != indexOfString) {
							// The flag is set but never cleared, so one match anywhere in the
							// output is enough.
							stringFoundInJobOutput = true;
						}
					}
					
					// Use progress handler, AND send data to stdout
					BaseStage.this.getProgressHandler().commentOnJob(jobId, line);
					System.out.print(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.WARNING, "", e);
			}
		}
		
		boolean didWeFindTheStringWeWereLookingFor() {
			return stringFoundInJobOutput;
		}
		
	}

	public BaseStage() {
		super();
	}

	public void setProgressHandler(IStageProgressReporter progress) {
		this.progress = progress;

	}

	/**
	 * When no reporter was set, each call returns a new no-op NullProgressReporter, so stages can
	 * report without null checks.
	 */
	public IStageProgressReporter getProgressHandler() {
		if (progress != null) {
			return progress;
		}

		return new NullProgressReporter();
	}

	// Force toString to be overridden
	public abstract String toString();

	public abstract void run() throws IOException, NovacomException;

}
