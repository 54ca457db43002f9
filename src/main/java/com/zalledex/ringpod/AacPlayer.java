/*
 * Streams 16-bit PCM decoded by AudioEditor into a streaming AudioTrack from a background feeder
 * thread, and keeps the position in frames. play() records the track's head count and starts a
 * feeder that writes samples from basePosition on, waits for the track to play them out and posts
 * completion to the main thread. While playing, the position is basePosition plus the frames
 * played since play(); otherwise it is basePosition alone. pause(), stop() and seekTo() clear
 * playing, join the feeder and flush the track, so the next play() writes again from the saved
 * frame. After release() the track is null and play and pause do nothing.
 */
package com.zalledex.ringpod;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.zalledex.ringpod.soundfile.AudioEditor;

/**
 * Plays the PCM that AudioEditor decoded, through an AudioTrack. Positions are milliseconds of the
 * whole file.
 */
class AacPlayer {

    interface CompletionListener {
        void onCompletion();
    }

    private final short[] samples;
    private final int channels;
    private final int sampleRate;
    private final int totalFrames;
    private AudioTrack track;
    private Thread feeder;
    private volatile boolean playing;
    // Where playback stands while paused, and where the track's head count started from.
    private int basePosition;
    private int baseHead;
    private CompletionListener completionListener;

    AacPlayer(AudioEditor soundFile) {
        samples = soundFile.getSamples();
        channels = soundFile.getChannels();
        sampleRate = soundFile.getSampleRate();
        // One frame holds one sample per channel, so 88200 stereo shorts make 44100 frames.
        totalFrames = samples.length / channels;
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // AudioTrack takes this size in bytes; at 44100 Hz stereo the second term is 44100 bytes,
        // which is 11025 frames of 16-bit audio, a quarter second. It is used whenever it is
        // larger than the device minimum.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
                sampleRate * channels / 2);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    boolean isPlaying() {
        return playing;
    }

    boolean isPrepared() {
        return track != null;
    }

    synchronized void play() {
        // A second play() while playing would start a second feeder, so it returns early.
        if (playing || track == null) {
            return;
        }
        playing = true;
        // Positions are measured from this snapshot, so currentFrame() counts only the frames
        // played since this call, whatever the track reported before.
        baseHead = track.getPlaybackHeadPosition();
        track.play();
        // Copied into a final local for the anonymous thread, because basePosition can change
        // after this returns.
        final int from = basePosition;
        feeder = new Thread() {
            public void run() {
                feed(from);
            }
        };
        feeder.start();
    }

    // Writes the samples from the given frame on, waits for the track to play them out, then
    // reports completion on the main thread.
    private void feed(int from) {
        // from is a frame index and the array interleaves channels, so frame 100 in stereo starts
        // at short 200.
        int pos = from * channels;
        while (playing && pos < samples.length) {
            // At most 8192 shorts go in per write, so the loop rechecks playing between blocking
            // writes; a zero or negative return ends the writing.
            int written = track.write(samples, pos, Math.min(8192, samples.length - pos));
            if (written <= 0) {
                break;
            }
            pos += written;
        }
        // The wait allows the length of the remaining audio plus one second: starting from frame 0
        // with 441000 frames at 44100 Hz it allows 11000 ms.
        long waitUntil = System.currentTimeMillis() + 1000 + (long) (totalFrames - from) * 1000 / sampleRate;
        while (playing && currentFrame() < totalFrames && System.currentTimeMillis() < waitUntil) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // playing is still true here only when the frames ran out or the wait timed out; pause and
        // release clear it first and so get no completion.
        if (playing) {
            playing = false;
            // Parks the position at the end, so getCurrentPosition reports the full length after
            // completion.
            basePosition = totalFrames;
            track.pause();
            // Read once into a local so the posted Runnable calls the listener that was set at
            // this moment.
            final CompletionListener listener = completionListener;
            if (listener != null) {
                // The listener is posted to the main looper because this code runs on the feeder
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onCompletion();
                    }
                });
            }
        }
    }

    synchronized void pause() {
        if (track == null) {
            return;
        }
        if (playing) {
            // Saved before playing is cleared, since currentFrame() reads the head count only
            // while playing is true.
            basePosition = currentFrame();
            playing = false;
        }
        // The join waits for the feeder to see playing as false and leave, so the pause and flush
        // below come after its last write.
        joinFeeder();
        track.pause();
        track.flush();
    }

    synchronized void stop() {
        pause();
        if (track != null) {
            track.stop();
        }
        basePosition = 0;
    }

    synchronized void release() {
        playing = false;
        joinFeeder();
        if (track != null) {
            track.release();
            track = null;
        }
    }

    synchronized void seekTo(int ms) {
        boolean wasPlaying = playing;
        if (wasPlaying) {
            pause();
        }
        // Milliseconds become frames, clamped to the file: 1500 ms at 44100 Hz is frame 66150, a
        // negative time gives 0 and a time past the end gives totalFrames. The long product keeps
        // large times from overflowing int.
        basePosition = (int) Math.max(0, Math.min(totalFrames, (long) ms * sampleRate / 1000));
        if (wasPlaying) {
            play();
        }
    }

    int getCurrentPosition() {
        // Frames back to milliseconds, with a long product so large frame counts don't overflow
        // int.
        return (int) ((long) currentFrame() * 1000 / sampleRate);
    }

    private int currentFrame() {
        // Read once into a local, since release() can set the field to null while the feeder
        // thread calls this.
        AudioTrack t = track;
        if (!playing || t == null) {
            return basePosition;
        }
        // Capped at totalFrames, so the reported position never goes past the end of the file.
        return Math.min(totalFrames, basePosition + (t.getPlaybackHeadPosition() - baseHead));
    }

    private void joinFeeder() {
        Thread t = feeder;
        // Joining the current thread would never return, so the feeder skips the wait on itself.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // The feeder stops on its own once playing is false.
            }
        }
        feeder = null;
    }
}
