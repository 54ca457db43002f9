/*
 * One button toggles recording. startRecording opens the microphone and the output file on the UI
 * thread, then a worker thread reads 50 ms blocks, writes them little-endian after a 44-byte
 * placeholder, and fills in the WAV header once recording turns false. The recording flag is the
 * only signal between the threads: stopRecording and onDestroy clear it and join the worker before
 * touching the file, and the worker posts elapsed-time updates and failures to the main looper.
 * stopRecording treats a frame count of zero as a failed or empty recording.
 */
package com.zalledex.ringpod.myrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalledex.ringpod.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records mono 16-bit PCM from the microphone into a WAV file in the public Music folder, at the
 * sample rate chosen in SoundRecorderPreferenceActivity. Stop returns the file: from R on as a
 * file URI, below R as the URI of its media store row. Back without a recording returns
 * RESULT_CANCELED.
 */
public class SoundRecorder extends Activity {
    /** Default-preferences key of the sample rate in Hz, stored as a string by the list. */
    public static final String SAMPLE_RATE_KEY = "recorder_sample_rate_preference";
    /**
     * Used when no rate is stored; the value is parsed with Integer.parseInt, so a stored string
     * must be a plain integer.
     */
    public static final String DEFAULT_SAMPLE_RATE = "44100";

    private static final int WAV_HEADER_SIZE = 44;

    private Button recordButton;
    private TextView elapsedView;
    private Handler handler;

