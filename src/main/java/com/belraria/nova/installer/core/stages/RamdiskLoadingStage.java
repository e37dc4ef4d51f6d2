/*
 * Streams the ramdisk image from the installer model into device memory in 64 KiB chunks, then
 * waits for the device to reappear once it has booted. run() opens the memory stream and the
 * model's input stream first. It then stores the progress handler in a field that updateProgress
 * depends on, so updateProgress must not be called before that assignment.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;

public class RamdiskLoadingStage extends BaseStage implements IInstallerStage {

    private InstallerModel model;
    private INovacomDevice device;
    private IStageProgressReporter progress;
    private Object progressId;
    /**
     * This is the running total passed to updateJob. It only grows, by GET_RAMDISK and then
     * UPLOAD_RAMDISK, ending at 50.
     */
    private int percent = 0;
    
    private static final int GET_RAMDISK = 20;
    private static final int UPLOAD_RAMDISK = 30;

    public RamdiskLoadingStage(InstallerModel model, INovacomDevice device) {
        
        this.model = model;
        this.device = device;
        
    }
    

    public String toString() {
        return "Ramdisk Loader";
    }
    
    private void updateProgress(int add){
        percent = percent + add;
        progress.updateJob(progressId, percent);
    }
    
    public void run() throws IOException, NovacomException {
        
        // Get the ramdisk file name
        String filename = model.getRamDiskFilename();
        
        // Open a stream for loading the ramdisk into the device's memory
        INovacomStream stream = device.putInMemory("",true);
        InputStream inputStream = model.getRamDiskFileStream();
        
        byte[] data = new byte[65536];
        // The size reported by the model, not the end of the stream, decides how many bytes are
        // sent. The loop runs until this value reaches zero.
        long count = model.getFileSize(filename);

        progress = this.getProgressHandler();
        
        System.out.println("fileSize "+count);
        
        // The job total is the chunk count plus one: a 200000-byte image gives 200000/65536 = 3,
        // so the total is 4.
        progressId = progress.startJob("Loading Ramdisk", ((int)(count/data.length))+1);
        
        progress.commentOnJob(progressId, "count is"+count);
        
        
        updateProgress(GET_RAMDISK);   // Update overall progress
        
        while (count > 0){
            
            // Send Stream to device
            int rc;
            rc = inputStream.read(data);
            // Only the rc bytes just read are written, so a short final read sends no leftover
            // buffer contents.
            stream.write(data, 0, rc);
            
            progress.commentOnJob(progressId,"leftToWrite "+count);
                                  
            count = count - rc;
            
            System.out.println("leftToWrite "+count);
            
        }    
        
        progress.commentOnJob(progressId, "Booting");
        inputStream.close();
        stream.closeOutput(); 
        stream.close();
        
        updateProgress(UPLOAD_RAMDISK);   // Update overall progress
        
        // Wait for ramdisk to  boot
        progress.commentOnJob(progressId, "Waiting for device to come back");
        // This blocks until the device is seen again, which is how the stage knows the ramdisk has
        // booted.
        device.waitForDeviceToAppear();
        progress.commentOnJob(progressId, "Ramdisk has booted!");
        
        progress.endJob(progressId);
        
    }

}
