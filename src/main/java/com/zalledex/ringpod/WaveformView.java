/*
 * Turns an AudioEditor's per-frame gains into amplitudes from 0 to 1 once, then on each draw
 * paints them as vertical bars around the middle row, mapping pixels to frames through the current
 * pixels per second. Touch input only goes out to the Listener as drags, flings, taps and pinch
 * steps; the view changes no positions on touch itself, and the listener must be set before the
 * first touch. Selection, offset and cursor are held in pixels, while AppConfig holds the
 * selection in milliseconds and the zoom level, which rescaling uses to restore exact positions.
 */
package com.zalledex.ringpod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalledex.ringpod.soundfile.AudioEditor;
import com.zalledex.ringpod.util.AppConfig;

import java.util.Arrays;

/**
 * Draws the waveform of a loaded AudioEditor, one line a pixel from the frames' gains, with the
 * selection, the playback cursor and a time scale. All positions are pixels at the current zoom;
 * the zoom levels are fixed scales in dp per second, so a zoom step doubles or halves them.
 */
public class WaveformView extends View {
    /**
     * Callbacks through which the view hands its gestures and redraws to its owner. Drag positions
     * are raw x coordinates in view pixels, and onFling gets the horizontal velocity.
     */
    public interface Listener {
        void onWaveformDragStart(float x);

        void onWaveformDragMove(float x);

        void onWaveformDragEnd();

        void onFling(float x);

        void onFlingEnd();

        void onWaveformTap();

        void onWaveformMeasured();

        void onZoomIn();

        void onZoomOut();
    }

    // dp per second of each zoom level, most zoomed out first.
    private static final double[] ZOOM_SCALES = {1.25, 2.5, 5, 10, 20, 40, 80, 160, 320};

    // Set false by the activity, or here, when the waveform can't be built.
    public boolean valid;

    private AudioEditor soundFile;
    /**
     * Per-frame amplitude from 0 to 1, one entry per frame. It is null before a sound file is set
     * or after running out of memory, and then the view draws only its background.
     */
    private double[] gains;
    /**
     * Frames per second of the sound file; for example, 44100 Hz over 1152 samples per frame gives
     * about 38.28.
     */
    private double framesPerSecond;
    /**
     * Index into ZOOM_SCALES, always clamped to its bounds.
     */
    private int zoomLevel;
    private float density = 1.0f;
    private boolean initialized;

    /**
     * Selection edges and the scroll offset are pixels at the current zoom, counted from the start
     * of the audio; offset is the audio pixel shown at the view's left edge.
     */
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    /**
     * Playback cursor in pixels, or -1 when there is none; rescaling leaves a negative value as it
     * is.
     */
    private int playbackPos = -1;

    private Listener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Set by a fling during the current touch, so its ACTION_UP reports the fling end instead of a
     * drag end.
     */
    private boolean flung;
    /**
     * Finger span at the last zoom step, the baseline from which the next step is measured.
     */
    private float zoomStartSpan;