    /**
     * Volatile because the UI thread writes it and the worker polls it between reads.
     */
    private volatile boolean recording = false;
    private Thread recordThread;
    private File outFile;
    private int sampleRate;
    /**
     * Frames recorded so far, written by the worker; stopRecording reads it on the UI thread after
     * the join.
     */
    private long frameCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_recorder);
        setTitle(R.string.recorder_title);

        handler = new Handler(Looper.getMainLooper());
        elapsedView = findViewById(R.id.tvElapsed);
        recordButton = findViewById(R.id.btRecord);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A press while recording stops. Otherwise recording starts at once if the
                // microphone permission is held; if not, the permission is requested and a grant
                // resumes in onRequestPermissionsResult.
                if (recording) {
                    stopRecording();
                } else if (ContextCompat.checkSelfPermission(SoundRecorder.this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    ActivityCompat.requestPermissions(SoundRecorder.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            }
        });
        showElapsed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request made by the button; a denial leaves the activity
        // idle.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while recording throws the unfinished file away; the result stays cancelled.
        if (recording) {
            // Joining first lets the worker finish its last write and close the file before the
            // file is deleted.
            finishThread();
            outFile.delete();
        }
    }

    private void startRecording() {
        // Read on each start, so a rate changed in the preferences applies to the next recording.
        sampleRate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SAMPLE_RATE_KEY, DEFAULT_SAMPLE_RATE));
        // The device buffers up to half a second; reads take 50 ms at a time, so that stop ends
        // the recording within one read.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate);
        final AudioRecord audioRecord;
        final RandomAccessFile out;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A microphone that can't be opened gives an uninitialized AudioRecord instead of an
            // exception, so the state check routes it into the common error path.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new IOException("Microphone not available");
            }
            outFile = newRecordingFile();
            out = new RandomAccessFile(outFile, "rw");
            // Truncates any earlier content, then reserves the 44-byte header, which is filled in
            // only after recording ends.
            out.setLength(0);
            out.write(new byte[WAV_HEADER_SIZE]);
        } catch (Exception e) {
            Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset before the flag is set, so the display and stop see only this recording's frames.
        frameCount = 0;
        recording = true;
        audioRecord.startRecording();
        recordButton.setText(R.string.stop);
        // sampleRate / 20 samples is 50 ms, for example 2205 samples at 44100 Hz, with two bytes
        // each in the byte buffer.
        final short[] samples = new short[sampleRate / 20];
        final byte[] bytes = new byte[samples.length * 2];
        recordThread = new Thread() {
            public void run() {
                try {
                    while (recording) {
                        // A blocking read; a negative result is an error code and ends the
                        // recording through the catch.
                        int n = audioRecord.read(samples, 0, samples.length);
                        if (n < 0) {
                            throw new IOException("AudioRecord.read returned " + n);
                        }
                        for (int i = 0; i < n; i++) {
                            // Little-endian 16-bit, low byte first: the sample 0x1234 becomes 0x34
                            // and then 0x12.
                            bytes[2 * i] = (byte) samples[i];
                            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                        }
                        out.write(bytes, 0, 2 * n);
                        // An update is posted only when the whole-second count changes; at 44100
                        // Hz, going from 43000 to 45205 frames crosses 1 s.
                        long seconds = frameCount / sampleRate;
                        frameCount += n;
                        if (frameCount / sampleRate != seconds) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showElapsed();
                                }
                            });
                        }
                    }
                    // The header is written only after a clean stop, with the final frame count.
                    out.seek(0);
                    out.write(wavHeader(frameCount, sampleRate));
                } catch (IOException e) {
                    // A failed read or write ends the recording without a result.
                    frameCount = 0;
                    // The zeroed frame count makes stopRecording, run on the main thread, delete
                    // the file and finish without a result.
                    handler.post(new Runnable() {
                        public void run() {
                            stopRecording();
                        }
                    });
                } finally {
                    // Releases the microphone and closes the file on every path, success or
                    // failure.
                    audioRecord.stop();
                    audioRecord.release();
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        recordThread.start();
    }

    private void stopRecording() {
        finishThread();
        // Zero frames covers both a failed worker and a stop before any samples arrived.
        if (frameCount == 0) {
            outFile.delete();
            Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Uri result;
        // From R on, the file URI is returned directly and no media store row is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result = Uri.fromFile(outFile);
        } else {
            // Below R the caller reads the path back from the DATA column of this row.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, outFile.getName());
            values.put(MediaStore.MediaColumns.SIZE, outFile.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
            // Duration in ms: 441000 frames at 44100 Hz gives 10000.
            values.put(MediaStore.Audio.Media.DURATION, frameCount * 1000 / sampleRate);
            result = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(outFile.getAbsolutePath()), values);
        }
        setResult(RESULT_OK, new Intent().setData(result));
        finish();
    }

    /**
     * Clearing the flag ends the worker's loop after its current read, and join waits for the
     * worker, so its final frameCount and header write are complete when this returns.
     */
    private void finishThread() {
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException ignored) {
        }
    }

    private void showElapsed() {
        // Guards the first display, before any recording, when sampleRate is still 0; it shows
        // 0:00.
        long seconds = sampleRate == 0 ? 0 : frameCount / sampleRate;
        elapsedView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * Creates the Music folder if needed, names the file by local time to the second, and appends
     * _2, _3 and so on while a file of that name already exists.
     */
    private File newRecordingFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = "recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".wav");
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".wav");
        }
        return file;
    }

    /** The 44-byte RIFF header of a mono 16-bit PCM WAV file holding the given frames. */
    private static byte[] wavHeader(long frames, int rate) {
        // Two bytes per mono 16-bit frame: 441000 frames give 882000 data bytes and a RIFF size of
        // 882036.
        int dataSize = (int) (frames * 2);
        byte[] h = new byte[WAV_HEADER_SIZE];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16);          // fmt chunk size
        h[20] = 1;                  // PCM
        h[22] = 1;                  // one channel
        putInt(h, 24, rate);
        putInt(h, 28, rate * 2);    // bytes per second
        h[32] = 2;                  // bytes per frame
        h[34] = 16;                 // bits per sample
        putText(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    /**
     * Copies the first four characters as single bytes, which fits the ASCII chunk ids used here.
     */
    private static void putText(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, lowest byte first, as the RIFF format requires.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
