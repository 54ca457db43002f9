/*
 * Drives the app's recording flow in Robolectric. setUp replaces the microphone with a sine paced
 * to wall-clock time, so the recorder's elapsed display advances as it would live. record presses
 * the record button, waits for a number of seconds on screen, stops and returns the result intent.
 * The WAV that intent names is then checked through its 44-byte header and its zero crossings. One
 * test follows the recording from the list into the editor; the other changes the sample rate in
 * the settings screens and checks the next file.
 */
package com.zalledex.ringpod.myrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.TextView;

import com.zalledex.ringpod.MusicPicker;
import com.zalledex.ringpod.PreferencesFromCode;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.RingdroidEditActivity;
import com.zalledex.ringpod.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;

/** The app's recorder fed a 440 Hz tone as the microphone, delivered in real time. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {

    @Before
    public void setUp() {
        Device.prepare();
        // Each AudioRecord gets its own source with its own start time and sample counter, at the
        // rate the recorder asked for.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            final int rate = record.getSampleRate();
            final long start = System.nanoTime();
            long delivered;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The time the last sample of this read is due: at 44100 Hz, a read of 4410
                // samples with none delivered is due 100 ms after start, and the read sleeps until
                // then.
                long due = start + (delivered + size) * 1_000_000_000L / rate;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        // Splits the wait into milliseconds and leftover nanoseconds, which stay
                        // below 1,000,000 as Thread.sleep requires.
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException ignored) {
                    }
                }
                for (int i = 0; i < size; i++, delivered++) {
                    // The phase comes from the running sample count, so the wave continues without
                    // a jump between reads; an amplitude of 12000 stays inside the 16-bit range.
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * delivered / rate));
                }
                // Always fills and returns the full size requested, blocking or not.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Clears the source so a later recorder does not read this test's tone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingOpensInTheEditor() throws Exception {
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.action_record);
        ShadowActivity.IntentForResult toRecorder = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(3, toRecorder.requestCode);

        // Back without recording is cancelled.
        SoundRecorder unused = Robolectric.buildActivity(SoundRecorder.class, toRecorder.intent).setup().get();
        unused.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unused).getResultCode());

        Intent result = record(toRecorder.intent, 3);
        File wav = new File(result.getData().getPath());
        // header[0] is the rate and header[1] the count of 16-bit frames; for example, 3.02 s at
        // 44100 Hz is 133182 frames, so about 1329 rising crossings are expected, give or take 10.
        int[] header = wavRateAndFrames(wav);
        assertEquals(44100, header[0]);
        // 440 Hz crosses zero going up 440 times a second.
        assertEquals(440.0 * header[1] / header[0], risingZeroCrossings(wav), 10);

        // Delivers the recording to the picker as its activity result; the picker must then start
        // the editor.
        shadowOf(picker).receiveResult(toRecorder.intent, Activity.RESULT_OK, result);
        Intent toEditor = shadowOf(picker).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), toEditor.getComponent().getClassName());
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, toEditor).setup().get();
        TextView info = editor.findViewById(R.id.info);
        // Polls up to 200 rounds of 20 ms, idling the main looper each time, until the info line
        // ends with "seconds".
        for (int i = 0; i < 200 && !info.getText().toString().endsWith("seconds"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // e.g. "WAV, 44100 Hz, 705 kbps, 3.02 seconds"
        String[] parts = info.getText().toString().split(", ");
        assertEquals("WAV", parts[0]);
        assertEquals("44100 Hz", parts[1]);
        // The fourth part reads like "3.02 seconds"; its number must be within 0.25 of the 3
        // seconds recorded.
        double seconds = Double.parseDouble(parts[3].split(" ")[0]);
        assertEquals(3.0, seconds, 0.25);
    }

    @Test
    public void sampleRateSettingAppliesToTheNextRecording() throws Exception {
        PreferencesFromCode settings = Robolectric.buildActivity(PreferencesFromCode.class).setup().get();
        // Passes null for the preference screen; the activity this click starts is built next from
        // its intent.
        settings.onPreferenceTreeClick(null, settings.findPreference("sound_recorder_preference"));
        Intent toRecorderSettings = shadowOf(settings).getNextStartedActivity();
        SoundRecorderPreferenceActivity recorderSettings = Robolectric.buildActivity(
                SoundRecorderPreferenceActivity.class, toRecorderSettings).setup().get();
        ListPreference rate = (ListPreference) recorderSettings.findPreference(SoundRecorder.SAMPLE_RATE_KEY);
        assertEquals("44100", rate.getValue());
        // The stored choice must be used by the next recording below.
        rate.setValue("8000");
        assertTrue(rate.getSummary().toString().contains("8000 Hz"));

        // A plain ACTION_EDIT intent starts the recorder; one second at 8000 Hz must give 8000
        // frames within 800.
        Intent result = record(new Intent(Intent.ACTION_EDIT), 1);
        int[] header = wavRateAndFrames(new File(result.getData().getPath()));
        assertEquals(8000, header[0]);
        assertEquals(8000, header[1], 800);
    }

    /** Records until the screen shows the given seconds, then stops; returns the result intent. */
    private static Intent record(Intent intent, int seconds) throws InterruptedException {
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, intent).setup().get();
        TextView elapsed = recorder.findViewById(R.id.tvElapsed);
        recorder.findViewById(R.id.btRecord).performClick();
        // Up to 500 rounds of 10 ms plus looper idling, until the elapsed text reads "0:0N"; this
        // matches only a single-digit N, and if it never appears recording is stopped anyway.
        for (int i = 0; i < 500 && !elapsed.getText().toString().equals("0:0" + seconds); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second press stops recording, after which the recorder must be finishing with
        // RESULT_OK.
        recorder.findViewById(R.id.btRecord).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        return shadowOf(recorder).getResultIntent();
    }

    /**
     * Assumes the canonical 44-byte header: the RIFF size at 4 must equal the file length minus 8,
     * the rate is at 24, and the data size at 40 is halved into frames for 16-bit mono.
     */
    private static int[] wavRateAndFrames(File wav) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] h = new byte[44];
            f.readFully(h);
            assertEquals("RIFF", new String(h, 0, 4, "US-ASCII"));
            assertEquals(wav.length() - 8, le(h, 4));
            return new int[]{le(h, 24), le(h, 40) / 2};
        }
    }

    private static int risingZeroCrossings(File wav) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // Everything after the 44-byte header is read as little-endian 16-bit samples.
            byte[] d = new byte[(int) f.length() - 44];
            f.seek(44);
            f.readFully(d);
            int count = 0;
            for (int i = 2; i < d.length; i += 2) {
                short prev = (short) ((d[i - 2] & 0xff) | (d[i - 1] << 8));
                short cur = (short) ((d[i] & 0xff) | (d[i + 1] << 8));
                // Counts a step from a negative sample to zero or above, so a rising wave counts
                // once per cycle.
                if (prev < 0 && cur >= 0) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Masking each byte stops sign extension, so bytes 44 AC 00 00 give 44100.
     */
    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
