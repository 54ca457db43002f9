/*
 * Writes the activity's sound file through writePositionToFile at the given frame into a temp file
 * in AppConfig.appFolder, on a worker thread, and stores the write result in the activity's
 * pendingAction. The temp file name takes the extension of the activity's filePath. After the
 * write it dismisses the progressDialog and posts to the activity's uiHandler either
 * TempSavedRunnable with the absolute output path or TempSaveErrorRunnable with a message chosen
 * from the exception text.
 */
package com.zalledex.ringpod;

import android.os.Looper;
import android.util.Log;

import com.zalledex.ringpod.util.AppConfig;

import java.io.File;

// Thread that saves the temp file
class TempFileSaveThread extends Thread {
    final int frame;
    /**
     * Chooses the callback in TempSavedRunnable, and duration is used only when this is true.
     */
    final boolean keepFormat;
    final double duration;
    final RingdroidEditActivity ringdroidActivity;

    TempFileSaveThread(RingdroidEditActivity activity, int frame, boolean keepFormat, double duration) {
        this.ringdroidActivity = activity;
        this.frame = frame;
        this.keepFormat = keepFormat;
        this.duration = duration;
    }

    @Override
    public void run() {
        Looper.prepare();

        final String appFilesDir = AppConfig.appFolder;
        File appFilesDirFolder = new File(appFilesDir);
        if(!appFilesDirFolder.exists())
            appFilesDirFolder.mkdir();

        // The extension includes the dot, e.g. ".mp3". filePath must contain a '.', or
        // substring(-1) throws.
        String extension = ringdroidActivity.filePath.substring(ringdroidActivity.filePath.lastIndexOf("."));
        File outFile = new File(appFilesDir + "/ringPod_temp1" + extension);
        // temp2 is used only when temp1 is the file being edited, so the write never targets its
        // own source, e.g. editing appFolder/ringPod_temp1.mp3 writes appFolder/ringPod_temp2.mp3.
        if (outFile.getAbsolutePath().equals(ringdroidActivity.filePath))
            outFile = new File(appFilesDir + "/ringPod_temp2" + extension);
        final String outPath = outFile.getAbsolutePath();

        try {
            // Write the new file
            // first need to remove if it exists

            if(outFile.exists())
                outFile.delete();

            ringdroidActivity.pendingAction = ringdroidActivity.soundFile.writePositionToFile(outFile, frame,
                    ringdroidActivity.soundFile.getOutputSetting());

            new TempProgressListener(this);

        } catch (final Exception e) {
            Log.d("RingdroidEditActivity", e.toString());
            ringdroidActivity.progressDialog.dismiss();

            CharSequence errorMessage;
            Exception errorException;
            // Out-of-space passes a null exception. Other failures, one with no message included,
            // pass the exception to handleFatalError.
            if("No space left on device".equals(e.getMessage())) {
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.no_space_error);
                errorException = null;
            }else{
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.write_error);
                errorException = e;
            }

            Runnable runnable = new TempSaveErrorRunnable(this, errorMessage, errorException);
            ringdroidActivity.uiHandler.post(runnable);
            // Returning here skips the success dismissal and TempSavedRunnable.
            return;
        }
        // On success the dialog is dismissed from this worker before the result is posted.
        ringdroidActivity.progressDialog.dismiss();

        Runnable runnable = new TempSavedRunnable(this, outPath);
        ringdroidActivity.uiHandler.post(runnable);
    }

}
