package com.zalledex.ringpod;

/**
 * Delivers a copy failure to handleFatalError on the handler thread. The error is null for
 * out-of-space.
 */
class CopyErrorRunnable implements Runnable {
    final CharSequence message;
    final Exception error;
    final CopyAudioThread thread;

    CopyErrorRunnable(CopyAudioThread thread, CharSequence message, Exception error) {
        this.thread = thread;
        this.message = message;
        this.error = error;
    }

    @Override
    public void run() {
        thread.ringdroidActivity.handleFatalError("WriteError", message, error);
    }
}