    private final Paint backgroundPaint = new Paint();
    private final Paint selectedBackgroundPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint selectedLinePaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final Paint timePaint = new Paint();

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);

        backgroundPaint.setColor(0xFFECEFF1);
        selectedBackgroundPaint.setColor(0xFFBBDEFB);
        linePaint.setColor(0xFF90A4AE);
        selectedLinePaint.setColor(0xFF1565C0);
        gridPaint.setColor(0xFFCFD8DC);
        markerPaint.setColor(0xFF3F51B5);
        playbackPaint.setColor(0xFFE53935);
        timePaint.setColor(0xFF455A64);
        timePaint.setAntiAlias(true);
        // Applies the real display density before any sound file is set, which also sizes the time
        // labels.
        setDensity(getResources().getDisplayMetrics().density);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                flung = true;
                listener.onFling(vx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onWaveformTap();
                return false;
            }
        });

        // A pinch zooms one step each time the finger span grows or shrinks by half.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                zoomStartSpan = d.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float span = d.getCurrentSpan();
                // A pinch that starts at 200 px asks for a zoom in once the span passes 300 px,
                // and that span becomes the new baseline, so a second step needs more than 450 px.
                // Shrinking asks for a zoom out once the span falls below two thirds of the
                // baseline, for example under 200 px from 300. The bounds checks keep requests
                // from going past either end of the table.
                if (span - zoomStartSpan > zoomStartSpan / 2 && canZoomIn()) {
                    listener.onZoomIn();
                    zoomStartSpan = span;
                } else if (zoomStartSpan - span > span / 2 && canZoomOut()) {
                    listener.onZoomOut();
                    zoomStartSpan = span;
                }
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first; while a pinch is running, events stop here so
        // that no drag or fling is reported during the zoom.
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) {
            return true;
        }
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the fling flag left over from the previous gesture.
                flung = false;
                listener.onWaveformDragStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformDragMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A fling has already handed the scroll to the activity, so it is not a drag end
                // (a short one would count as a tap).
                if (flung) {
                    listener.onFlingEnd();
                } else {
                    listener.onWaveformDragEnd();
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Takes the frames' gains as amplitudes scaled to 0..1, and starts at the zoom level kept in
     * AppConfig. Undecoded MP3 and AAC frames give their global gain, a step of which is a quarter
     * power of two in amplitude, and a lone frame's global gain can jump, so each is the median of
     * five; decoded audio and WAV give the RMS of the samples. The scale's top is the gain that 99%
     * of the frames stay under, so that a few odd frames don't flatten the rest.
     */
    public void setSoundFile(AudioEditor soundFile) {
        this.soundFile = soundFile;
        // Computed before the try, so pixel conversions still work if building the gains fails.
        framesPerSecond = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
        // Stays false unless gains are built for at least one frame.
        valid = false;
        try {
            int numFrames = soundFile.getNumFrames();
            // Arrays.copyOf trims or zero-pads the editor's gain array to exactly numFrames
            // entries.
            int[] frameGains = Arrays.copyOf(soundFile.getFrameGains(), numFrames);
            // Without decoded samples, and outside WAV, the values are encoded global gains, which
            // get median filtering and an exponential scale below.
            boolean globalGains = soundFile.getSamples() == null && !soundFile.getFormat().equals("WAV");
            if (globalGains && numFrames >= 5) {
                int[] window = new int[5];
                int[] medians = new int[numFrames];
                for (int i = 0; i < numFrames; i++) {
                    // The window is five frames centred on i and slid inward at the ends: with 10
                    // frames, i = 0 uses frames 0 to 4 and i = 9 uses frames 5 to 9. Files with
                    // fewer than five frames skip the filter.
                    int from = Math.max(0, Math.min(i - 2, numFrames - 5));
                    System.arraycopy(frameGains, from, window, 0, 5);
                    Arrays.sort(window);
                    medians[i] = window[2];
                }
                frameGains = medians;
            }
            gains = new double[numFrames];
            // The sorted copy is only used to read the 99th percentile. With 200 frames the top is
            // sorted[198]; with up to 100 frames it is the largest gain.
            int[] sorted = Arrays.copyOf(frameGains, numFrames);
            Arrays.sort(sorted);
            // At least 1, so the linear division never divides by zero, and an all-zero linear
            // file gives zero gains.
            double max = numFrames > 0 ? Math.max(1, sorted[numFrames * 99 / 100]) : 1;
            for (int i = 0; i < numFrames; i++) {
                // Global gains map exponentially: a frame at the top gives 1, four steps below
                // gives 0.5 and eight below gives 0.25. Linear gains are divided by the top.
                // Anything above the top is clipped to 1.
                double gain = globalGains ? Math.pow(2, (frameGains[i] - max) / 4) : frameGains[i] / max;
                gains[i] = Math.min(1, gain);
            }
            valid = numFrames > 0;
        } catch (OutOfMemoryError e) {
            gains = null;
        }
        // The stored zoom is clamped in case AppConfig holds a level outside the table; it is
        // assigned directly, so no positions are rescaled here.
        zoomLevel = Math.max(0, Math.min(ZOOM_SCALES.length - 1, AppConfig.zoomLevel));
        initialized = true;
        invalidate();
    }

    /**
     * Screen density, which scales the zoom levels and the time scale text.
     */
    public void setDensity(float density) {
        // The old scale is read before the density changes, so that rescale can move positions by
        // the ratio of new to old.
        double oldScale = pixelsPerSecond();
        this.density = density;
        timePaint.setTextSize(12 * density);
        rescale(oldScale);
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_SCALES.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        // Moves one step. setZoomLevel clamps, so a call past either end leaves the level
        // unchanged and rescale returns early.
        setZoomLevel(zoomLevel + 1);
    }

    public void zoomOut() {
        setZoomLevel(zoomLevel - 1);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Changes the scale and moves start, end, offset and cursor so they keep their times. The
     * offset keeps the start marker where it is on screen, or the middle of the view when the
     * marker is off screen.
     */
    public void setZoomLevel(int level) {
        double oldScale = pixelsPerSecond();
        zoomLevel = Math.max(0, Math.min(ZOOM_SCALES.length - 1, level));
        // Stored in AppConfig so that the next setSoundFile starts at this zoom.
        AppConfig.zoomLevel = zoomLevel;
        rescale(oldScale);
    }

    private void rescale(double oldScale) {
        // Ratio of the new scale to the old one: 2 for one step in, 0.5 for one step out. An
        // unchanged scale leaves everything as it is.
        double factor = pixelsPerSecond() / oldScale;
        if (factor == 1) {
            return;
        }
        // Screen x of the start marker before rescaling.
        int anchor = selectionStart - offset;
        // getWidth is 0 before layout, so at that point only an anchor of 0 counts as on screen.
        boolean startOnScreen = anchor >= 0 && anchor <= getWidth();
        if (!startOnScreen) {
            anchor = getWidth() / 2;
        }
        // The selection comes back from its time in AppConfig (ms), so zooming out and in again
        // gives back the same pixels.
        selectionStart = keptPosition(selectionStart, AppConfig.selectionStart, oldScale, factor);
        selectionEnd = keptPosition(selectionEnd, AppConfig.selectionEnd, oldScale, factor);
        if (startOnScreen) {
            // At factor 2 with a width of 1000, a start of 500 and an offset of 300 put the marker
            // at x 200. The start becomes 1000 and the offset 800, so the marker stays at x 200.
            offset = selectionStart - anchor;
        } else {
            // The audio pixel under the anchor is scaled and kept under it: an offset of 1500 with
            // an anchor of 500 becomes 2000 * 2 - 500 = 3500.
            offset = (int) Math.round((offset + anchor) * factor) - anchor;
        }
        // Clamped so that the view never scrolls before the start or past the end of the audio.
        offset = Math.max(0, Math.min(getMaxPos(), offset));
        if (playbackPos >= 0) {
            playbackPos = (int) Math.round(playbackPos * factor);
        }
        invalidate();
    }

    /**
     * Uses the stored milliseconds only when they still round to the current pixel, that is, when
     * the pixel came from them. For example, 1234 ms at 40 px/s rounds to 49, and at 80 px/s it
     * recomputes to 99, where doubling 49 would give 98. Any other pixel is just scaled by the
     * factor.
     */
    private int keptPosition(int pos, int millis, double oldScale, double factor) {
        if ((int) (millis * oldScale / 1000.0 + 0.5) == pos) {
            return millisecondsToPixels(millis);
        }
        return (int) Math.round(pos * factor);
    }

    public int getMaxPos() {
        if (gains == null) {
            return 0;
        }
        // Length of the audio in pixels: frames over frames per second gives seconds, which are
        // multiplied by pixels per second. For example, 3829 frames at 44100 Hz and 1152 samples
        // per frame last about 100 s, which is 4000 px at 40 px/s.
        return (int) (gains.length / framesPerSecond * pixelsPerSecond());
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The selection and the scroll offset in pixels. The selection's times go to AppConfig, in ms,
     * when they have moved by a pixel or more.
     */
    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
        // Millisecond times are written only when the pixel disagrees with them. At 40 px/s a
        // stored 1234 ms shows as pixel 49, so passing 49 again keeps 1234 ms, while passing 50
        // stores 1250 ms. Without a sound file nothing is written.
        if (hasSoundFile()) {
            if (millisecondsToPixels(AppConfig.selectionStart) != start) {
                AppConfig.selectionStart = pixelsToMillis(start);
            }
            if (millisecondsToPixels(AppConfig.selectionEnd) != end) {
                AppConfig.selectionEnd = pixelsToMillis(end);
            }
        }
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /**
     * The level's dp rate times the density; level 4, which is 20 dp/s, at density 2 gives 40
     * px/s.
     */
    private double pixelsPerSecond() {
        return ZOOM_SCALES[zoomLevel] * density;
    }

    public double pixelsToSeconds(int pixels) {
        if (!hasSoundFile()) {
            return 0;
        }
        return pixels / pixelsPerSecond();
    }

    /**
     * These conversions round to nearest by adding 0.5 before truncating, which holds for
     * non-negative values.
     */
    public int pixelsToMillis(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * pixelsPerSecond() + 0.5);
    }

    public int millisecondsToPixels(int msecs) {
        return (int) (msecs * pixelsPerSecond() / 1000.0 + 0.5);
    }

    /**
     * Frames depend only on the seconds and the file's frame rate, not on the zoom.
     */
    public int secondsToFrames(double seconds) {
        return (int) (seconds * framesPerSecond + 0.5);
    }

    /**
     * The gain drawn at a pixel: the loudest frame under it, or between two frames when a frame
     * is wider than a pixel.
     */
    private double gainAt(int pos) {
        // About 38.28 frames per second at 40 px/s is 0.96 frames per pixel, so neighbouring
        // frames are interpolated. At 10 px/s each pixel covers about 3.8 frames and takes their
        // maximum.
        double framesPerPixel = framesPerSecond / pixelsPerSecond();
        double first = pos * framesPerPixel;
        int frame = (int) first;
        // Pixels past the last frame draw nothing.
        if (frame >= gains.length) {
            return 0;
        }
        if (framesPerPixel < 1) {
            // The last frame interpolates with itself, so it gives its own gain.
            int next = Math.min(frame + 1, gains.length - 1);
            return gains[frame] + (gains[next] - gains[frame]) * (first - frame);
        }
        // Covers frames from the first up to, but not including, the one at the next pixel's
        // start, bounded by the end of the array.
        int last = Math.min((int) (first + framesPerPixel), gains.length);
        double gain = gains[frame];
        for (int i = frame + 1; i < last; i++) {
            gain = Math.max(gain, gains[i]);
        }
        return gain;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);

        if (gains != null) {
            int center = height / 2;
            int maxPos = getMaxPos();
            // Drawing stops where the audio ends; once the view is scrolled past the end this is
            // zero or negative and no bars are drawn.
            int end = Math.min(width, maxPos - offset);
            // The selection background is clipped to the part visible in both the view and the
            // audio.
            int selectedFrom = Math.max(0, selectionStart - offset);
            int selectedTo = Math.min(end, selectionEnd - offset);
            if (selectedTo > selectedFrom) {
                canvas.drawRect(selectedFrom, 0, selectedTo, height, selectedBackgroundPaint);
            }

            // A grid line and a label every so many seconds, at least 60 dp apart.
            int[] steps = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600};
            // Falls back to the largest step when no step is wide enough.
            int step = steps[steps.length - 1];
            for (int s : steps) {
                // The test amounts to s times the dp rate being at least 60. At 20 dp/s that picks
                // 5 s (100 dp); at 1.25 dp/s it picks 60 s (75 dp).
                if (s * pixelsPerSecond() >= 60 * density) {
                    step = s;
                    break;
                }
            }
            // First grid second at or after the left edge, rounded up to a multiple of step: an
            // offset of 130 px at 40 px/s is 3.25 s, so with 5 s steps the first line is at 5 s.
            int firstSecond = (int) Math.ceil(pixelsToSeconds(offset) / step) * step;
            for (int second = firstSecond; ; second += step) {
                int x = secondsToPixels(second) - offset;
                if (x >= end) {
                    break;
                }
                canvas.drawRect(x, 0, x + 1, height, gridPaint);
            }

            for (int x = 0; x < end; x++) {
                int pos = x + offset;
                // A zero gain still draws a one-pixel line on the centre row; a gain of 1 reaches
                // from row 1 down to row 2 * center.
                int half = (int) (gainAt(pos) * (center - 1));
                // Pixels in the half-open range from start to end get the selected colour.
                Paint paint = pos >= selectionStart && pos < selectionEnd ? selectedLinePaint : linePaint;
                canvas.drawRect(x, center - half, x + 1, center + 1 + half, paint);
            }

            // Both markers are one dp wide and drawn inside the selection: the start marker to the
            // right of its edge and the end marker to the left of its edge.
            canvas.drawRect(selectionStart - offset, 0, selectionStart - offset + density, height, markerPaint);
            canvas.drawRect(selectionEnd - offset - density, 0, selectionEnd - offset, height, markerPaint);

            // The cursor is drawn only when it falls inside the view; -1 fails the first test
            // whenever offset is 0 or more.
            if (playbackPos >= offset && playbackPos - offset < width) {
                canvas.drawRect(playbackPos - offset, 0, playbackPos - offset + density, height, playbackPaint);
            }

            // The labels last, over the waveform, so that loud audio leaves them readable.
            for (int second = firstSecond; secondsToPixels(second) - offset < end; second += step) {
                // Labels of a minute or more read as minutes and seconds, so 125 becomes 2:05;
                // shorter ones show plain seconds. Each label sits 2 dp right of its line and 4 dp
                // above the bottom.
                String label = second >= 60 ? String.format("%d:%02d", second / 60, second % 60) : "" + second;
                canvas.drawText(label, secondsToPixels(second) - offset + 2 * density, height - 4 * density, timePaint);
            }
        }

        // Each draw lets the activity take the next scroll and cursor step.
        if (listener != null) {
            listener.onWaveformMeasured();
        }
    }
}
