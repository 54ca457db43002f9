/*
 * Drives the ringtone editor on a 20 s clip and checks that the waveform, the two markers and the
 * start and end fields agree through drags, zooms, step buttons, arrow keys, typed times, playback
 * and reset. The first test launches the whole editor and reads positions both from the views and
 * from pixels drawn into a bitmap. The second builds a bare WaveformView and checks its pixel,
 * second and frame conversions and its zoom arithmetic directly. Both tests rely on setUp having
 * put the clip in the device's music folder, and on settle running the main looper's posted work
 * after each action.
 */
package com.zalledex.ringpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.soundfile.AudioEditor;
import com.zalledex.ringpod.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The editor's waveform and markers on a 20 s MP3 that is loud for 5 s, quiet for 5 s, and again.
 * At density 2 the default zoom is 40 pixels a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorViewTest {
    private File track;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        // The clip is opened below under its own name in the music folder, so the added file is
        // expected to land there.
        Device.addAudio(new File(getClass().getResource("/loud_quiet.mp3").toURI()));
        track = new File(Device.musicDir(), "loud_quiet.mp3");
    }

    @Test
    public void waveformMarkersAndTimeFieldsMoveTogether() throws Exception {
        RingdroidEditActivity editor = Start.launchEditor(track);
        settle();
        WaveformView waveform = editor.findViewById(R.id.waveform);
        MarkerView startMarker = editor.findViewById(R.id.startmarker);
        MarkerView endMarker = editor.findViewById(R.id.endmarker);
        TextView startText = editor.findViewById(R.id.starttext);
        TextView endText = editor.findViewById(R.id.endtext);
        // Setting the editor.png system property saves a picture of the editor for inspection; no
        // assertion depends on it.
        if (System.getProperty("editor.png") != null) {
            Start.writePng(editor, new File(System.getProperty("editor.png")));
        }

        // The default selection is 0 to 15 s; at 40 px/s its end is pixel 600, which endLine
        // checks below.
        assertEquals("0.00", startText.getText().toString());
        assertEquals("15.00", endText.getText().toString());
        assertEquals("0:15", ((TextView) editor.findViewById(R.id.clip_length)).getText().toString());

        // The loud parts draw taller lines than the quiet ones; the selection (0-15 s) is shaded.
        Bitmap bitmap = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        waveform.draw(new Canvas(bitmap));
        // Columns 20–180 cover 0.5–4.5 s and columns 220–380 cover 5.5–9.5 s, so each range sits
        // well inside one loud or one quiet stretch. The quiet mean must be non-zero, so a blank
        // bitmap cannot pass.
        int loud = lineHeight(bitmap, 20, 180);
        int quiet = lineHeight(bitmap, 220, 380);
        assertTrue(loud + " against " + quiet, quiet > 0 && loud > 2 * quiet);
        // Pixel 500 is 12.5 s, inside the selection, and pixel 700 is 17.5 s, outside it, so their
        // top-row colours must differ.
        assertTrue(bitmap.getPixel(500, 0) != bitmap.getPixel(700, 0));
        assertTrue(markerLine(startMarker, waveform) == 0 && startMarker.getRight() > 0);
        assertEquals(600, endLine(endMarker, waveform));
        assertTrue(endMarker.getRight() <= waveform.getWidth());

        // A drag of the start marker by 90 pixels moves the selection by 90 pixels' worth of
        // seconds: 2.25 s.
        drag(startMarker, 200, 290);
        // The whole selection moves: the start goes from 0 to 90 px (90 / 40 = 2.25 s) and the end
        // from 600 to 690 px, shown as 17.25 s.
        assertEquals(90, waveform.getStart());
        assertEquals("2.25", startText.getText().toString());
        assertEquals("17.25", endText.getText().toString());
        // The marker's screen position plus the waveform's scroll offset gives back the start in
        // waveform pixels.
        assertEquals(90, markerLine(startMarker, waveform) + waveform.getOffset());

        // Zooming in keeps the second under the start marker and the time fields.
        int screenX = markerLine(startMarker, waveform);
        editor.findViewById(R.id.zoom_in).performClick();
        settle();
        // One zoom step doubles the scale to 80 px/s, so 2.25 s becomes pixel 180; two more steps
        // reach 320 px/s, and 2.25 × 320 = 720.
        assertEquals(180, waveform.getStart());
        assertEquals(screenX, markerLine(startMarker, waveform));
        assertEquals("2.25", startText.getText().toString());
        assertEquals("17.25", endText.getText().toString());
        editor.findViewById(R.id.zoom_in).performClick();
        editor.findViewById(R.id.zoom_in).performClick();
        settle();
        assertEquals(720, waveform.getStart());

        // At 320 pixels a second, +/- step the start by 0.01 s.
        editor.findViewById(R.id.start_plus).performClick();
        settle();
        assertEquals("2.26", startText.getText().toString());
        assertEquals(723, waveform.getStart());
        editor.findViewById(R.id.start_minus).performClick();
        editor.findViewById(R.id.start_minus).performClick();
        settle();
        assertEquals("2.24", startText.getText().toString());
        assertEquals(717, waveform.getStart());

        // The right arrow key moves the focused marker a pixel.
        startMarker.requestFocus();
        // Both down and up are sent so the key press completes; the start moves from 717 to 718,
        // about 0.003 s at this zoom.
        startMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        startMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        assertEquals(718, waveform.getStart());

        // A typed end time moves the end marker.
        endText.requestFocus();
        // The field keeps focus while its text is set, so the edit is taken as typing; 16.5 s ×
        // 320 px/s = 5280.
        endText.setText("16.5");
        settle();
        assertEquals(5280, waveform.getEnd());
        endText.clearFocus();

        // Playing moves the cursor; the pin buttons put the markers there.
        editor.findViewById(R.id.play).performClick();
        settle();
        assertEquals(editor.getString(R.string.stop), editor.findViewById(R.id.play).getContentDescription());
        // The check below expects the cursor between 3 and 4 s, about one second past the 2.24 s
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Each draw hands the activity its next step, which moves the cursor for the next draw.
        waveform.draw(new Canvas(bitmap));
        // The offset is read between the two draws because the second draw renders with the scroll
        // position reached after the first.
        int offset = waveform.getOffset();
        waveform.draw(new Canvas(bitmap));
        int cursorX = 0;
        // Scans the top row for the first pixel in the cursor's colour; if none is found the loop
        // stops at the last column and the range check fails.
        while (cursorX < bitmap.getWidth() - 1 && bitmap.getPixel(cursorX, 0) != 0xFFE53935) {
            cursorX++;
        }
        double drawn = waveform.pixelsToSeconds(cursorX + offset);
        assertTrue("cursor drawn at " + drawn, drawn > 3.0 && drawn < 4.0);
        editor.findViewById(R.id.pinStart).performClick();
        settle();
        double cursor = Double.parseDouble(startText.getText().toString());
        // At 320 px/s, the 0.006 s tolerance is just under two pixels.
        assertEquals(drawn, cursor, 0.02);
        assertEquals(cursor, waveform.pixelsToSeconds(waveform.getStart()), 0.006);
        editor.findViewById(R.id.pinEnd).performClick();
        settle();
        // Pinning the end is expected to end playback, so the button reads play again.
        assertEquals(editor.getString(R.string.play), editor.findViewById(R.id.play).getContentDescription());
        assertTrue(waveform.getEnd() >= waveform.getStart());

        // Reset puts the selection back to 0-15 s.
        shadowOf(editor).clickMenuItem(R.id.action_reset);
        settle();
        assertEquals("0.00", startText.getText().toString());
        assertEquals("15.00", endText.getText().toString());
    }

    @Test
    public void conversionsAndZoomKeepTimes() throws Exception {
        AudioEditor soundFile = AudioEditor.load(track.getAbsolutePath(), fraction -> true);
        // The zoom level is a shared static; resetting it stops a level left by another test from
        // changing the scale here.
        AppConfig.zoomLevel = AppConfig.defaultZoom;
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        view.setSoundFile(soundFile);
        view.setDensity(2);
        // Layout gives the view its 720 px width; valid must be true afterwards before the
        // conversions mean anything.
        view.layout(0, 0, 720, 300);
        assertTrue(view.valid);

        // 20 dp a second at density 2; frames are 576 samples at 22050 Hz.
        double seconds = soundFile.getNumFrames() * 576 / 22050.0;
        assertEquals((int) (seconds * 40), view.getMaxPos());
        // 15 s × 40 = 600 px; 601 px / 40 = 15.025 s, which is 15025 ms and maps back to 601; 10 s
        // × 22050 / 576 = 382.8, expected as 383 frames.
        assertEquals(600, view.secondsToPixels(15.0));
        assertEquals(15.025, view.pixelsToSeconds(601), 1e-9);
        assertEquals(15025, view.pixelsToMillis(601));
        assertEquals(601, view.millisecondsToPixels(15025));
        assertEquals(383, view.secondsToFrames(10.0));

        // Zooming in doubles every position and keeps the start marker on screen where it was;
        // zooming out and back in gives the same pixels, odd ones included.
        view.setParameters(90, 601, 50);
        view.zoomIn();
        assertEquals(180, view.getStart());
        assertEquals(1202, view.getEnd());
        assertEquals(140, view.getOffset());
        assertEquals(AppConfig.defaultZoom + 1, AppConfig.zoomLevel);
        view.zoomOut();
        // Two steps out halve 1202 to 601 and then to 300.5, expected as 301; zooming back in must
        // give 601, not 602, so the end stays at 15.025 s.
        view.zoomOut();
        assertEquals(301, view.getEnd());
        view.zoomIn();
        assertEquals(601, view.getEnd());
        assertEquals(15.025, view.pixelsToSeconds(view.getEnd()), 1e-9);

        // Climbs to the highest level; one more zoomIn must leave it there, and a negative level
        // is clamped to 0, where zooming out is refused.
        while (view.canZoomIn()) {
            view.zoomIn();
        }
        int level = view.getZoomLevel();
        view.zoomIn();
        assertEquals(level, view.getZoomLevel());
        view.setZoomLevel(-3);
        assertEquals(0, view.getZoomLevel());
        assertFalse(view.canZoomOut());
    }

    private static void settle() {
        // Advancing 300 ms of simulated time runs delayed tasks posted by the editor as well as
        // immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Screen x of the start marker's line: 46 dp from its left. */
    private static int markerLine(MarkerView marker, WaveformView waveform) {
        // At density 2 the 46 dp inset is 92 px; getLeft is in the parent's coordinates, so the
        // result is a screen position.
        return marker.getLeft() + (int) (46 * marker.getResources().getDisplayMetrics().density);
    }

    /** Position of the end marker's line: 48 dp from its right. */
    private static int endLine(MarkerView marker, WaveformView waveform) {
        // At density 2 this inset is 96 px; adding the offset turns the screen position into a
        // waveform pixel, unlike markerLine.
        return marker.getRight() - (int) (48 * marker.getResources().getDisplayMetrics().density)
                + waveform.getOffset();
    }

    /** The mean height of the selected waveform's lines from column from to column to. */
    private static int lineHeight(Bitmap bitmap, int from, int to) {
        // Counts pixels in the selected waveform colour and integer-divides by the number of
        // columns, so a mean under one pixel comes out as 0.
        int count = 0;
        for (int x = from; x < to; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == 0xFF1565C0) {
                    count++;
                }
            }
        }
        return count / (to - from);
    }

    private static void drag(View view, float fromX, float toX) {
        // All four events share one down time and are 50 ms apart, with a halfway move so the
        // marker sees a continuous drag; x is in the marker's own coordinates, so only the 90 px
        // difference matters.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, toX, 10, 0));
        settle();
    }
}
