/*
 * Posted by TempFileSaveThread after a successful temp write, it hands the written path to the
 * activity on the handler's thread.
 */
package com.zalledex.ringpod;

class TempSavedRunnable implements Runnable {
    final String path;
    final TempFileSaveThread thread;

    TempSavedRunnable(TempFileSaveThread thread, String path) {
        this.thread = thread;
        this.path = path;
    }

    @Override
    public void run() {

        // keepFormat picks the callback. Only showSaveSuccessDialog receives duration.
        if (thread.keepFormat) {
            thread.ringdroidActivity.showSaveSuccessDialog(path, thread.duration);
        } else {
            // The written temp path becomes the file that is opened for editing.
            thread.ringdroidActivity.openForEdit(path);
        }
    }
}
