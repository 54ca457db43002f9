package com.zalledex.ringpod;

/**
 * numFrames carries the output setting captured before the write.
 */
class TempFileSavedRunnable implements Runnable {
    final String path;
    final int numFrames;
    final TempFileWriteThread thread;

    TempFileSavedRunnable(TempFileWriteThread thread, String path, int numFrames) {
        this.thread = thread;
        this.path = path;
        this.numFrames = numFrames;
    }

    @Override
    public void run() {
        // isNewFile picks onCutSizeChecked, which uses playFromPosition. Otherwise onCutComplete is
        // called, which uses duration.
        if (thread.isNewFile) {
            thread.ringdroidActivity.onCutSizeChecked(path, thread.playFromPosition, thread.startFrame,
                    thread.endFrame, numFrames);
        }else {
            thread.ringdroidActivity.onCutComplete(path,
                    thread.startFrame, thread.endFrame, numFrames, thread.duration);
        }
    }
}
