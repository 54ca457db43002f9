package com.zalledex.ringpod;

/**
 * mode carries the output setting captured before the write.
 */
class TempFileSavedRunnable implements Runnable {
    final String path;
    final int mode;
    final TempFileWriteThread thread;

    TempFileSavedRunnable(TempFileWriteThread thread, String path, int mode) {
        this.thread = thread;
        this.path = path;
        this.mode = mode;
    }

    @Override
    public void run() {
        // isNewFile picks onCutSizeChecked, which uses extra. Otherwise onCutComplete is
        // called, which uses ratio.
        if (thread.isNewFile) {
            thread.ringdroidActivity.onCutSizeChecked(path, thread.extra, thread.startFrame,
                    thread.endFrame, mode);
        }else {
            thread.ringdroidActivity.onCutComplete(path,
                    thread.startFrame, thread.endFrame, mode, thread.ratio);
        }
    }
}
