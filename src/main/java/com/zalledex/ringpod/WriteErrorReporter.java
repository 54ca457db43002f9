package com.zalledex.ringpod;

/**
 * Carries a save failure from the worker thread to handleFatalError on the activity handler.
 */
class WriteErrorReporter implements Runnable {
    final CharSequence message;
    final Exception error;
    final SaveRingtoneThread thread;

    WriteErrorReporter(SaveRingtoneThread thread, CharSequence message, Exception error) {
        this.thread = thread;
        this.message = message;
        this.error = error;
    }

    @Override
    public void run() {
        thread.ringdroidActivity.handleFatalError("WriteError", message, error);
    }
}
