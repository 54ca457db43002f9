/*
 * Progress listener tied to a CopyAudioThread, where onProgress returns true for every fraction
 * and does nothing else.
 */
package com.zalledex.ringpod;

import com.zalledex.ringpod.soundfile.AudioEditor;

class CopyProgressListener implements AudioEditor.ProgressListener {
    final CopyAudioThread thread;

    CopyProgressListener(CopyAudioThread thread) {
        this.thread = thread;
    }

    @Override
    public boolean onProgress(double fractionComplete) {
        return true;
    }
}
