package com.zalledex.ringpod;

import android.os.Looper;
import android.util.Log;

import com.zalledex.ringpod.util.AppConfig;

import java.io.File;

/**
 * Writes startFrame..endFrame to a temp file in AppConfig.appFolder and reports the path back
 * through the handler.
 */
class TempFileWriteThread extends Thread {
    final boolean isNewFile;
    final int startFrame;
    final int endFrame;
    final int playFromPosition;
    final double duration;
    final RingdroidEditActivity ringdroidActivity;

    TempFileWriteThread(RingdroidEditActivity activity, int startFrame, int endFrame, boolean isNewFile, int playFromPosition, double duration) {
        this.ringdroidActivity = activity;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.isNewFile = isNewFile;
        this.playFromPosition = playFromPosition;
        this.duration = duration;
    }

    @Override
    public void run() {
        Looper.prepare();

        final String appFilesDir = AppConfig.appFolder;
        File appFilesDirFolder = new File(appFilesDir);
        if(!appFilesDirFolder.exists())
            appFilesDirFolder.mkdir();
        // The extension includes the dot, e.g. "/x/song.mp3" gives ".mp3". filePath must contain
        // a '.', or substring(-1) throws.
        String extension = ringdroidActivity.filePath.substring(ringdroidActivity.filePath.lastIndexOf("."));
        File outFile = new File(appFilesDir + "/ringPod_temp1" + extension);
        // If the source already is temp1, temp2 is used so the file being read is not deleted and
        // overwritten.
        if (outFile.getAbsolutePath().equals(ringdroidActivity.filePath))
            outFile = new File(appFilesDir + "/ringPod_temp2" + extension);
        final String outPath = outFile.getAbsolutePath();
        // getOutputSetting() is captured here and later handed on as numFrames.
        final int numFrames = ringdroidActivity.soundFile.getOutputSetting();
        // alternateSourcePath is set before the write, so it holds this path even when the write fails.
        ringdroidActivity.alternateSourcePath = outPath;
        try {
            // Write the new file
            if(outFile.exists())
                outFile.delete();

            // Any existing file at outPath was deleted first. The write result is stored in
            // pendingAction.
            ringdroidActivity.pendingAction = ringdroidActivity.soundFile.writeRangeToFile(outFile, 0,
                    startFrame, endFrame,
                    ringdroidActivity.soundFile.getOutputSetting());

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

            Runnable runnable = new TempFileErrorRunnable(this, errorMessage, errorException);
            ringdroidActivity.uiHandler.post(runnable);
            return;
        }
        ringdroidActivity.progressDialog.dismiss();

        Runnable runnable = new TempFileSavedRunnable(this, outPath, numFrames);
        ringdroidActivity.uiHandler.post(runnable);
    }

}
