/*
 * Looks in the JVM temp directory for files whose names start with palminstallererror, in any
 * letter case. When any are found, it hands them all to RdxUtils to place in the device's RDX
 * folder; otherwise it only logs that none were found. The progress job is started before the
 * search and ended after either branch.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.RdxUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
*
* Uploads installer error logs from the temp directory to the device's RDX folder
*
*/
public class RdxUploadStage extends BaseStage implements IInstallerStage {
 
    private final INovacomDevice device;
    private RdxUtils rdxUtils;
    
    public RdxUploadStage(INovacomDevice device) throws IOException, NovacomException{
        this.device = device; 
    }
    
    public String toString() {
        return "Rdx upload stage";
    }
    
    public void run() throws IOException, NovacomException {
        
        IStageProgressReporter progress = this.getProgressHandler();       
        Object jobId = progress.startJob("rdx upload stage", 100);
        progress.commentOnJob(jobId, "rdx upload started");
        
        String tempDir = System.getProperty("java.io.tmpdir");
    
        // Appends the platform separator unless the path already ends in either kind of slash, so
        // the logged path always ends with a separator.
        if (!tempDir.endsWith("/") && ! tempDir.endsWith("\\") ){
            tempDir = tempDir+System.getProperty("file.separator");
        }
        
        progress.commentOnJob(jobId, "Check for error logs " + tempDir);
        
        // see if we have a log file
        File fileDir = new File(tempDir);
        // Lower-casing the name makes the prefix match case-insensitive, so PalmInstallerError.log
        // and palminstallererror.txt both pass.
        File[] files = fileDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith("palminstallererror");
            }
        });
        
        if (files.length > 0) {
            
            // RdxUtils is created only on this branch, so none is made when there are no logs.
            rdxUtils = new RdxUtils(device);
            
            progress.commentOnJob(jobId, "copying error logs to rdx"  );
            
            rdxUtils.putFilesInRdxFolder(files);
            
        } else {
            progress.commentOnJob(jobId, "no error logs found"  );
        }
        
        progress.endJob(jobId);
 
    } 

}
