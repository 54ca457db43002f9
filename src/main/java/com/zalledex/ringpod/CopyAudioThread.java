/*
 * Copies the frames from startFrame to endFrame out of the activity's sound file on a worker
 * thread, and stores the copy result in the activity's pendingAction. It first makes sure
 * AppConfig.appFolder exists. On either outcome it dismisses the activity's progressDialog and
 * then posts one Runnable to the activity's uiHandler: CopyDoneRunnable on success, or
 * CopyErrorRunnable with a message chosen from the exception text. The activity's soundFile,
 * progressDialog and uiHandler are read here, so they must be set before the thread starts.
 */
package com.zalledex.ringpod;

import android.os.Looper;
import android.util.Log;

import com.zalledex.ringpod.util.AppConfig;

import java.io.File;

// Thread that copies the selected range
class CopyAudioThread extends Thread {

    final int startFrame;
    final int endFrame;
    final double duration;
    final RingdroidEditActivity ringdroidActivity;

    CopyAudioThread(RingdroidEditActivity activity, int startFrame, int endFrame, double duration) {
        this.ringdroidActivity = activity;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            // Gives this worker thread its own Looper, and a thread may prepare only one.
            Looper.prepare();
            final String appFilesDir = AppConfig.appFolder;
            File appFilesDirFolder = new File(appFilesDir);
            // mkdir creates only the last directory level of the path.
            if(!appFilesDirFolder.exists())
                appFilesDirFolder.mkdir();

            File copyFile = new File(ringdroidActivity.getFilesDir(), "/ringPod_copy_temp.mp3");

            // The copy result is kept in pendingAction on the activity. The done callback receives
            // only duration.
            ringdroidActivity.pendingAction = ringdroidActivity.soundFile.copyRange(startFrame, endFrame);
            new CopyProgressListener(this);
        } catch (final Exception e) {
            Log.d("RingdroidEditActivity", e.toString());
            // The dialog is dismissed on this worker before the error Runnable is posted.
            ringdroidActivity.progressDialog.dismiss();

            CharSequence errorMessage;
            Exception errorException;
            // Out-of-space passes a null exception, so handleFatalError gets only the message. Other
            // failures, one with no message included, pass the exception along.
            if ("No space left on device".equals(e.getMessage())) {
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.no_space_error);
                errorException = null;
            } else {
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.write_error);
                errorException = e;
            }

            Runnable runnable = new CopyErrorRunnable(this, errorMessage, errorException);
            ringdroidActivity.uiHandler.post(runnable);
            // Returning here stops the success dismissal and CopyDoneRunnable from running after a
            // failure.
            return;
        }

        ringdroidActivity.progressDialog.dismiss();

        Runnable runnable = new CopyDoneRunnable(this);
        ringdroidActivity.uiHandler.post(runnable);
    }

}
