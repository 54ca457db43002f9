package com.zalledex.ringpod;

import com.zalledex.ringpod.util.AppConfig;

/**
 * Runs on the activity handler after a successful save and hands the result to onSaveFinished.
 */
class SaveCompleteRunnable implements Runnable{
    final long length;
    final SaveRingtoneThread thread;

    SaveCompleteRunnable(SaveRingtoneThread thread, long length) {
        this.thread = thread;
        this.length = length;
    }

    @Override
    public void run() {
        // Position mode uses the start time in place of extra: startPosition in seconds plus
        // AppConfig.startOffset, truncated to int, e.g. 12.7 + 0 gives 12.
        if (thread.ringdroidActivity.editMode == RingdroidEditActivity.MODE_PASTE) {
            double starting_seconds = thread.ringdroidActivity.waveformView.pixelsToSeconds(thread.ringdroidActivity.startPosition);
            thread.ringdroidActivity.onSaveFinished(thread.name, thread.ringdroidActivity.outputPath, (int) (starting_seconds + AppConfig.startOffset), thread.overwrite, thread.useUniqueName, length);
        } else {
            thread.ringdroidActivity.onSaveFinished(thread.name, thread.ringdroidActivity.outputPath, thread.extra, thread.overwrite, thread.useUniqueName, length);
        }
    }
}
