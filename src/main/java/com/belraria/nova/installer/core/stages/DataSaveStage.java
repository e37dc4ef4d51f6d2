/*
 * Runs the data-save script on the device, relaying its output as job comments and stopping if the
 * script goes silent. run launches the script and starts a daemon Consumer that reads the stream
 * and passes lines one at a time through a SynchronousQueue. run polls that queue for up to 30
 * seconds per line and keeps any process id the script reports. A timeout sets stageFail,
 * interrupts the reader and runs the cleanup script with that id. Otherwise the return code
 * decides the outcome, and because a zero code is reported to the flasher, setFlasher must come
 * before run.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.FlasherThread;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class DataSaveStage extends BaseStage {

	    private static final String RUNNER_NAME = "DataSaveStage";

	    private static final String DATA_SAVE = "/usr/local/sbin/recovery/data_save.sh";

	    private static final String CLEANUP_SCRIPT = "/usr/local/sbin/recovery/cleanup_script.sh";


	    private final INovacomDevice device;

	    private Object jobId;
	    /**
	     * Per-line wait in milliseconds for the poll in run; 30000 ms gives the 30-second window
	     * the comments refer to.
	     */
	    private static final int timeOut = 30000;
	    private volatile boolean stageFail = false;
	    private String pid = null;

	    /**
	     * Identity-compared end marker: a new String instance, so no line content can equal it by
	     * reference.
	     */
	    private static final String EOF = new String();
	    /**
	     * Zero-capacity hand-off: the Consumer blocks on each put until run takes the line.
	     */
	    private final SynchronousQueue<String> pipe = new SynchronousQueue<String>();
	    INovacomStream stream;

	    // Notified when the data save succeeds
	    private FlasherThread flasher;

	    public DataSaveStage(INovacomDevice device) {
	        this.device = device;
	    }

	    @Override
	    public void run() throws IOException, NovacomException {

	        IStageProgressReporter progress = getProgressHandler();
	        jobId = progress.startJob(RUNNER_NAME, 100);

	        progress.commentOnJob(jobId, "save data stage");
	        stream = device.runProgram(DATA_SAVE, new String[] { });
	        stream.flush();

	        try {
	            Thread t = new Consumer();
	            t.start();
	            String line;
	            // The loop ends on the EOF object; a null from poll means 30 seconds passed with
	            // no line.
	            while ((line = pipe.poll(timeOut, TimeUnit.MILLISECONDS)) != EOF) {
	                  if (line == null) {
	                    // no status updates within the 30sec window, closing stream and exiting stage.
	                    progress.commentOnJob(jobId, "no status updates within the 30sec window, closing stream and exiting stage!!");
	                    t.interrupt();
	                    stageFail = true;
	                    break; // get out of this while loop as we have failed due to a timeout
	                  }
	                  // For "pid is 1234", splitting on spaces gives pid, is and 1234, and the
	                  // third token is kept; pid stays null when no such line arrives before a
	                  // timeout.
	                  if (line.contains("pid is")) {
	                        String[] vars = line.split(" ");
	                        pid  = vars[2];
	                  }
	                  progress.commentOnJob(jobId, line);
	            }
	          } catch (InterruptedException ie) {
	                throw new IOException(ie.getMessage());
	          }

	        stream.flush();

	        if (stageFail == true) {
	            killProcessAndCleanup(pid);
	            progress.commentOnJob(jobId, "stageFail true");
	        }
	        else {
	            // Waits for the script to exit; only code 0 notifies the flasher, code 1 ends the
	            // job normally with a warning, and codes 2 and 3 throw.
	            int retCode = stream.waitForReturnCode();
	            if(retCode == 0) {
	                // let flasher know that retCode is per expectation.
	                flasher.retCodeFromDataSaveStage(true);
	                progress.commentOnJob(jobId, "DataSaveStage stage completed sucessfully!");
	            } else if (retCode == 1) {
	                String msg = "WARNING:: Issue with DataSaveStage stage. ReturnCode is: " + retCode;
	                progress.commentOnJob(jobId, msg);
	            } else if (retCode == 2) {
	                String msg = "WARNING:: Issue with DataSaveStage stage. ReturnCode is: " + retCode;
	                progress.commentOnJob(jobId, msg);
	                // The close at the end of run is skipped by the throw, so the stream is closed
	                // here first.
	                stream.close();
	                throw new NovacomException(-1,  "MIGRATION ERROR: device cannot be recovered by DataSaveStage");
	            } else if (retCode == 3){
	                String msg = "WARNING:: Issue with DataSaveStage stage. ReturnCode is: " + retCode;
	                progress.commentOnJob(jobId, msg);
	                stream.close();
	                throw new NovacomException(-1, "MIGRATION ERROR: device cannot be recovered by DataSaveStage");
	           }
	        }

	        stream.close();
	        progress.commentOnJob(jobId, "Done with DataSaveStage stage");
	        progress.endJob(jobId);
	    }

	    public void setFlasher(FlasherThread ft) {
	        flasher = ft;
	    }

	    @Override
	    public String toString() {
	        return RUNNER_NAME;
	    }



	    /**
	     * Each read result is handed to run; a null or empty line becomes EOF and ends the thread,
	     * as does an interrupt while put is waiting.
	     */
	    private class Consumer extends Thread {
	          Consumer() {
	                setDaemon(true);
	          }

	          @Override
	        public void run() {
	                IStageProgressReporter progress = getProgressHandler();
	                while (!Thread.interrupted()) {
	                      String line = null;
	                      try {
	                            line = stream.readLine();
	                      } catch (IOException ex) {
	                            // after a timeout the stream gets closed, so the pending read fails;
	                            // swallow this exception since it is expected
	                            // when we got no status updates inside our timeout window.
	                            if (stageFail == true) {
	                                // Only when stageFail is already set is the failed read
	                                // treated as expected; otherwise it leaves this thread as a
	                                // RuntimeException.
	                                progress.commentOnJob(jobId, "Swallowing the readline IOexception when time has expired!!");
	                            } else {
	                                // not dealing with this scenario here
	                                throw new RuntimeException(ex);
	                            }
	                      }
	                      try {
	                            if (line == null || line.length() == 0) {
	                                  pipe.put(EOF);
	                                  break;
	                            }
	                            pipe.put(line);
	                      } catch (InterruptedException ex) {
	                            break;
	                      }
	                }
	          }
	    }


	    /**
	     * Relays the cleanup script's output until an empty line and ignores both exception types,
	     * so a failed cleanup never stops run from ending the job.
	     */
	    private void killProcessAndCleanup(String pid) {
	    	IStageProgressReporter progress = getProgressHandler();
	    	try {
	    		INovacomStream stream = device.runProgram(CLEANUP_SCRIPT, new String[] {pid});
	            stream.flush();
	            String result = stream.readLine();
	              while (result.compareTo("") != 0) {
	            	progress.commentOnJob(jobId, result);
	                result = stream.readLine();
	            }
	            stream.flush();
	            stream.close();
			} catch (IOException e) {
			} catch (NovacomException e) {
			}
	    }
}
