/*
 * Posted by TempFileSaveThread after a failed temp write, it passes the tag "WriteError", the
 * chosen message and the exception, which is null for out-of-space, to handleFatalError.
 */
package com.zalledex.ringpod;

/**
 * Delivers a temp-save failure to handleFatalError on the handler thread.
 */
class TempSaveErrorRunnable implements Runnable {
    final CharSequence message;
    final Exception error;
    final TempFileSaveThread thread;

    TempSaveErrorRunnable(TempFileSaveThread thread, CharSequence message, Exception error) {
        this.thread = thread;
        this.message = message;
        this.error = error;
    }

    @Override
    public void run() {
        thread.ringdroidActivity.handleFatalError("WriteError", message, error);
    }
}
