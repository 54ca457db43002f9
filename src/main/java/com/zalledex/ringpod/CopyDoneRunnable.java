package com.zalledex.ringpod;

/**
 * Reports a finished copy to the activity, passing the duration the thread was built with.
 */
class CopyDoneRunnable implements Runnable {
    final CopyAudioThread thread;

    CopyDoneRunnable(CopyAudioThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.ringdroidActivity.onCopyComplete(thread.duration);
    }
}
