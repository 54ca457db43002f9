package com.zalledex.ringpod;

import com.zalledex.ringpod.util.AppConfig;

/**
 * Runs on the activity handler after a successful save and hands the result to onSaveFinished.
 */
class SaveCompleteRunnable implements Runnable{
    final long fileSize;
    final SaveRingtoneThread thread;

    SaveCompleteRunnable(SaveRingtoneThread thread, long fileSize) {
        this.thread = thread;
        this.fileSize = fileSize;
    }

    @Override
    public void run() {
        // Paste mode uses the start time in place of duration: startPosition in seconds plus
        // AppConfig.startOffset, truncated to int, e.g. 12.7 + 0 gives 12.
        if (thread.ringdroidActivity.editMode == RingdroidEditActivity.MODE_PASTE) {
            double startSeconds = thread.ringdroidActivity.waveformView.pixelsToSeconds(thread.ringdroidActivity.startPosition);
            thread.ringdroidActivity.onSaveFinished(thread.name, thread.ringdroidActivity.outputPath, (int) (startSeconds + AppConfig.startOffset), thread.isSaveAs, thread.useUniqueName, fileSize);
        } else {
            thread.ringdroidActivity.onSaveFinished(thread.name, thread.ringdroidActivity.outputPath, thread.duration, thread.isSaveAs, thread.useUniqueName, fileSize);
        }
    }
}
