package com.zalledex.ringpod;

/**
 * Delivers a temp-file write failure to handleFatalError on the handler thread.
 */
class TempFileErrorRunnable implements Runnable {
    final CharSequence message;
    final Exception error;
    final TempFileWriteThread thread;

    TempFileErrorRunnable(TempFileWriteThread thread, CharSequence message, Exception error) {
        this.thread = thread;
        this.message = message;
        this.error = error;
    }

    @Override
    public void run() {
        thread.ringdroidActivity.handleFatalError("WriteError", message, error);
    }
}
