/*
 * Progress listener bound to a TempFileSaveThread, where onProgress returns true for every
 * fraction and keeps no state.
 */
package com.zalledex.ringpod;

import com.zalledex.ringpod.soundfile.AudioEditor;

class TempProgressListener implements AudioEditor.ProgressListener {
    final TempFileSaveThread thread;

    TempProgressListener(TempFileSaveThread thread) {
        this.thread = thread;
    }

    @Override
    public boolean onProgress(double fractionComplete) {
        return true;
    }
}
