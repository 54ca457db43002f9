/*
 * Checks the editor's audio results rather than its screens. Each test loads a 10 s file whose
 * tone changes every second, selects by typing marker times, runs a job and decodes what comes
 * out. toneWav and fixture create and register the inputs, while select, play and saveAs drive the
 * editor. tones maps decoded audio back to one tone per second, so a result can be compared with a
 * slice of TONES. AppConfig.hasClipboard is static and shared between editors and tests, which is
 * why setUp clears it.
 */
package com.zalledex.ringpod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.soundfile.AudioEditor;
import com.zalledex.ringpod.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * The editor's jobs on 10 s files whose tone steps up every second, 300 Hz to 1200 Hz: trim,
 * middle mode, playing the selection, cut and paste, and a recording. Results are decoded
 * outside the app (MP3 by JLayer, WAV by reading its samples).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * TONES[s] is the tone during second s, so a selection from a to b seconds should decode as
     * TONES[a..b).
     */
    private static final int[] TONES = {300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200};

    @Before
    public void setUp() {
        Device.prepare();
        AppConfig.hasClipboard = false;
    }

    @Test
    public void trimSaveKeepsTheSelectionInEachFormat() throws Exception {
        // The same 2 to 5 s trim is run on MP3, WAV and M4A copies of the test tones.
        for (File track : new File[]{fixture("tone10.mp3", "a.mp3"), toneWav("a.wav"), fixture("tone10.m4a", "a.m4a")}) {
            RingdroidEditActivity editor = Start.launchEditor(track);
            select(editor, "2", "5");
            File saved = saveAs(editor, "Trim");
            if (track.getName().endsWith(".m4a")) {
                // The AAC frames are copied as they are: the saved audio is a run of the source's.
                AudioEditor result = AudioEditor.load(saved.getPath(), null);
                assertEquals(3.0, seconds(result), 0.05);
                // Every byte of the saved mdat payload must appear, in one unbroken run, in the
                // source file.
                assertTrue(contains(Files.readAllBytes(track.toPath()), mdat(saved)));
            } else {
                // Seconds 2, 3 and 4 decode as 500, 600 and 700 Hz.
                assertArrayEquals(Arrays.copyOfRange(TONES, 2, 5), tones(saved));
            }
        }
    }

    @Test
    public void middleModeSavesAllButTheSelection() throws Exception {
        RingdroidEditActivity editor = Start.launchEditor(fixture("tone10.mp3", "a.mp3"));
        select(editor, "2", "5");
        editor.findViewById(R.id.btn_middle).performClick();
        File saved = saveAs(editor, "Middle");
        // Removing 2 to 5 s leaves seconds 0, 1 and 5 to 9.
        assertArrayEquals(new int[]{300, 400, 800, 900, 1000, 1100, 1200}, tones(saved));
    }

    @Test
    public void playsTheSelectionInTrimModeAndAroundItInMiddleMode() {
        RingdroidEditActivity editor = Start.launchEditor(fixture("tone10.mp3", "a.mp3"));
        select(editor, "2", "5");
        editor.findViewById(R.id.play).performClick();
        // The play button's content description turns to stop once playback has begun.
        Start.waitFor(() -> editor.getString(R.string.stop).contentEquals(editor.findViewById(R.id.play).getContentDescription()));
        // The player isn't exposed, so it is read from the editor's mediaPlayer field.
        MediaPlayer player = ReflectionHelpers.getField(editor, "mediaPlayer");
        // Trim mode starts playing at the start marker, 2000 ms, allowing 30 ms either way.
        assertEquals(2000, player.getCurrentPosition(), 30);
        // 3100 ms outlasts the 3 s selection, so playback has stopped and the button reads play
        // again.
        play(editor, 3100);
        assertEquals(editor.getString(R.string.play), editor.findViewById(R.id.play).getContentDescription());

        // Middle mode plays up to the start marker, then on from the end marker.
        editor.findViewById(R.id.btn_middle).performClick();
        editor.findViewById(R.id.play).performClick();
        play(editor, 500);
        // Half a second in, the player is still before the start marker.
        assertTrue(player.getCurrentPosition() < 2000);
        // After 2.1 s in all, playback has moved past the removed stretch and is beyond the end
        // marker.
        play(editor, 1600);
        assertTrue(player.isPlaying());
        assertTrue("at " + player.getCurrentPosition(), player.getCurrentPosition() >= 5000);
    }

    @Test
    public void cutThenPasteIntoASecondFile() throws Exception {
        RingdroidEditActivity editor = Start.launchEditor(fixture("tone10.mp3", "a.mp3"));
        select(editor, "0", "2");
        // Cut finishes the editor and opens the remainder, which must be seconds 2 to 9.
        shadowOf(editor).clickMenuItem(R.id.action_cut);
        Start.waitFor(editor::isFinishing);
        assertArrayEquals(Arrays.copyOfRange(TONES, 2, 10), tones(openedFile(editor)));

        // The clip goes in at the end marker of the other file, and the result opens.
        RingdroidEditActivity target = Start.launchEditor(fixture("tone10.mp3", "b.mp3"));
        // The end marker is at 4 s, so b's first four seconds come first, then the 300 and 400 Hz
        // clip, then b from 4 s on.
        select(target, "0", "4");
        shadowOf(target).clickMenuItem(R.id.action_paste);
        Start.waitFor(target::isFinishing);
        assertArrayEquals(new int[]{300, 400, 500, 600, 300, 400, 700, 800, 900, 1000, 1100, 1200},
                tones(openedFile(target)));
    }

    @Test
    public void clipboardOfAnotherFormatIsRefused() {
        RingdroidEditActivity editor = Start.launchEditor(fixture("tone10.mp3", "a.mp3"));
        shadowOf(editor).clickMenuItem(R.id.action_copy);
        Start.waitFor(() -> AppConfig.hasClipboard);

        RingdroidEditActivity target = Start.launchEditor(toneWav("b.wav"));
        target.findViewById(R.id.btn_paste).performClick();
        // An MP3 clip can't go into a WAV file, so the paste is refused with a toast.
        assertEquals(target.getString(R.string.format_unmatch_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingFromTheSystemRecorderIsEdited() throws Exception {
        // An edit intent whose data is record makes the editor start the system recorder for a
        // result instead of opening a file.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
        intent.setClass(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class);
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        Intent recorder = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());

        // The recording is a registered WAV, and its media store URI is fed back as the recorder's
        // result.
        Uri recording = Device.addAudio(toneWav("recording.wav"));
        shadowOf(editor).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(recording));
        TextView info = editor.findViewById(R.id.info);
        // The info line is filled once the recording has loaded, and its text holds the format and
        // rate.
        Start.waitFor(() -> info.getText().toString().contains("Hz"));
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("WAV, 8000 Hz"));
        select(editor, "2", "5");
        assertArrayEquals(Arrays.copyOfRange(TONES, 2, 5), tones(saveAs(editor, "Voice")));
    }

    @Test
    public void decodedFormatOpensAndPlaysThroughTheDeviceCodecs() throws Exception {
        File flac = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.flac");
        // The FLAC input is made from the WAV tones by the sox command, and the conversion must
        // exit with 0.
        assertEquals(0, new ProcessBuilder("sox", toneWav("c.wav").getPath(), flac.getPath()).start().waitFor());
        Device.addAudio(flac);
        RingdroidEditActivity editor = Start.launchEditor(new File(Device.musicDir(), "c.flac"));
        String info = ((TextView) editor.findViewById(R.id.info)).getText().toString();
        // The file is expected to be reported as AAC at 8000 Hz with a 10.00 length.
        assertTrue(info, info.startsWith("AAC, 8000 Hz") && info.contains("10.00"));
        editor.findViewById(R.id.play).performClick();
        play(editor, 500);
        // Half a second after play, the button still reads stop, so playback is running.
        assertEquals(editor.getString(R.string.stop), editor.findViewById(R.id.play).getContentDescription());
    }

    // Types the marker times, as a user does in the time fields.
    private static void select(RingdroidEditActivity editor, String start, String end) {
        EditText startText = editor.findViewById(R.id.starttext);
        EditText endText = editor.findViewById(R.id.endtext);
        // End is typed before start, each field taking focus first as a user's tap would. Clearing
        // focus ends the start edit, and idling runs what the edits posted.
        endText.requestFocus();
        endText.setText(end);
        startText.requestFocus();
        startText.setText(start);
        startText.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets playback run for the given time; each draw of the waveform moves the editor on.
    private static void play(RingdroidEditActivity editor, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The clock moves in 100 ms steps, with a waveform draw after each; for example, 3100 ms
        // is 31 steps.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            editor.findViewById(R.id.waveform).draw(canvas);
        }
        // A last idle runs anything the final draw posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Save As under the music type, which ends the editor.
    private static File saveAs(RingdroidEditActivity editor, String name) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        SaveNameDialog naming = (SaveNameDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.filename)).setText(name);
        naming.findViewById(R.id.rbMusic).performClick();
        naming.findViewById(R.id.save).performClick();
        Start.waitFor(editor::isFinishing);
        // The saved name keeps the source's extension: Trim with a.mp3 gives Trim.mp3 in the music
        // folder.
        String path = editor.filePath;
        return new File(AppConfig.musicFolder, name + path.substring(path.lastIndexOf('.')));
    }

    private static File openedFile(Activity editor) {
        // Jobs that open their result start a new editor on it, and the file is read from that
        // intent's data.
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), opened.getComponent().getClassName());
        return new File(opened.getData().getPath());
    }

    private static File fixture(String resource, String name) {
        try (InputStream in = EditorJobsTest.class.getResourceAsStream("/engine/" + resource)) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // A missing resource leaves in null; that and any write failure end up as an
            // IllegalStateException.
            Files.write(file.toPath(), in.readAllBytes());
            Device.addAudio(file);
            // Tests use the music folder copy under the same name, not the cache file.
            return new File(Device.musicDir(), name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // A 10 s mono 16-bit WAV at 8 kHz with the test's tones.
    private static File toneWav(String name) {
        int rate = 8000;
        // rate × 20 bytes is 10 s of 8000 mono 16-bit samples: 160000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(rate * 20).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * 10; i++) {
            // i / rate is the current second, so the tone changes every 8000 samples; an amplitude
            // of 12000 stays within 16-bit range.
            pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * TONES[i / rate] * i / rate)));
        }
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header holds, in order: "RIFF"; a size of 36 plus the data; a 16-byte fmt
        // chunk for PCM (1) and mono (1); the rate; a byte rate of rate × 2; a block align of 2;
        // 16 bits; then the data size.
        head.put("RIFF".getBytes()).putInt(36 + rate * 20).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(rate * 20);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head.array());
            out.write(pcm.array());
            Device.addAudio(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new File(Device.musicDir(), name);
    }

    // The strongest of the test's tones in the middle of each second, the last one rounded.
    private static int[] tones(File file) throws Exception {
        int[] rate = new int[1];
        short[] pcm = decode(file, rate);
        // Seconds are rounded to the nearest whole number: 2.6 s of samples gives 3 entries.
        int[] found = new int[(pcm.length + rate[0] / 2) / rate[0]];
        for (int s = 0; s < found.length; s++) {
            double best = 0;
            for (int tone : TONES) {
                double re = 0;
                double im = 0;
                // Only 0.2 to 0.8 s of each second is used, keeping away from the steps between
                // tones.
                for (int i = s * rate[0] + rate[0] / 5; i < s * rate[0] + rate[0] * 4 / 5; i++) {
                    // re and im correlate the window with a cosine and a sine at the tone, so re²
                    // + im² is that tone's power; the largest wins.
                    re += pcm[i] * Math.cos(2 * Math.PI * tone * i / rate[0]);
                    im += pcm[i] * Math.sin(2 * Math.PI * tone * i / rate[0]);
                }
                if (re * re + im * im > best) {
                    best = re * re + im * im;
                    found[s] = tone;
                }
            }
        }
        return found;
    }

    private static short[] decode(File file, int[] rate) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".wav")) {
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The rate is read from byte 24 and the samples from byte 44, which holds for the
            // header toneWav writes.
            rate[0] = wav.getInt(24);
            short[] pcm = new short[(bytes.length - 44) / 2];
            wav.position(44);
            wav.asShortBuffer().get(pcm);
            return pcm;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            Bitstream stream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (Header header; (header = stream.readFrame()) != null; stream.closeFrame()) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, stream);
                // The rate is taken from each frame, so the last frame's rate is the one returned.
                rate[0] = buffer.getSampleFrequency();
                // Only the first channel is kept, stepping over interleaved samples; each sample
                // is written high byte first.
                for (int i = 0; i < buffer.getBufferLength(); i += buffer.getChannelCount()) {
                    // write keeps only the low 8 bits, so >> 8 gives the high byte and the next
                    // call gives the low one.
                    out.write(buffer.getBuffer()[i] >> 8);
                    out.write(buffer.getBuffer()[i]);
                }
            }
        }
        short[] pcm = new short[out.size() / 2];
        // ByteBuffer reads big-endian by default, matching the byte order written above.
        ByteBuffer.wrap(out.toByteArray()).asShortBuffer().get(pcm);
        return pcm;
    }

    private static double seconds(AudioEditor audio) {
        // Length is frames × samples per frame ÷ rate; for example, 100 frames of 1024 at 8000 Hz
        // give 12.8 s.
        return (double) audio.getNumFrames() * audio.getSamplesPerFrame() / audio.getSampleRate();
    }

    // The payload of an MP4 file's mdat box.
    private static byte[] mdat(File m4a) throws Exception {
        byte[] bytes = Files.readAllBytes(m4a.toPath());
        for (int p = 0; p + 8 <= bytes.length; ) {
            // Each box starts with a 4-byte big-endian size covering the whole box, then a 4-byte
            // type; the payload follows at p + 8.
            int size = ByteBuffer.wrap(bytes, p, 4).getInt();
            if (new String(bytes, p + 4, 4, "US-ASCII").equals("mdat")) {
                return Arrays.copyOfRange(bytes, p + 8, p + size);
            }
            // Steps to the next top-level box.
            p += size;
        }
        throw new AssertionError("no mdat in " + m4a);
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        // A plain search: each start i is tried in turn and dropped at the first mismatched byte;
        // an empty needle is found at once.
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
