/*
 * Runs an audio editor screen that loads one file, draws its waveform with a start and an end
 * marker, plays parts of it and hands trim, middle-cut, copy, cut, paste, fade and save jobs to
 * worker threads. Loading is split across two threads. One runs a seek test and prepares a
 * MediaPlayer; the other decodes the file into an AudioEditor and posts finishLoading to
 * uiHandler. Marker and scroll state is kept in waveform pixels at the current zoom, and
 * waveformView turns it into seconds, milliseconds, frames or bytes only when playback or a job
 * needs them. Results come back through methods such as onSaveFinished, onCutComplete,
 * onCutSizeChecked, openForEdit, showSaveSuccessDialog and onCopyComplete; all but onSaveFinished
 * read pendingAction, and the clipboard is shared through static AppConfig fields. Playback goes
 * to AacPlayer or MediaPlayer as useAacPlayer decides once per load, and refreshDisplay moves the
 * playhead, eases or flings the scroll and places both marker views.
 */
package com.zalledex.ringpod;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.wav.WavTag;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import com.zalledex.ringpod.soundfile.AudioEditor;
import com.zalledex.ringpod.util.AppConfig;
import com.zalledex.ringpod.util.EmailSender;
import com.zalledex.ringpod.util.FileUtils;
import com.zalledex.ringpod.util.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;

/**
 * The activity for the ringdroid editor UI and controller.
 */
public class RingdroidEditActivity extends Activity
        implements MarkerView.Listener, WaveformView.Listener {
    /**
     * Wall-clock time in ms when loadAudioFile began; it is set together with lastProgressTime at
     * the start of each load.
     */
    private long loadStartTime;

    /**
     * Time of the last progress-bar update. The progress listener redraws only after more than 100
     * ms have passed, so a decoder that reports every few ms causes at most about ten updates a
     * second.
     */
    private long lastProgressTime;

    /**
     * Result of SeekTestHelper.check, written on the load thread. While it is false,
     * startPlaybackAt gives MediaPlayer a whole file rather than a byte range, and positions then
     * need no offset.
     */
    private boolean seekable;

    /**
     * Created on the UI thread in setupAndLoad. Background threads post error dialogs and
     * finishLoading through it, and it also runs updateTimeRunnable every 100 ms plus short
     * delayed refreshes.
     */
    Handler uiHandler;

    /**
     * True while decoding may continue. Cancelling the progress dialog clears it, and the progress
     * listener returns it to the decoder. When decoding ends with it false, the decode thread
     * finishes the activity instead of posting finishLoading.
     */
    private boolean isLoading;
    private AlertDialog alertDialog;
    /**
     * Decoded audio, set by the decode thread and null until then. Playback, saving and every
     * editing action read its format, byte offsets and temp-file flag.
     */
    AudioEditor soundFile;
    WaveformView waveformView;

    /**
     * Path of the file being edited, taken from the intent in onCreate. The literal "record" means
     * a recording is requested first, and the load waits for onActivityResult.
     */
    String filePath;
    String extraFilePath;
    /**
     * When set, MediaPlayer's error listener reloads from this path instead of inputFile while in
     * middle mode.
     */
    String alternateSourcePath;
    /**
     * Save type chosen in the name dialog. onSaveFinished maps 0 to music, 1 to alarm, 2 to
     * notification and 3 to ringtone, and FileUtils picks the target folder from it.
     */
    int ringtoneType;
    /**
     * Extension with its leading dot, such as ".mp3". The decode thread replaces it with ".m4a"
     * for input in an MP4 container, and canPaste compares it with the clipboard's extension.
     */
    String fileExtension;
    /**
     * Content uri of the last saved file. It is filled in only when the media scanner callback
     * runs, so right after a save it can still be null or hold an older file's uri.
     */
    private Uri savedUri;
    private String artist;
    private String album;
    private int trackNumber;
    private String title;
    private String year;
    /**
     * File object for filePath; every MediaPlayer fallback reopens it by absolute path.
     */
    private File inputFile;
    /**
     * Chosen by the decode thread. When true, every play, seek and position read goes to
     * audioPlayer; startPlaybackAt still prepares MediaPlayer but does not start it.
     */
    private boolean useAacPlayer;

    Configuration lastConfiguration;

    ProgressDialog progressDialog;

    /**
     * Display density from setupViews; the marker offsets and margins below are dp values
     * multiplied by it.
     */
    private float density;
    /**
     * Horizontal correction, in pixels, between a marker's position and its view's left edge.
     * refreshDisplay subtracts startMarkerOffset for the start marker and adds endMarkerOffset for
     * the end marker.
     */
    private int startMarkerOffset;
    private int endMarkerOffset;

    /**
     * Measured width of the waveform view. Half of it is the shift that centres a position on
     * screen, as used by setTargetOffset and the scroll-to-marker helpers.
     */
    private int waveformWidth;
    private int topMargin;
    private int bottomMargin;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    /**
     * True while a finger drags the waveform or a marker. While it is set, setTargetOffset ignores
     * requests and refreshDisplay neither eases nor flings the scroll.
     */
    private boolean isDragging;
    /**
     * Scroll position that refreshDisplay eases scrollOffset toward. setTargetOffset clamps it to
     * the range 0 to maxPosition minus half the view width.
     */
    private int targetOffset;
    /**
     * Fling speed in pixels. Each refreshDisplay call scrolls by a thirtieth of it and moves it 80
     * closer to zero until it stops.
     */
    private int flingVelocity;
    /**
     * Touch x at the start of a drag. Waveform and marker moves work from the distance to this
     * point, not from the previous touch event.
     */
    private float dragStartX;
    private int dragStartOffset;
    private long dragStartTime;
    private int dragStartStartPos;
    private int dragStartEndPos;

    private TextView startText, clipLengthText;
    private TextView endText;
    private TextView infoText;
    private AacPlayer audioPlayer;
    private boolean isPlaying;

    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton fastForwardButton;
    private ImageButton zoomInButton, zoomOutButton;
    private ImageButton startPlusButton, startMinusButton;
    private ImageButton endPlusButton, endMinusButton;
    private ImageButton pinStartButton;
    private ImageButton pinEndButton;
    private MediaPlayer mediaPlayer;
    /**
     * Playback window in milliseconds of source time; refreshDisplay stops playback once the
     * position reaches playEndMs.
     */
    private int playStartMs;
    private int playEndMs;

    /**
     * Last waveform pixel, which is the length of the audio at the current zoom; markers and
     * scroll are clamped to it.
     */
    int maxPosition;
    /**
     * Selection markers in waveform pixels at the current zoom. A zoom change reads both back from
     * waveformView because their pixel values change with the scale.
     */
    int startPosition;
    int endPosition;
    /**
     * Last playback position in milliseconds, stored by refreshDisplay during playback. The zoom
     * and pin buttons use it to place the playhead or a marker when nothing is playing.
     */
    private int playPosition;
    /**
     * Waveform pixel shown at the left edge of the view.
     */
    private int scrollOffset;

    /**
     * Marker values last written into the start and end time fields; -1 forces updateTimeRunnable
     * to rewrite the text on its next pass.
     */
    private int lastDisplayedStartPos;
    private int lastDisplayedEndPos;
    /**
     * Milliseconds added to MediaPlayer's position to get source time. It equals playStartMs when
     * the player was given only a byte range beginning there, and 0 when it plays a whole file.
     */
    private int playbackOffset;
    String outputPath;
    /**
     * Path of a recording received in onActivityResult; onDestroy deletes that file and its
     * sourceUri media entry.
     */
    private String copiedFilePath;
    /**
     * Set when a marker is moved by key steps and cleared on touch end or fling end; while it is
     * set, onWaveformMeasured skips its refresh.
     */
    private boolean markerMoved;
    private Uri sourceUri;
    /**
     * Read from the intent extra, defaulting to true. When true, filePath is the data uri's path
     * and a finished save ends the activity. When false, the uri string itself is used as the
     * path.
     */
    private boolean wasGetContentIntent;
    private String fileInfo = "";

    private Thread loadThread;
    private Thread saveThread;
    /**
     * Zoom level picked with the zoom buttons, or -1 when none was picked; setupViews applies it
     * to the new waveform view after a rotation.
     */
    private int savedZoomLevel = -1;

    LinearLayout trimTabButton;
    LinearLayout middleTabButton;
    LinearLayout pasteTabButton;

    /**
     * Current tab: MODE_TRIM keeps the selection, MODE_MIDDLE removes it and MODE_PASTE inserts
     * the clipboard. Playback, saving and the fade menu item all branch on it.
     */
    int editMode = MODE_TRIM;
    /**
     * Progress of a middle-mode preview. SUB_FIRST plays the part before the start marker,
     * SUB_SECOND the part after the end marker, and stopPlayback chains from the first part to the
     * second.
     */
    private int subMode = SUB_NONE;
    /**
     * Mode and sub-mode values are plain static ints compared with ==.
     */
    private static int MODE_TRIM = 0;
    static int MODE_MIDDLE = 1;
    static int MODE_PASTE = 2;

    private static int SUB_NONE = 0;
    private static int SUB_FIRST = 1;
    private static int SUB_SECOND = 2;

    /**
     * RingtoneManager type waiting for the write-settings permission, or 0 when nothing waits. It
     * is set just before the settings screen opens and is applied or dropped in onResume.
     */
    private int pendingDefaultType = 0;

    /**
     * Outcome code the result callbacks check. AppConfig.ACTION_NONE takes the success path and
     * the error codes show a toast; most callbacks reset it to ACTION_NONE afterwards.
     */
    int pendingAction;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Shared buffer and Formatter for formatDuration, which clears the builder before each use.
     * The returned String is a separate copy, so callers keep their text after the next call.
     */
    static StringBuilder formatBuilder = new StringBuilder();
    static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    static final Object[] formatArgs = new Object[5];

    /**
     * Shows the About dialog with the package's version name, or "unknown" when the package
     * manager cannot find the package.
     */
    public static void showAboutDialog(Activity activity) {
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_title)
                .setMessage(activity.getString(R.string.about_text, versionName))
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(true)
                .show();
    }

    // Copy action
    private void copy() {
        // Playback stops first so the player is idle while the copy job reads the file.
        if (isPlaying) {
            stopPlayback();
        }

        // A spinner that cannot be cancelled blocks further input while the job runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The selection goes from pixels to seconds to frames. For example, if 100 pixels stand
        // for one second, markers at 250 and 700 pixels give 2.5 s and 7.0 s and a 4.5 s duration,
        // and then the frame numbers the thread copies between.
        double startTime = waveformView.pixelsToSeconds(startPosition);
        double endTime = waveformView.pixelsToSeconds(endPosition);
        int startFrame = waveformView.secondsToFrames(startTime);
        int endFrame = waveformView.secondsToFrames(endTime);
        double duration = endTime - startTime;

        // The thread receives the activity together with the frame range and the selection length
        // in seconds.
        CopyAudioThread copyThread = new CopyAudioThread(this, startFrame, endFrame, duration);
        copyThread.start();
    }

    // Cut action
    private void cut(int playFromPosition, boolean saveToOriginal) {
        // Prepares the same way as copy. playFromPosition and saveToOriginal are passed on to
        // TempFileWriteThread, and the options menu calls this with 0 and false.
        if (isPlaying) {
            stopPlayback();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        double startTime = waveformView.pixelsToSeconds(startPosition);
        double endTime = waveformView.pixelsToSeconds(endPosition);
        int startFrame = waveformView.secondsToFrames(startTime);
        int endFrame = waveformView.secondsToFrames(endTime);
        double duration = endTime - startTime;

        TempFileWriteThread cutThread = new TempFileWriteThread(this, startFrame, endFrame, saveToOriginal, playFromPosition, duration);
        cutThread.start();
    }

    // Fade in/out action
    private void showFadeDialog() {
        // Fading is offered only for MP3 input. Other formats get a failure dialog whose OK button
        // does nothing beyond closing it.
        if (!soundFile.getFormat().equals("MP3")) {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getResources().getText(R.string.fade_only_support_mp3))
                    .setPositiveButton(
                            R.string.fade_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .setCancelable(false)
                    .show();

            return;
        }

        new FadeDialog(this).show();
    }

    // Paste
    private void paste(boolean saveToOriginal) {
        if (isPlaying) {
            stopPlayback();
        }

        // Only the end marker is used here. Its frame goes to the save thread together with the
        // whole file's length in seconds; the start marker plays no part.
        double endTime = waveformView.pixelsToSeconds(endPosition);
        int endFrame = waveformView.secondsToFrames(endTime);

        double totalDuration = waveformView.pixelsToSeconds(maxPosition);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        TempFileSaveThread tempFileSaveThread =
                new TempFileSaveThread(this, endFrame, saveToOriginal, totalDuration);
        tempFileSaveThread.start();
    }

    /**
     * Toggles playback. It is synchronized together with startPlaybackAt, stopPlayback and
     * refreshDisplay, so changes to player state happen one at a time.
     */
    private synchronized void playFrom(int startPos, boolean fromDrag) {
        // Toggle playback on/off
        if (isPlaying) {
            stopPlayback();
        } else {
            // Returns quietly while the load thread has not yet created the MediaPlayer, or, for
            // MP4 playback, while the decode thread has not yet made audioPlayer.
            if (mediaPlayer == null) {
                return;
            }
            if (useAacPlayer && audioPlayer == null) {
                return;
            }

            // Trim plays from startPos directly. Middle mode first marks SUB_FIRST, so
            // startPlaybackAt plays the part before the start marker and stopPlayback can continue
            // after the end marker. Paste mode does not play: if the clipboard fits, it runs
            // paste(true) instead.
            if (editMode == MODE_TRIM) {
                startPlaybackAt(startPos, fromDrag);
            } else if (editMode == MODE_MIDDLE) {
                subMode = SUB_FIRST;
                startPlaybackAt(startPos, fromDrag);
            } else if (editMode == MODE_PASTE) {
                if (!canPaste()) {
                    Toast.makeText(this, getText(R.string.paste_error_text), Toast.LENGTH_SHORT).show();
                    return;
                }

                paste(true);
            }
        }
    }

    private void save(boolean isSaveAs) {
        // Paste mode with an unusable clipboard is refused before any state changes.
        if (editMode == MODE_PASTE && !canPaste()) {
            Toast.makeText(this, getText(R.string.paste_error_text), Toast.LENGTH_SHORT).show();
            return;
        }

        // Setting SUB_SECOND before stopPlayback keeps a middle-mode preview from chaining into
        // its second part.
        subMode = SUB_SECOND;

        if (isPlaying) {
            stopPlayback();
        }

        RingdroidEditActivity activity = this;

        // Without a temp file, or for Save As, the name dialog asks for a title and type and
        // answers through the Message: obj is the title and arg1 the ringtone type. With a temp
        // file and a plain save, the result is saved as type 0 under the name "temp", which
        // getOutputPath sends to the temp path.
        if (!soundFile.hasTempFile() || isSaveAs) {
            Handler handler = new Handler() {
                public void handleMessage(Message response) {
                    activity.finish();
                }
            };

            Message message = Message.obtain(new Handler() {
                public void handleMessage(Message response) {
                    CharSequence newTitle = (CharSequence) response.obj;
                    ringtoneType = response.arg1;

                    saveWithName(newTitle, isSaveAs);
                }
            });

            new SaveNameDialog(this, getResources(), title, message).show();
        } else {
            ringtoneType = 0;
            saveWithName("temp", isSaveAs);
        }
    }

    private synchronized void startPlaybackAt(int startPosition, boolean fromDrag) {
        try {
            // Sets playStartMs and playEndMs from where the tap lies relative to the markers and
            // the mode, points the player at the file or a byte range of it, and starts playback.
            // In trim mode with markers at 2 s and 5 s, a tap at 3 s plays 3000 to 5000 ms, and a
            // tap at 1 s plays 1000 to 2000 ms.
            playStartMs = waveformView.pixelsToMillis(startPosition);

            if (startPosition < this.startPosition) {
                // Before the start marker: trim and the first middle part play up to the start
                // marker. A later middle part jumps instead to the stretch from the end marker to
                // the end of the file.
                if (editMode == MODE_TRIM) {
                    playEndMs = waveformView.pixelsToMillis(this.startPosition);
                } else if (editMode == MODE_MIDDLE) {
                    if (subMode == SUB_FIRST) {
                        playEndMs = waveformView.pixelsToMillis(this.startPosition);
                    } else {
                        playStartMs = waveformView.pixelsToMillis(this.endPosition);
                        playEndMs = waveformView.pixelsToMillis(maxPosition);
                    }
                }
            } else if (startPosition > this.endPosition) {
                // After the end marker, every mode plays to the end of the file. In middle mode
                // this is allowed only as the first part, which then counts as the second part so
                // stopPlayback does not chain again.
                if (editMode == MODE_MIDDLE) {
                    // Only the first part of a middle cut may jump past the end marker
                    if (subMode != SUB_FIRST) {
                        return;
                    }
                    subMode = SUB_SECOND;
                    playStartMs = waveformView.pixelsToMillis(startPosition);
                }

                playEndMs = waveformView.pixelsToMillis(maxPosition);
            } else {
                // Inside the selection: trim plays to the end marker, while middle mode skips the
                // selection and plays from the end marker to the end of the file.
                if (editMode == MODE_TRIM) {
                    playEndMs = waveformView.pixelsToMillis(this.endPosition);
                } else if (editMode == MODE_MIDDLE) {
                    if (subMode == SUB_FIRST) {
                        playStartMs = waveformView.pixelsToMillis(this.endPosition);
                        playEndMs = waveformView.pixelsToMillis(maxPosition);
                        subMode = SUB_SECOND;
                    } else if (subMode == SUB_SECOND) {
                        playStartMs = waveformView.pixelsToMillis(this.endPosition);
                        playEndMs = waveformView.pixelsToMillis(maxPosition);
                    }
                }
            }

            // Reset here so each path below starts from whole-file timing unless a byte range is
            // set up.
            playbackOffset = 0;

            // Milliseconds go to seconds, then frames, then byte offsets in the file. A negative
            // offset means soundFile could not map the frame, which sends playback down the
            // whole-file path.
            int startFrame = waveformView.secondsToFrames(playStartMs * 0.001);
            int endFrame = waveformView.secondsToFrames(playEndMs * 0.001);
            int startByte = soundFile.getByteOffset(startFrame);
            int endByte = soundFile.getByteOffset(endFrame);

            // The whole file plays when the seek test failed or an offset is unknown.
            if (!seekable || startByte < 0 || endByte < 0) {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(inputFile.getAbsolutePath());
                mediaPlayer.prepare();
                playbackOffset = 0;
            } else {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // A temp file from an earlier edit is read from its first byte for endByte
                    // minus startByte bytes, while the original is read from startByte. Playback
                    // started by a waveform tap always reads the original.
                    if (soundFile.hasTempFile() && !fromDrag) {
                        String currentPath = AppConfig.tempDir + "/" + "temp" + ".mp3";
                        File currentFile = new File(currentPath);
                        FileInputStream fis = new FileInputStream(currentFile.getAbsolutePath());
                        mediaPlayer.setDataSource(fis.getFD(), 0, endByte - startByte);
                        // MediaPlayer duplicates the descriptor inside setDataSource, so closing
                        // the stream straight afterwards does not affect playback.
                        fis.close();
                    } else {
                        FileInputStream fis = new FileInputStream(inputFile.getAbsolutePath());
                        mediaPlayer.setDataSource(fis.getFD(), startByte, endByte - startByte);
                        fis.close();
                    }
                    mediaPlayer.prepare();
                    // The player's time 0 is playStartMs in the source, so later position reads
                    // add this value back.
                    playbackOffset = playStartMs;
                } catch (Exception e) {
                    // If the byte range cannot be played, playback falls back to the whole
                    // original file with no offset.
                    System.out.println("Exception trying to play file subset");
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(inputFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    playbackOffset = 0;
                }
            }

            // AacPlayer seeks in source time, so it needs no offset and starts at once.
            if (useAacPlayer) {
                audioPlayer.setCompletionListener(new AacPlayer.CompletionListener() {
                    @Override
                    public synchronized void onCompletion() {
                        if (isPlaying) {
                            stopPlayback();
                        }
                    }
                });
                isPlaying = true;
                audioPlayer.seekTo(playStartMs);
                audioPlayer.play();
                refreshDisplay();
                updatePlayButton();
            } else {
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer arg0) {
                        if (isPlaying) {
                            stopPlayback();
                        }
                    }
                });

                // After an error the player is reloaded with a whole file and the offset is
                // cleared. Returning false makes MediaPlayer also call the completion listener,
                // which stops playback.
                mediaPlayer.setOnErrorListener(new OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            if (editMode == MODE_MIDDLE && alternateSourcePath != null) {
                                mediaPlayer.setDataSource(alternateSourcePath);
                            } else {
                                mediaPlayer.setDataSource(inputFile.getAbsolutePath());
                            }
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            System.out.println("IOException");
                        } catch (NullPointerException e) {
                            System.out.println("NullPointerException:" + e.getMessage());
                        }
                        playbackOffset = 0;

                        return false;
                    }
                });

                // When playback begins with a seek, it starts only once the seek has completed,
                // and the display and play button change at that point.
                mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        isPlaying = true;
                        mediaPlayer.start();
                        refreshDisplay();
                        updatePlayButton();
                    }
                });

                // With offset 0 the player holds a whole file and must first seek to playStartMs.
                // If the seek test failed but a temp file exists, the temp file is loaded instead,
                // treated as starting at playStartMs, and sought to 0. With a byte range the
                // player already starts at playStartMs and plays at once.
                if (playbackOffset == 0) {
                    if (!seekable && soundFile.hasTempFile() && !fromDrag) {
                        String currentPath = AppConfig.tempDir + "/temp.mp3";
                        File currentFile = new File(currentPath);
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(currentFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playbackOffset = playStartMs;
                        mediaPlayer.seekTo(0);
                    } else {
                        mediaPlayer.seekTo(playStartMs);
                    }
                } else {
                    isPlaying = true;
                    mediaPlayer.start();
                    refreshDisplay();
                    updatePlayButton();
                }
            }
        } catch (Exception e) {
            // Any failure ends in an error dialog whose OK button finishes the activity.
            showError(e, R.string.play_error);
        }
    }

    // Open app in Google Play Store
    private void openMarketPage() {
        try {
            // Stores the rated flag in the default shared preferences before opening the market
            // page; if no app handles the market uri, a toast appears instead.
            AppConfig.isRated = true;
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("is_rated_preference", AppConfig.isRated).apply();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String appName = "com.zalledex.ringpod";
            Uri address = Uri.parse("market://details?id=" + appName);

            intent.setData(address);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getText(R.string.visit_android_market_text), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void setupAndLoad() {
        // Record the current configuration
        lastConfiguration = getResources().getConfiguration();
        // Builds the views and starts the 100 ms time updater, then loads the file. If view setup
        // throws, the method returns before the updater starts and nothing is loaded. A "record"
        // path is loaded later, from onActivityResult.
        uiHandler = new Handler();

        try {
            setupViews();

        } catch (Exception e) {
            return;
        }
        uiHandler.postDelayed(updateTimeRunnable, 100);

        if (!filePath.equals("record")) {
            loadAudioFile();
        }
    }

    private void resetMarkers() {
        // Places the selection at 0 to 15 s; finishLoading then pulls the end marker back for
        // clips shorter than that.
        startPosition = waveformView.secondsToPixels(0.0);
        endPosition = waveformView.secondsToPixels(15.0);
    }

    private void saveWithName(CharSequence title, boolean isSaveAs) {
        double startTime;
        double endTime;
        int outputTime;
        // The MediaStore route is used only for Save As without a temp file and with a type
        // FileUtils supports. The single & evaluates all three operands.
        boolean useMediaStore = isSaveAs & !soundFile.hasTempFile() & FileUtils.isSupportedType(ringtoneType);

        startTime = waveformView.pixelsToSeconds(startPosition);
        endTime = waveformView.pixelsToSeconds(endPosition);

        int startFrame = waveformView.secondsToFrames(startTime);
        int endFrame = waveformView.secondsToFrames(endTime);

        // outputTime is the expected length in ms plus 500 ms. Middle mode keeps everything except
        // the selection: a 30 s total with a 5.5 s selection gives (30 - 5.5 + 0.5) × 1000 =
        // 25000. Trim keeps only the selection: 3.2 s to 8.7 s gives 6000. pixelsToWholeSeconds
        // truncates the total to whole seconds, so 30.9 s counts as 30.
        if (editMode == MODE_MIDDLE) {
            double totalTime = pixelsToWholeSeconds(maxPosition).longValue();
            outputTime = (int) ((totalTime - (endTime - startTime) + 0.5) * 1000.0);
        } else {
            outputTime = (int) ((endTime - startTime + 0.5) * 1000.0);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The save thread gets the frame range and the estimated length in ms. The thread is kept
        // in a field so onDestroy can wait for it.
        saveThread = new SaveRingtoneThread(this, useMediaStore, title, isSaveAs, startFrame, endFrame, outputTime);
        saveThread.start();
    }

    private void finishWithResult() {
        finish();
    }

    private void scrollToAndRefresh(int newTarget) {
        // Sets the scroll goal and refreshes at once; later refreshes keep easing the scroll
        // toward the goal.
        setTargetOffset(newTarget);
        refreshDisplay();
    }

    private void scrollToEndMarker() {
        // Scrolls so the end marker sits at the centre: with the marker at 900 and a
        // 600-pixel-wide view, the goal is 600.
        int endTarget = endPosition - (waveformWidth / 2);
        scrollToAndRefresh(endTarget);
    }

    private void setTargetToEnd() {
        // Same goal as scrollToEndMarker, but without a refresh.
        int newTarget = endPosition - (waveformWidth / 2);
        setTargetOffset(newTarget);
    }

    private void setTargetOffset(int offset) {
        // Ignored during a drag. Otherwise the goal is clamped so the view's centre never passes
        // the end of the audio and the offset is never negative: with maxPosition 1000 and width
        // 600, a goal of 800 becomes 700. Audio shorter than half the view clamps the goal to 0.
        if (isDragging) {
            return;
        }

        targetOffset = offset;

        int halfWidth = waveformWidth / 2;

        if (targetOffset + halfWidth > maxPosition) {
            targetOffset = maxPosition - halfWidth;
        }

        if (targetOffset < 0) {
            targetOffset = 0;
        }
    }

    private void scrollToStartMarker() {
        int startTarget = startPosition - (waveformWidth / 2);

        scrollToAndRefresh(startTarget);
    }

    private void setTargetToStart() {
        int newTarget = startPosition - (waveformWidth / 2);

        setTargetOffset(newTarget);
    }

    final void showError(Exception e, int messageId) {
        // Looks up the message text and passes it, with the exception, to showErrorDialog.
        CharSequence debugMessage = getResources().getText(messageId);

        showErrorDialog(e, debugMessage);
    }

    private void showErrorDialog(Exception e, CharSequence message) {
        CharSequence title;

        // A non-null exception marks a failure: both the message and the stack trace go to the
        // log, the title is the failure text and the result becomes RESULT_CANCELED. A null
        // exception logs a success line instead. In both cases the dialog's OK button finishes the
        // activity.
        if (e != null) {
            Log.e("RingdroidEditActivity", "Error: " + message);
            Log.e("RingdroidEditActivity", stackTraceToString(e));

            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.i("RingdroidEditActivity", "Success: " + message);

            title = getResources().getText(R.string.alert_title_success);
        }

        // Out-of-space failures come without an exception and show only the message.
        CharSequence finalMessage = e == null ? message : message + ": " + e.getMessage();

        if (!isFinishing()) {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(finalMessage)
                    .setPositiveButton(
                            R.string.alert_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    private int clampToDuration(int pos) {
        // Keeps a pixel position within 0 to maxPosition.
        if (pos < 0) {
            return 0;
        } else if (pos > maxPosition) {
            return maxPosition;
        }

        return pos;
    }

    // Called by the WaveformView listener when the user starts dragging the whole waveform.
    @Override
    public void onWaveformDragStart(float x) {
        // Records the finger position, scroll offset and time, so onWaveformDragMove can work from
        // the total distance and onWaveformDragEnd can tell a tap from a drag; any fling in
        // progress is stopped.
        isDragging = true;
        dragStartX = x;
        dragStartOffset = scrollOffset;
        flingVelocity = 0;
        dragStartTime = System.currentTimeMillis();
    }

    @Override
    public void onWaveformMeasured() {
        // Stores the measured width, then refreshes only when there is motion to draw: a scroll
        // that has not reached its goal, playback or a fling. A marker just moved by key steps
        // suppresses the refresh.
        waveformWidth = waveformView.getMeasuredWidth();

        if ((targetOffset == scrollOffset || markerMoved) && !isPlaying && flingVelocity == 0) {
            return;
        }

        refreshDisplay();
    }

    @Override
    public void onWaveformDragMove(float x) {
        // Moving the finger left scrolls forward: from offset 100 and start x 400, a finger at 350
        // gives 150, which is then clamped to the audio's length.
        int newOffset = (int) (dragStartOffset + (dragStartX - x));
        scrollOffset = clampToDuration(newOffset);
        refreshDisplay();
    }

    @Override
    public void onWaveformDragEnd() {
        // The drag's end point becomes the new scroll goal, so easing does not pull the view back.
        isDragging = false;
        targetOffset = scrollOffset;

        // A short drag counts as a tap: seek while playing, otherwise start playing there
        if (System.currentTimeMillis() - dragStartTime < 300) {
            if (isPlaying) {
                // dragStartX plus the offset is the tapped position in waveform pixels. A tap
                // inside the play window seeks: AacPlayer takes source time, MediaPlayer source
                // time minus playbackOffset. A tap outside the window stops playback.
                int seekMs = waveformView.pixelsToMillis((int) (dragStartX + scrollOffset));
                if (seekMs >= playStartMs && seekMs < playEndMs) {
                    if (useAacPlayer) {
                        audioPlayer.seekTo(seekMs);
                    } else {
                        mediaPlayer.seekTo(seekMs - playbackOffset);
                    }
                } else {
                    stopPlayback();
                }
            } else {
                // When not playing, the tap starts playback at that point with fromDrag true, so
                // startPlaybackAt reads the original file rather than a temp file.
                playFrom((int) (dragStartX + scrollOffset), true);
            }
        }
    }

    @Override
    public void onFling(float x) {
        // The velocity is negated so a leftward fling scrolls forward, as dragging does;
        // refreshDisplay then uses it up step by step.
        isDragging = false;
        targetOffset = scrollOffset;
        flingVelocity = (int) (-x);

        refreshDisplay();
    }

    @Override
    public void onFlingEnd() {
        // Clears the key-move flag so onWaveformMeasured refreshes again.
        markerMoved = false;
        refreshDisplay();
    }

    @Override
    public void onWaveformTap() {
    }

    @Override
    public void onMarkerMove(MarkerView marker, float x) {
        // The start marker drags the whole selection. Both markers shift by the finger's distance
        // from where the drag began, each clamped on its own, so the selection can shrink at
        // either end of the audio. The end marker moves alone and cannot pass the start marker.
        float delta = x - dragStartX;
        if (marker == startMarker) {
            startPosition = clampToDuration((int) (dragStartStartPos + delta));
            endPosition = clampToDuration((int) (dragStartEndPos + delta));

        } else {
            endPosition = clampToDuration((int) (dragStartEndPos + delta));
            if (endPosition < startPosition) {
                endPosition = startPosition;
            }
        }

        refreshDisplay();
    }

    @Override
    public void onMarkerDragEnd(MarkerView marker) {
        // Ends the drag and scrolls the moved marker to the centre.
        isDragging = false;

        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    /**
     * The marker parameter is whichever marker sent the key step, and step is the step
     * in pixels.
     */
    @Override
    public void onMarkerMoveLeft(MarkerView marker, int step) {
        // Moving the start marker shifts the end marker by the distance the start actually moved:
        // start 5, end 50 and step 10 give start 0 and end 45. When the end marker sits on the
        // start marker it pushes both left together; otherwise only the end marker moves.
        markerMoved = true;
        if (marker == this.startMarker) {
            int oldStart = startPosition;
            startPosition = clampToDuration(oldStart - step);
            endPosition = clampToDuration(endPosition - (oldStart - startPosition));

            scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            if (endPosition == startPosition) {
                startPosition = clampToDuration(startPosition - step);
                endPosition = startPosition;
            } else {
                endPosition = clampToDuration(endPosition - step);
            }
            scrollToEndMarker();
        }
        refreshDisplay();
    }

    @Override
    public void onMarkerMoveRight(MarkerView marker, int step) {
        // The start marker also carries the end marker by the distance it actually moved, with
        // both clamped to maxPosition. The end marker moves alone.
        markerMoved = true;
        if (marker == this.startMarker) {
            int oldStart = startPosition;
            startPosition += step;
            if (startPosition > maxPosition) {
                startPosition = maxPosition;
            }
            endPosition += startPosition - oldStart;
            if (endPosition > maxPosition) {
                endPosition = maxPosition;
            }
            scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            endPosition += step;

            if (endPosition > maxPosition) {
                endPosition = maxPosition;
            }

            scrollToEndMarker();
        }
        refreshDisplay();
    }

    @Override
    public void onMarkerIdle(MarkerView marker) {
    }

    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        // Clears the key-move flag, aims the scroll at the marker and refreshes 100 ms later so
        // the easing begins.
        markerMoved = false;

        if (marker == startMarker) {
            setTargetToStart();
        } else {
            setTargetToEnd();
        }

        uiHandler.postDelayed(new Runnable() {
            public void run() {
                refreshDisplay();
            }
        }, 100);
    }

    @Override
    public void onMarkerDragStart(MarkerView marker, float x) {
        // Snapshot of both markers, so onMarkerMove can shift them from where they were when the
        // drag began.
        isDragging = true;
        dragStartX = x;
        dragStartStartPos = this.startPosition;
        dragStartEndPos = this.endPosition;

    }

    @Override
    public void onZoomIn() {
        // The waveform view rescales the markers, the length and the offset itself, so all four
        // are read back. Unlike the zoom buttons, this path does not store savedZoomLevel or move
        // the playhead.
        waveformView.zoomIn();
        startPosition = waveformView.getStart();
        endPosition = waveformView.getEnd();
        maxPosition = waveformView.getMaxPos();
        scrollOffset = waveformView.getOffset();
        targetOffset = scrollOffset;
        updateZoomButtons();
        refreshDisplay();
    }

    @Override
    public void onZoomOut() {
        waveformView.zoomOut();
        startPosition = waveformView.getStart();
        endPosition = waveformView.getEnd();
        maxPosition = waveformView.getMaxPos();
        scrollOffset = waveformView.getOffset();
        targetOffset = scrollOffset;

        updateZoomButtons();
        refreshDisplay();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Starts with no players, threads or recorded copy; the views exist only once setupAndLoad
        // runs.
        copiedFilePath = null;
        sourceUri = null;
        mediaPlayer = null;
        audioPlayer = null;
        isPlaying = false;
        useAacPlayer = false;
        loadThread = null;
        saveThread = null;

        Intent intent = getIntent();
        // A missing extra counts as true, which takes the path from the data uri.
        wasGetContentIntent = intent.getBooleanExtra("was_get_content_intent", true);
        if (wasGetContentIntent) {
            if (intent.getData() != null) {
                filePath = intent.getData().getPath();
            }
        } else {
            filePath = intent.getData().toString();
        }

        // Without a path, onCreate returns before any layout or ad is set up.
        if (filePath == null) {
            return;
        }

        // Below Android 11 the app first needs write access to shared storage. Views and loading
        // then wait for onRequestPermissionsResult with request code 2. From Android 11 on, this
        // check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_write_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(RingdroidEditActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        })
                        .setCancelable(true)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            soundFile = null;
            markerMoved = false;

            // A "record" path starts the system recorder with request code 1. setupAndLoad then
            // builds the views but skips loading until the recording comes back.
            if (filePath.equals("record")) {
                try {
                    // Start record activity
                    Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    startActivityForResult(recordIntent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            setupAndLoad();

        }

        // From Android 11 on, temporary files go to the app's private files folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AppConfig.tempDir = getFilesDir().getAbsolutePath();
        }

        // A new banner view is created here. It is shown only when ads are enabled, and loadAd
        // leaves it detached while the layout has no container yet.
        adView = new AdView(this);
        adContainer = findViewById(R.id.ad_view_container);


        if (AppConfig.adsDisabled) {
            adView.setVisibility(View.GONE);
        } else {
            loadAd();
        }

    }

    @Override
    protected void onDestroy() {
        // Waits on the UI thread for any load or save thread still running, before the players are
        // released.
        joinThread(loadThread);
        joinThread(saveThread);
        loadThread = null;
        saveThread = null;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();

        }
        mediaPlayer = null;

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying() || audioPlayer.isPrepared()) {
                audioPlayer.stop();
            }

            audioPlayer.release();

            audioPlayer = null;
        }

        // A recording copied in through onActivityResult is deleted along with its media entry; a
        // failed file delete shows the temp-file error dialog.
        if (copiedFilePath != null) {
            try {
                boolean deleteResult = new File(copiedFilePath).delete();
                if (!deleteResult) {
                    showError(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(sourceUri, null, null);
            } catch (SecurityException e) {
                showError(e, R.string.delete_tmp_error);
            }
        }

        // Dialogs that are still open are dismissed along with the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // If the contact chooser returns, we are done.
        if (requestCode == 2) {
            finishWithResult();
            return;
        }
        // If the Recorder activity returns OK, it's time to load the file.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }

            // A file was "recorded", we need to load it now.
            if (dataIntent == null) {
                finish();
                return;
            }

            // The recorder's uri is turned into a file path through its DATA column. That path is
            // loaded and is also kept for deletion in onDestroy.
            sourceUri = dataIntent.getData();
            filePath = copiedFilePath = getPathFromUri(sourceUri);
            loadAudioFile();
        }
    }

    final void onSaveFinished(CharSequence newTitle, String outPath, int duration, boolean isSaveAs, boolean useMediaStore, long fileSize) {
        // Runs after a save. Saving over the temp file only restarts playback from the start
        // marker. Any other save is scanned into the media library, tagged and counted in
        // preferences. It is then followed up by ringtone type: the activity ends, the user is
        // asked about setting a default notification, or the ringtone actions dialog opens.
        String title = newTitle.toString();

        if (!(soundFile.hasTempFile() && !isSaveAs)) {

            String description = "" + getResources().getText(R.string.artist_name);
            ContentValues values = new ContentValues();
            // MediaStore saves replace outPath with FileUtils.toPublicPath's result. outputPath
            // keeps the chosen path for setting defaults later.
            String savePath = useMediaStore ? FileUtils.toPublicPath(outPath) : outPath;
            outputPath = savePath;

            values.put(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA, savePath);
            values.put(MediaStore.MediaColumns.TITLE, newTitle.toString());
            values.put(MediaStore.MediaColumns.SIZE, fileSize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, description);
            values.put(MediaStore.Audio.Media.DURATION, duration);
            // Exactly one IS_ flag is true for each type from 0 to 3.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == 3);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == 2);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == 1);
            values.put(MediaStore.Audio.Media.IS_MUSIC, ringtoneType == 0);
            // The album tag follows the type and stays "Ringtone" for type 3 and any other value.
            String albumName = "Ringtone";
            try {

                switch (ringtoneType) {
                    case (0): {
                        albumName = "Music";
                        break;
                    }
                    case (1): {
                        albumName = "Alarm";
                        break;
                    }
                    case (2): {
                        albumName = "Notification";
                        break;
                    }
                }
                // savedUri is set only in this callback, which runs when the scan completes, not
                // before the next line; the result then carries the new file's uri.
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        new String[]{savePath},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                savedUri = uri;
                                setResult(RESULT_OK, new Intent().setData(uri));
                            }

                        });


                // Tags are written only for files under the emulated shared storage path. A file
                // without a tag gets a new one for the decoded format: ID3v2.4 for MP3, MP4 for
                // AAC and a WAV tag for WAV. An existing tag has its fields replaced. Any failure
                // is printed, and the save still counts.
                if (savePath.contains("/storage/emulated/")) {
                    try {
                        String format = soundFile.getFormat();
                        final AudioFile f = AudioFileIO.read(new File(savePath));

                        Tag tag = f.getTag();

                        if (tag == null) {
                            if (format.equals("MP3")) {
                                tag = new ID3v24Tag();
                            } else if (format.equals("AAC")) {
                                tag = new Mp4Tag();
                            } else if (format.equals("WAV")) {
                                tag = new WavTag(TagOptionSingleton.getInstance().getWavOptions());
                            }

                            tag.addField(FieldKey.TITLE, newTitle.toString());
                            tag.addField(FieldKey.ARTIST, description);
                            tag.addField(FieldKey.ALBUM, albumName);
                            f.setTag(tag);
                        } else {
                            tag.setField(FieldKey.TITLE, newTitle.toString());
                            tag.setField(FieldKey.ARTIST, description);
                            tag.setField(FieldKey.ALBUM, albumName);
                        }

                        f.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // From Android 11 on, a scan broadcast is also sent for the file uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = Uri.fromFile(new File(savePath));

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(uri);
                    sendBroadcast(intent);
                }

                Intent resultIntent = new Intent().setData(savedUri);
                setResult(RESULT_OK, resultIntent);

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Counter of successful saves in this activity's preferences; the first save sets
            // AppConfig.isFirstSuccess.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            int savedCount = prefs.getInt("success_count", 0);
            savedCount++;

            AppConfig.successCount = savedCount;

            if (savedCount == 1) {
                AppConfig.isFirstSuccess = true;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("success_count", AppConfig.successCount);
            editor.apply();


            // A get-content request ends here, with the result already set.
            if (wasGetContentIntent) {
                finishWithResult();
                return;
            }

            AlertDialog.Builder builder;

            // Music and alarm saves only show a toast and finish.
            if (ringtoneType == 0 || ringtoneType == 1) {
                Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
                finishWithResult();
                return;
            }

            // Notification saves ask whether the file should become the default notification
            // sound. On Android 6 and later without write-settings permission, the system settings
            // screen opens and pendingDefaultType waits for onResume. Otherwise Android 11 and
            // later use AppConfig.setAsNotification with the path, and older versions use
            // RingtoneManager with savedUri.
            if (ringtoneType == 2) {
                builder = new AlertDialog.Builder(RingdroidEditActivity.this)
                        .setTitle(R.string.alert_title_success)
                        .setMessage(R.string.set_default_notification)
                        .setPositiveButton(
                                R.string.alert_yes_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (!Settings.System.canWrite(RingdroidEditActivity.this)) {
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent.setData(Uri.parse("package:" + RingdroidEditActivity.this.getPackageName()));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                try {
                                                    pendingDefaultType = RingtoneManager.TYPE_NOTIFICATION;
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    Log.e("RingdroidEditActivity", "error starting permission intent", e);
                                                }
                                                return;
                                            }
                                        }

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            AppConfig.setAsNotification(outputPath, RingdroidEditActivity.this, true);
                                        } else {
                                            if (savedUri != null) {
                                                RingtoneManager.setActualDefaultRingtoneUri(
                                                        RingdroidEditActivity.this,
                                                        RingtoneManager.TYPE_NOTIFICATION,
                                                        savedUri);
                                            }
                                        }

                                        finishWithResult();
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.alert_no_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finishWithResult();
                                    }
                                }
                        )
                        .setCancelable(false);
                alertDialog = builder.show();
                return;
            }

            // Ringtone saves open RingtoneActionDialog, which answers with a button id in arg1.
            // Make-default follows the same permission and version split as the notification case.
            // Choose-contact returns without finishing, because onActivityResult finishes after
            // the contact screen. Email shares the saved file.
            Message message = Message.obtain(new Handler() {
                public void handleMessage(Message response) {
                    switch (response.arg1) {
                        case (R.id.button_make_default): {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.System.canWrite(RingdroidEditActivity.this)) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + RingdroidEditActivity.this.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        pendingDefaultType = RingtoneManager.TYPE_RINGTONE;
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.e("RingdroidEditActivity", "error starting permission intent", e);
                                    }

                                    return;
                                }
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                AppConfig.setAsRingtone(outputPath, RingdroidEditActivity.this, true);
                            } else {
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        RingdroidEditActivity.this,
                                        RingtoneManager.TYPE_RINGTONE,
                                        savedUri);
                                Toast.makeText(
                                        RingdroidEditActivity.this,
                                        R.string.default_ringtone_success_message,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        }
                        case (R.id.button_choose_contact): {
                            chooseContact(savedUri);
                            return;
                        }

                        case (R.id.button_email_share): {
                            emailRingtone(outPath, title);
                            break;
                        }
                    }
                    finishWithResult();
                }
            });

            RingtoneActionDialog customDialog = new RingtoneActionDialog(this, message);
            customDialog.show();
            return;
        }
        // The temp-file case ends here: the edited temp file plays from the start marker.
        playFrom(startPosition, false);
    }

    private void loadAudioFile() {
        // Rejects unsupported extensions through checkFileExtension, reads metadata for the title
        // bar, shows a progress bar that can be cancelled, and starts the two loading threads.
        // Results come back only through uiHandler posts.
        inputFile = new File(filePath);

        if (!checkFileExtension(filePath)) {
            return;
        }

        fileExtension = getFileExtension(filePath);

        if (fileExtension.equals("error")) {
            return;
        }

        FileMetadata fileMetadata = new FileMetadata(this, filePath);
        String title = fileMetadata.title;
        String artist = fileMetadata.artist;
        this.title = title;
        this.artist = artist;
        album = fileMetadata.album;
        trackNumber = fileMetadata.trackNumber;
        year = fileMetadata.year;

        // The title bar shows "Title - Artist" when an artist is known.
        if (artist != null && artist.length() > 0) {
            title += " - " + artist;
        }

        setTitle(title);

        loadStartTime = System.currentTimeMillis();
        lastProgressTime = System.currentTimeMillis();
        isLoading = true;

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        isLoading = false;
                    }
                });
        progressDialog.show();

        // Resets the shared selection and zoom in AppConfig for the new file.
        AppConfig.selectionStart = 0;
        AppConfig.selectionEnd = 0;
        AppConfig.zoomLevel = AppConfig.defaultZoom;

        AudioEditor.ProgressListener listener =
                new AudioEditor.ProgressListener() {
                    public boolean onProgress(double fractionComplete) {
                        // Scales the fraction to the bar: with a maximum of 100, 0.37 gives 37.
                        // Returning false after a cancel tells the decoder to stop.
                        long now = System.currentTimeMillis();

                        if (now - lastProgressTime > 100) {
                            progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                            lastProgressTime = now;
                        }

                        return isLoading;
                    }
                };

        // Cleared before the thread runs, so any playback before the seek test finishes uses whole
        // files.
        seekable = false;
        loadThread =
                new Thread() {
                    public void run() {
                        // The seek test runs first, and then a MediaPlayer is prepared for the
                        // whole file. mediaPlayer becomes non-null only after that, and playFrom
                        // checks for it before playing. A read failure posts the fatal read error.
                        seekable = SeekTestHelper.check(getPreferences(Context.MODE_PRIVATE));
                        System.out.println("Seek test done, creating media player.");
                        try {
                            MediaPlayer player = new MediaPlayer();
                            player.setDataSource(inputFile.getAbsolutePath());
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.prepare();
                            mediaPlayer = player;

                        } catch (final IOException e) {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    handleFatalError(
                                            "ReadError",
                                            getResources().getText(R.string.read_error),
                                            e);
                                }
                            };
                            uiHandler.post(runnable);
                        }
                    }
                };
        loadThread.start();

        Thread decodeThread;
        decodeThread =
                new Thread() {
                    public void run() {
                        boolean isAAC;

                        Looper.prepare();
                        try {
                            // Pick the loader from the extension and the container header
                            String[] fileNameElements = inputFile.getName().toLowerCase().split("\\.");
                            String extension = "";
                            boolean foundHeader = false;
                            String phoneType = "";
                            Bundle bundle = new Bundle();
                            // Both flags are reset so a new load starts on the generic loader with
                            // MediaPlayer.
                            isAAC = false;
                            useAacPlayer = false;

                            // Picks the loader from the extension and the first bytes. For ".mp3",
                            // the characters "ftyp" at bytes 4 to 7 mark an MP4 container loaded
                            // as AAC, and "dash" at bytes 8 to 11 moves it to the MP4 loader and
                            // AacPlayer. For ".m4a", "dash" at 8 to 11 or "6mp41" at 19 to 23
                            // selects the MP4 loader; other m4a files go to the generic loader. A
                            // file shorter than the header leaves zeros in the array, so the
                            // checks fail.
                            if (fileNameElements.length >= 2) {
                                extension = fileNameElements[fileNameElements.length - 1];
                                if (extension.equals("mp3")) {
                                    isAAC = false;
                                    FileInputStream fis = new FileInputStream(inputFile);
                                    int[] array = new int[12];
                                    byte[] buffer = new byte[12];

                                    int bytesRead = fis.read(buffer, 0, 12);
                                    fis.close();

                                    for (int i = 0; i < bytesRead; i++) {
                                        array[i] = buffer[i];
                                    }
                                    foundHeader = array[4] == 'f' && array[5] == 't' && array[6] == 'y' && array[7] == 'p';
                                    if (foundHeader) {
                                        isAAC = true;
                                        fileExtension = ".m4a";
                                        new String(buffer, "UTF-8").substring(8, 11);
                                        foundHeader = array[8] == 'd' && array[9] == 'a' && array[10] == 's' && array[11] == 'h';

                                        if (foundHeader) {
                                            useAacPlayer = true;
                                            fileExtension = ".m4a";
                                        }
                                    }
                                } else if (extension.equals("m4a")) {
                                    FileInputStream fis = new FileInputStream(inputFile);
                                    int[] array = new int[24];
                                    byte[] buffer = new byte[24];

                                    int bytesRead = fis.read(buffer, 0, 24);
                                    fis.close();

                                    for (int i = 0; i < bytesRead; i++) {
                                        array[i] = buffer[i];
                                    }
                                    foundHeader = array[8] == 'd' && array[9] == 'a' && array[10] == 's' && array[11] == 'h';
                                    if (!foundHeader) {
                                        foundHeader = array[19] == '6' && array[20] == 'm' && array[21] == 'p' && array[22] == '4'
                                                && array[23] == '1';
                                    }
                                    if (foundHeader) {
                                        useAacPlayer = true;
                                        fileExtension = ".m4a";
                                    }
                                } else if (extension.equals("aac") || extension.equals("ogg")
                                        || extension.equals("flac")) {
                                    // aac, ogg and flac files use the MP4 loader and AacPlayer.
                                    // The exception is an ".aac" file starting with a zero byte
                                    // followed by "ftyp", which goes to the AAC loader and plays
                                    // through MediaPlayer.
                                    useAacPlayer = true;
                                    fileExtension = ".m4a";

                                    if (extension.equals("aac")) {
                                        FileInputStream fis = new FileInputStream(inputFile);
                                        byte[] buffer = new byte[8];

                                        int bytesRead = fis.read(buffer, 0, 8);
                                        fis.close();

                                        if (buffer[0] == 0 && buffer[4] == 'f' && buffer[5] == 't' && buffer[6] == 'y' && buffer[7] == 'p') {
                                            isAAC = true;
                                            useAacPlayer = false;
                                            phoneType = "aac->m4a";
                                            bundle.putString("Type", phoneType);
                                        } else {
                                            isAAC = false;
                                            phoneType = "aac";
                                            bundle.putString("Type", phoneType);
                                        }
                                    } else if (extension.equals("ogg")) {
                                        isAAC = false;
                                        phoneType = "ogg";
                                        bundle.putString("Type", phoneType);
                                    } else if (extension.equals("flac")) {
                                        isAAC = false;
                                        phoneType = "flac";
                                        bundle.putString("Type", phoneType);
                                    }
                                }

                            }

                            // Exactly one loader runs: the MP4 loader when AacPlayer will play,
                            // the AAC loader for MP4-wrapped AAC, and the generic loader
                            // otherwise.
                            if (useAacPlayer) {
                                soundFile =
                                        AudioEditor.loadMp4(inputFile.getAbsolutePath(), listener);
                            } else if (isAAC) {
                                soundFile =
                                        AudioEditor.loadAac(inputFile.getAbsolutePath(), listener);
                            } else {
                                soundFile =
                                        AudioEditor.load(inputFile.getAbsolutePath(), listener);

                            }

                            // A null result means the loader did not recognise the file. The error
                            // names the extension, or says the file has none.
                            if (soundFile == null) {
                                progressDialog.dismiss();
                                String[] components = inputFile.getName().toLowerCase().split("\\.");
                                String err;

                                if (components.length < 2) {
                                    err = getResources().getString(R.string.no_extension_error);
                                } else {
                                    err =
                                            getResources()
                                                    .getString(R.string.bad_extension_error)
                                                    + " "
                                                    + components[components.length - 1];
                                }
                                Runnable runnable =
                                        new Runnable() {
                                            public void run() {
                                                handleFatalError(
                                                        "UnsupportedExtension",
                                                        err,
                                                        new Exception());
                                            }
                                        };
                                uiHandler.post(runnable);
                                return;
                            }

                            // AacPlayer is built from the decoded data, so it exists only after
                            // decoding succeeds.
                            if (useAacPlayer) {
                                audioPlayer = new AacPlayer(soundFile);
                            }

                        } catch (final Exception e) {
                            // Any decoding exception marks the load as failed and posts the read
                            // error with the exception's text.
                            AudioEditor.loadSucceeded = false;
                            progressDialog.dismiss();
                            e.printStackTrace();


                            Runnable runnable =
                                    new Runnable() {
                                        public void run() {
                                            infoText.setText(e.toString());
                                            handleFatalError(
                                                    "ReadError",
                                                    getResources().getText(R.string.read_error),
                                                    e);
                                        }
                                    };
                            uiHandler.post(runnable);
                            return;
                        }
                        progressDialog.dismiss();
                        // A failed load without an exception is reported as out of memory.
                        // Clearing isLoading also sends the thread to finish() below.
                        if (!AudioEditor.loadSucceeded) {
                            isLoading = false;
                            Runnable runnable =
                                    new Runnable() {
                                        public void run() {
                                            Toast.makeText(RingdroidEditActivity.this, getString(R.string.out_of_memory_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    };
                            uiHandler.post(runnable);
                        }
                        // finishLoading runs on the UI thread through uiHandler because it changes
                        // views.
                        if (isLoading) {
                            try {
                                Runnable runnable =
                                        new Runnable() {
                                            public void run() {

                                                finishLoading();
                                            }
                                        };
                                uiHandler.post(runnable);
                            } catch (final Exception e) {
                                e.printStackTrace();
                                Runnable runnable =
                                        new Runnable() {
                                            public void run() {
                                                infoText.setText(e.toString());
                                                handleFatalError(
                                                        "ReadError",
                                                        getResources().getText(R.string.read_error),
                                                        e);
                                            }
                                        };
                                uiHandler.post(runnable);
                            }
                        } else {
                            finish();
                        }
                    }
                };
        decodeThread.start();
    }

    final void handleFatalError(CharSequence errorInternal, CharSequence errorReadable, Exception exception) {
        // The dialog shows errorReadable together with the exception's message.
        Log.i("RingdroidEditActivity", "handleFatalError");
        showErrorDialog(exception, errorReadable);
    }

    private void setupViews() {
        // Inflates the layout and binds every control. onConfigurationChanged calls this again, so
        // every view field is replaced. At density 2.0 the marker offsets become 92 and 96 pixels
        // and both margins 20.
        setContentView(R.layout.editor);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;

        startMarkerOffset = (int) (46 * density);
        endMarkerOffset = (int) (48 * density);
        topMargin = (int) (10 * density);
        bottomMargin = (int) (10 * density);

        startText = findViewById(R.id.starttext);
        startText.addTextChangedListener(timeTextWatcher);
        clipLengthText = findViewById(R.id.clip_length);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(timeTextWatcher);

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        rewindButton = findViewById(R.id.rew);
        rewindButton.setOnClickListener(rewindListener);
        fastForwardButton = findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(fastForwardListener);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutListener);

        startPlusButton = findViewById(R.id.start_plus);
        startPlusButton.setOnClickListener(startPlusListener);

        startMinusButton = findViewById(R.id.start_minus);
        startMinusButton.setOnClickListener(startMinusListener);

        endPlusButton = findViewById(R.id.end_plus);
        endPlusButton.setOnClickListener(endPlusListener);

        endMinusButton = findViewById(R.id.end_minus);
        endMinusButton.setOnClickListener(endMinusListener);

        pinStartButton = findViewById(R.id.pinStart);
        pinStartButton.setOnClickListener(pinStartListener);

        pinEndButton = findViewById(R.id.pinEnd);
        pinEndButton.setOnClickListener(pinEndListener);

        trimTabButton = findViewById(R.id.btn_trim);
        trimTabButton.setOnClickListener(trimTabListener);

        middleTabButton = findViewById(R.id.btn_middle);
        middleTabButton.setOnClickListener(middleTabListener);

        pasteTabButton = findViewById(R.id.btn_paste);
        pasteTabButton.setOnClickListener(pasteTabListener);

        updateModeButtons();

        TextView markStartButton = findViewById(R.id.mark_start);
        markStartButton.setOnClickListener(markerLabelListener);

        TextView markEndButton = findViewById(R.id.mark_end);
        markEndButton.setOnClickListener(markerLabelListener);

        updatePlayButton();

        waveformView = findViewById(R.id.waveform);
        waveformView.setListener(this);

        infoText = findViewById(R.id.info);
        infoText.setText(fileInfo);

        // Cleared before the new view is known. After a rotation the new waveform view gets the
        // loaded sound file and the saved zoom again, and maxPosition is read back from it.
        maxPosition = 0;
        lastDisplayedStartPos = -1;
        lastDisplayedEndPos = -1;

        if (soundFile != null && !waveformView.isInitialized()) {
            waveformView.setSoundFile(soundFile);
            if (savedZoomLevel != -1) {
                waveformView.setZoomLevel(savedZoomLevel);
            }

            waveformView.setDensity(density);
            maxPosition = waveformView.getMaxPos();
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        // Both markers start fully visible; refreshDisplay hides one by alpha when it scrolls off
        // the left edge.
        startMarker.setAlpha(255);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(255);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        refreshDisplay();
    }

    private void applyDefaultSetting() {
        // Builds a bit mask: 1 when system settings may be written, which is always the case below
        // Android 6, and 2 when storage is writable, which is always the case from Android 11.
        // Only the value 3, both bits, with a pending type applies the default; it then shows a
        // toast, clears the pending type and finishes.
        int grantedPermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this) ? 1 : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            grantedPermissions |= 2;
        }

        if (grantedPermissions == 3 && pendingDefaultType != 0) {

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (pendingDefaultType == RingtoneManager.TYPE_RINGTONE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (outputPath != null && !outputPath.isEmpty()) {
                                AppConfig.setAsRingtone(outputPath, RingdroidEditActivity.this, true);
                            }
                        } else {
                            if (savedUri != null) {
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        RingdroidEditActivity.this,
                                        RingtoneManager.TYPE_RINGTONE,
                                        savedUri);
                            }
                        }
                        Toast.makeText(RingdroidEditActivity.this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
                    } else if (pendingDefaultType == RingtoneManager.TYPE_NOTIFICATION) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (outputPath != null && !outputPath.isEmpty()) {
                                AppConfig.setAsNotification(outputPath, RingdroidEditActivity.this, true);
                            }
                        } else {
                            if (savedUri != null) {
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        RingdroidEditActivity.this,
                                        RingtoneManager.TYPE_NOTIFICATION,
                                        savedUri);
                            }
                        }
                        Toast.makeText(RingdroidEditActivity.this, R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
                    }

                    pendingDefaultType = 0;
                    finish();
                }
            });
        }
    }

    // This is called when the screen rotates.
    // (so we have to redraw all the elements.)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation rebuilds the views, then after 500 ms focuses the start marker and scrolls to
        // it. The banner is destroyed and recreated for the new width.
        super.onConfigurationChanged(newConfig);
        setupViews();
        updateZoomButtons();
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                startMarker.requestFocus();
                onMarkerTouchEnd(startMarker);
                refreshDisplay();
            }
        }, 500);

        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        if (AppConfig.adsDisabled) {
            adView.setVisibility(View.GONE);
        } else {
            loadAd();
        }
    }

    final String getOutputPath(CharSequence newTitle, String extension, boolean isSaveAs) {

        // Builds a free file name in the folder for ringtoneType, falling back to the external
        // storage root when that folder cannot be made. Only letters and digits of the title are
        // kept, so "My Song #2" becomes "MySong2". Names are tried as MySong2.mp3, MySong21.mp3,
        // MySong22.mp3 and so on, and after 100 taken names the result is null. A plain save over
        // a temp file always gets the temp path.
        String mediaDirName = FileUtils.folderForType(ringtoneType);

        File selectedDir = new File(mediaDirName);
        selectedDir.mkdirs();
        if (!selectedDir.isDirectory()) {
            mediaDirName = Environment.getExternalStorageDirectory().getPath();
        }
        String primaryName = "";
        for (int i = 0; i < newTitle.length(); i++) {
            if (Character.isLetterOrDigit(newTitle.charAt(i))) {
                primaryName += newTitle.charAt(i);
            }
        }

        // Try numbered names until one is not taken yet
        int failCount = 0;
        String outputPath = null;
        String basePath = "";
        while (true) {
            if (failCount >= 100) {
                break;
            }

            if (soundFile.hasTempFile() && !isSaveAs) {
                return AppConfig.tempDir + "/" + "temp" + ".mp3";
            }

            if (failCount > 0) {
                basePath = mediaDirName + "/" + primaryName + failCount;
            } else {
                basePath = mediaDirName + "/" + primaryName;
            }

            String candidatePath = basePath + extension;

            outputPath = null;
            try {
                // Opening the file for reading is the existence test: if it opens, the name is
                // taken, and any exception counts the name as free.
                RandomAccessFile r = new RandomAccessFile(new File(candidatePath), "r");
                r.close();
            } catch (Exception e) {
                outputPath = candidatePath;
                break;
            }
            failCount++;
        }
        return outputPath;
    }

    // Opens the contact chooser for the saved ringtone
    private void chooseContact(Uri savedUri) {
        // Opens this app's contact chooser with request code 2, which onActivityResult answers by
        // finishing.
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, savedUri);
            intent.setClassName(
                    "com.zalledex.ringpod", "com.zalledex.ringpod.ChooseContactActivity");
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            Log.e("RingdroidEditActivity", "Couldn't open Choose Contact window");
        }
    }

    // Emails the ringtone
    public void emailRingtone(String filePath, String title) {
        // The subject quotes the title, and the body repeats the subject followed by the made-by
        // text. EmailSender gets filePath along with empty address fields.
        String subject = getResources().getText(R.string.email_ringtone_text) + " '" + title + "'";
        String body = subject + getResources().getText(R.string.email_madeby_text);

        EmailSender.send(this, "", "", subject, body, filePath);
    }

    private String stackTraceToString(Exception e) {
        // Renders the full stack trace into a String for the error log.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos, true);
        e.printStackTrace(pw);
        return baos.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Space toggles playback from the start marker, as the play button does outside middle
        // mode.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            playFrom(startPosition, false);
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    private boolean checkFileExtension(String filePath) {
        // Returns true only for an extension AudioEditor supports, checking the filePath field
        // rather than the parameter. Otherwise it posts a fatal error dialog and returns false; an
        // exception posts the read error instead.
        try {
            String file = filePath.toLowerCase();
            String[] components = file.split("\\.");
            String err;

            if (components.length < 2) {
                err = getResources().getString(R.string.no_extension_error);
            } else {
                if (AudioEditor.isSupportedExtension(this.filePath)) {
                    return true;
                }
                err =
                        getResources()
                                .getString(R.string.bad_extension_error)
                                + " "
                                + components[components.length - 1];
            }

            Runnable runnable =
                    new Runnable() {
                        public void run() {
                            handleFatalError(
                                    "UnsupportedExtension",
                                    err,
                                    new Exception());
                        }
                    };
            uiHandler.post(runnable);
        } catch (final Exception e) {
            e.printStackTrace();
            Runnable runnable =
                    new Runnable() {
                        public void run() {
                            infoText.setText(e.toString());
                            handleFatalError(
                                    "ReadError",
                                    getResources().getText(R.string.read_error),
                                    e);
                        }
                    };
            uiHandler.post(runnable);
            return false;
        }

        return false;
    }

    // Join with a thread, ignoring interruption.
    private void joinThread(Thread thread) {
        // Blocks until the thread ends; an interrupt ends the wait early without rethrowing.
        if (thread == null) {
            return;
        }

        if (!thread.isAlive()) {
            return;
        }

        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    // Handles the options menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset: {
                // Reset puts the markers back at 0 to 15 s and scrolls to the start.
                resetMarkers();
                targetOffset = 0;
                refreshDisplay();
                return true;
            }

            case R.id.action_save: {
                save(true);
                return true;
            }

            case R.id.action_paste: {
                paste(false);
                return true;
            }

            case R.id.action_about: {
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.action_cut: {
                // The menu's cut passes position 0 and saveToOriginal false.
                cut(0, false);
                return true;
            }

            case R.id.action_copy: {
                copy();
                return true;
            }

            case R.id.action_fade: {
                // Fading is available only in trim mode.
                if (editMode == MODE_TRIM) {
                    showFadeDialog();
                } else {

                    Toast.makeText(this, getString(R.string.fade_cut_mode_error_text), Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.action_rate: {
                openMarketPage();
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // After a return from the settings screen: with write permission granted,
        // applyDefaultSetting is tried, which also needs storage access; without it, the request
        // is dropped and the activity finishes.
        if (pendingDefaultType != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                applyDefaultSetting();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                pendingDefaultType = 0;
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // Clearing subMode first keeps stopPlayback from chaining into the second middle part
        // while the activity is paused.
        subMode = SUB_NONE;
        stopPlayback();
    }

    private synchronized void stopPlayback() {
        // Pauses whichever player is active and clears isPlaying. The chaining below turns a
        // middle preview into the audio before the start marker followed by the audio after the
        // end marker.
        if (useAacPlayer) {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

        }
        isPlaying = false;
        updatePlayButton();
        // In middle mode, continue with the part after the end marker
        if (editMode == MODE_MIDDLE && subMode == SUB_FIRST) {
            subMode = SUB_SECOND;
            startPlaybackAt(endPosition, false);
        }
    }

    void onCutComplete(String outPath, int startFrame, int endFrame, int numFrames, double duration) {
        // On success, stores the removed selection as clipboard data: extension, length and
        // whether it came from MP4 playback. A temp error only shows a toast. An interstitial ad
        // follows in both cases.
        if (pendingAction == AppConfig.ACTION_NONE) {
            AppConfig.hasClipboard = true;
            AppConfig.clipboardExtension = fileExtension;
            AppConfig.clipboardDuration = duration;

            if (useAacPlayer) {
                AppConfig.clipboardIsM4a = true;
            } else {
                AppConfig.clipboardIsM4a = false;
            }

            if (isPlaying) {
                stopPlayback();
            }

            // The result opens only when numFrames exceeds the selected frames by more than 24:
            // frames 100 to 300 need more than 224. The editor finishes either way.
            if (numFrames > endFrame - startFrame + 24) {
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(outPath));
                intent.putExtra("was_get_content_intent", wasGetContentIntent);

                intent.setClass(this, RingdroidEditActivity.class);
                startActivity(intent);
            }

            finish();
        } else if (pendingAction == AppConfig.ACTION_TEMP_ERROR) {
            Toast.makeText(this, getText(R.string.ringpod_temp_error), Toast.LENGTH_SHORT).show();
        }
        AdHelper.showInterstitial(this);
        pendingAction = AppConfig.ACTION_NONE;
    }

    void onCutSizeChecked(String outPath, int playFromPosition, int startFrame, int endFrame, int numFrames) {
        // On success, previews from playFromPosition if numFrames exceeds the selected frames by
        // more than 24, and otherwise reports a preview error. A format mismatch shows its own
        // toast.
        if (pendingAction == AppConfig.ACTION_NONE) {
            if (numFrames > endFrame - startFrame + 24) {
                startPlaybackAt(playFromPosition, false);
            } else {
                Toast.makeText(this, getText(R.string.cut_preview_error_text), Toast.LENGTH_SHORT).show();
            }
        } else if (pendingAction == AppConfig.ACTION_FORMAT_ERROR) {
            Toast.makeText(this, getText(R.string.format_unmatch_error), Toast.LENGTH_SHORT).show();
        }
    }

    void openForEdit(String newFilePath) {
        // On success, clears the clipboard, reopens the editor on the new file with the same
        // get-content flag and finishes this instance.
        if (pendingAction == AppConfig.ACTION_NONE) {
            AppConfig.hasClipboard = false;

            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(newFilePath));
            intent.putExtra("was_get_content_intent", wasGetContentIntent);

            intent.setClass(this, RingdroidEditActivity.class);
            startActivity(intent);

            finish();
        } else if (pendingAction == AppConfig.ACTION_FORMAT_ERROR) {
            Toast.makeText(this, getText(R.string.format_unmatch_error), Toast.LENGTH_SHORT).show();
        }
        AdHelper.showInterstitial(this);
        pendingAction = AppConfig.ACTION_NONE;
    }

    void showSaveSuccessDialog(String savedPath, double duration) {
        if (pendingAction == AppConfig.ACTION_NONE) {
            // The success dialog shows the result's length plus the clipboard length. It is
            // widened to 90% of the screen, for example 972 pixels on a 1080-pixel display.
            Dialog dialog = new SaveSuccessDialog(this, savedPath, (duration + AppConfig.clipboardDuration));
            dialog.show();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (width * 0.9);
            dialog.getWindow().setAttributes(params);
        } else if (pendingAction == AppConfig.ACTION_FORMAT_ERROR) {
            Toast.makeText(this, getText(R.string.format_unmatch_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onCopyComplete(double duration) {
        // Same clipboard bookkeeping as onCutComplete, without reopening anything.
        if (pendingAction == AppConfig.ACTION_NONE) {
            AppConfig.hasClipboard = true;
            AppConfig.clipboardExtension = fileExtension;
            AppConfig.clipboardDuration = duration;

            if (useAacPlayer) {
                AppConfig.clipboardIsM4a = true;
            } else {
                AppConfig.clipboardIsM4a = false;
            }
        } else if (pendingAction == AppConfig.ACTION_TEMP_ERROR) {
            Toast.makeText(this, getText(R.string.ringpod_temp_error), Toast.LENGTH_SHORT).show();
        }
        AdHelper.showInterstitial(this);
        pendingAction = AppConfig.ACTION_NONE;
    }

    private boolean canPaste() {
        // Either of two rules lets a paste through. The clipboard holds an MP4 clip and this file
        // plays through AacPlayer; or the extensions match, unless both are ".m4a" with an MP4
        // clip, which only the first rule can allow. An ".mp3" clip into an ".mp3" file passes,
        // and an empty clipboard always fails.
        if (AppConfig.hasClipboard && useAacPlayer && AppConfig.clipboardIsM4a) {
            return true;
        }

        if (AppConfig.hasClipboard && AppConfig.clipboardExtension.equals(fileExtension) &&
                !(fileExtension.equals(".m4a") && AppConfig.clipboardIsM4a)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_copy).setEnabled(true);
        menu.findItem(R.id.action_cut).setEnabled(true);

        // Paste is enabled only when canPaste agrees; copy and cut are always enabled.
        if (canPaste()) {
            menu.findItem(R.id.action_paste).setEnabled(true);
        } else {
            menu.findItem(R.id.action_paste).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_options, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // A refusal leaves the activity without views.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, the views are built, the file is loaded, and the banner is
                    // loaded now that its container exists.
                    setupAndLoad();
                    if (!AppConfig.adsDisabled) {
                        loadAd();
                    }
                }
                return;
            }
        }
    }

    private void updateModeButtons() {
        // Highlights the active tab. Middle and paste also reset the shared selection and zoom.
        // The paste branch returns early; the other two modes clear the paste tab's highlight at
        // the end.
        if (editMode == MODE_TRIM) {
            trimTabButton.setSelected(true);
            trimTabButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_kind_editor));
            middleTabButton.setSelected(false);
            middleTabButton.setBackgroundResource(0);

        } else if (editMode == MODE_MIDDLE) {
            AppConfig.selectionStart = 0;
            AppConfig.selectionEnd = 0;
            AppConfig.zoomLevel = AppConfig.defaultZoom;
            trimTabButton.setSelected(false);
            trimTabButton.setBackgroundResource(0);
            middleTabButton.setSelected(true);
            middleTabButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_kind_editor));

        } else {
            if (editMode == MODE_PASTE) {
                AppConfig.selectionStart = 0;
                AppConfig.selectionEnd = 0;
                AppConfig.zoomLevel = AppConfig.defaultZoom;
                trimTabButton.setSelected(false);
                trimTabButton.setBackgroundResource(0);
                middleTabButton.setSelected(false);
                middleTabButton.setBackgroundResource(0);
                pasteTabButton.setSelected(true);
                pasteTabButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_kind_editor));
            }
            return;
        }
        pasteTabButton.setSelected(false);
        pasteTabButton.setBackgroundResource(0);

    }

    private void updatePlayButton() {
        // Null when the views were never built, as while storage permission is pending, yet
        // onPause still reaches here through stopPlayback.
        if (playButton == null) {
            return;
        }
        if (isPlaying) {
            playButton.setImageResource(R.drawable.pause_icon);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(R.drawable.play_icon);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }

    private void updateZoomButtons() {
        zoomInButton.setEnabled(waveformView.canZoomIn());
        zoomOutButton.setEnabled(waveformView.canZoomOut());
    }

    private void finishLoading() {
        // Attaches the decoded audio to the waveform; a failure or an invalid view ends the
        // activity with a toast. Otherwise it resets scroll, fling and markers, clamps the end
        // marker, and writes the info line with format, sample rate, bitrate and length in
        // seconds.
        try {
            waveformView.setSoundFile(soundFile);
        } catch (Exception e) {
            waveformView.valid = false;
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!waveformView.valid) {
            Toast.makeText(this, this.getString(R.string.out_of_memory_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        waveformView.setDensity(density);

        maxPosition = waveformView.getMaxPos();
        lastDisplayedStartPos = -1;
        lastDisplayedEndPos = -1;

        isDragging = false;
        scrollOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        resetMarkers();

        // Keep the end marker inside the clip
        if (endPosition > maxPosition) {
            endPosition = maxPosition;
        }

        fileInfo = soundFile.getFormat() + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getBitrate() + " kbps, " + formatTimeAt(maxPosition) + " " + getResources().getString(R.string.time_seconds);
        infoText.setText(fileInfo);
        refreshDisplay();
    }

    private String formatSeconds(double time) {
        // Rounds to hundredths: 3.05 gives "3.05" and 3.5 gives "3.50". A fraction that rounds to
        // 100 carries into the seconds, so 12.996 becomes 13 and 0, printed as "13.00".
        int seconds = (int) time;
        int hundredths = (int) (100.0 * (time - seconds) + 0.5);
        if (hundredths >= 100) {
            seconds++;
            hundredths -= 100;
            if (hundredths < 10) {
                hundredths *= 10;
            }
        }

        if (hundredths < 10) {
            return seconds + ".0" + hundredths;
        } else {
            return seconds + "." + hundredths;
        }
    }

    private String formatTimeAt(int position) {
        // Empty until a sound file is loaded.
        if (waveformView == null || !waveformView.hasSoundFile()) {
            return "";
        }

        return formatSeconds(waveformView.pixelsToSeconds(position));
    }

    private Long pixelsToWholeSeconds(int pos) {
        // Truncates toward zero, so 30.9 s gives 30; it returns 0 before a file is loaded.
        if (waveformView == null || !waveformView.hasSoundFile()) {
            return Long.valueOf(0);
        }

        return (long) waveformView.pixelsToSeconds(pos);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAd() {
        // Sets the unit id, attaches the banner to the container and requests an ad sized for the
        // current orientation.
        adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer = findViewById(R.id.ad_view_container);
        // Without the layout (storage permission still asked for) there is no container yet;
        // onRequestPermissionsResult loads the banner once the layout is set.
        if (adContainer == null) {
            return;
        }
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private String getFileExtension(String file) {
        // Returns everything from the last dot on: "song.mp3" gives ".mp3" and "a.b.wav" gives
        // ".wav"; with no dot it returns "error".
        int endIndex = file.lastIndexOf('.');
        int max = file.length();
        if (endIndex >= 0 && endIndex <= max) {
            return file.substring(file.lastIndexOf('.'), file.length());
        } else {
            return "error";
        }
    }

    private String getPathFromUri(Uri uri) {
        // Reads the file path from the first row's DATA column; an empty result gives null.
        Cursor cursor = getContentResolver().query(uri, null, "", null, null);

        int count = cursor.getCount();

        if (count == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        String colData = MediaStore.Images.Media.DATA;
        int idx = cursor.getColumnIndexOrThrow(colData);

        String file = cursor.getString(idx);

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return file;
    }

    public static String formatDuration(Context context, long secs) {
        // Fills five arguments so the format resource can use any of them: hours, total minutes,
        // minutes within the hour, total seconds and seconds within the minute. For 3725 s these
        // are 1, 62, 2, 3725 and 5.
        String durationformat = context.getString(R.string.durationformat);
        /*
         * Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        formatBuilder.setLength(0);

        final Object[] timeArgs = formatArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return formatter.format(durationformat, timeArgs).toString();
    }

    private Runnable updateTimeRunnable = new Runnable() {
        public void run() {
            // Runs every 100 ms. A time field is rewritten only when its marker moved and the
            // field does not have focus, so typing is not overwritten. The clip length is shown in
            // whole seconds.
            if (startPosition != lastDisplayedStartPos &&
                    !startText.hasFocus()) {
                startText.setText(formatTimeAt(startPosition));
                lastDisplayedStartPos = startPosition;
            }

            if (endPosition != lastDisplayedEndPos &&
                    !endText.hasFocus()) {
                endText.setText(formatTimeAt(endPosition));
                lastDisplayedEndPos = endPosition;
            }

            int clipLength = endPosition - startPosition;
            if (clipLength <= 0) {
                clipLengthText.setText("0:00");
            } else {
                clipLengthText.setText(formatDuration(RingdroidEditActivity.this, pixelsToWholeSeconds(clipLength)));
            }

            uiHandler.postDelayed(updateTimeRunnable, 100);
        }
    };

    private OnClickListener playClickListener = new OnClickListener() {
        public void onClick(View sender) {
            // While playing, a tap stops playback, with SUB_SECOND so middle mode does not chain.
            // When stopped, a temp file means an edit is pending, and the tap saves it through
            // save(false), which then previews the result. Without a temp file, middle mode plays
            // from 0 and the other modes from the start marker.
            if (isPlaying || !soundFile.hasTempFile()) {
                if (isPlaying) {
                    subMode = SUB_SECOND;
                    stopPlayback();
                } else {
                    if (editMode == MODE_MIDDLE) {
                        playFrom(0, false);
                    } else {
                        playFrom(startPosition, false);
                    }
                }
            } else {
                save(false);
            }
        }
    };

    private OnClickListener zoomInListener = new OnClickListener() {
        public void onClick(View sender) {
            // Does what onZoomIn does, and also keeps the level for rotation and moves the
            // playhead to playPosition at the new scale.
            waveformView.zoomIn();
            startPosition = waveformView.getStart();
            endPosition = waveformView.getEnd();
            maxPosition = waveformView.getMaxPos();
            scrollOffset = waveformView.getOffset();
            savedZoomLevel = waveformView.getZoomLevel();
            targetOffset = scrollOffset;
            updateZoomButtons();
            int playbackPos = waveformView.millisecondsToPixels(playPosition);
            waveformView.setPlayback(playbackPos);
            refreshDisplay();
        }
    };

    private OnClickListener zoomOutListener = new OnClickListener() {
        public void onClick(View sender) {
            waveformView.zoomOut();
            startPosition = waveformView.getStart();
            endPosition = waveformView.getEnd();
            maxPosition = waveformView.getMaxPos();
            scrollOffset = waveformView.getOffset();
            savedZoomLevel = waveformView.getZoomLevel();
            targetOffset = scrollOffset;
            updateZoomButtons();
            int playbackPos = waveformView.millisecondsToPixels(playPosition);
            waveformView.setPlayback(playbackPos);
            refreshDisplay();
        }
    };

    private OnClickListener startMinusListener = new OnClickListener() {

        public void onClick(View v) {

            double time;

            try {
                // Lowers the typed start time by 0.01 s, as in 1.23 to 1.22. Values below 0.01 or
                // text that cannot be read leave everything unchanged. The marker is set straight
                // from the time, without clamping.
                time = Double.valueOf(startText.getText().toString());
                if (time >= 0.01) {
                    time -= 0.01;
                } else {
                    return;
                }
            } catch (NumberFormatException e) {
                return;
            }
            DecimalFormat df = new DecimalFormat("#0.00");
            startText.setText(df.format(time));

            startPosition = waveformView.secondsToPixels(time);
            refreshDisplay();

        }
    };

    private OnClickListener startPlusListener = new OnClickListener() {

        public void onClick(View v) {

            double time;

            try {
                // Raises the start time by 0.01 s with no upper limit here.
                time = Double.valueOf(startText.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }

            time += 0.01;
            DecimalFormat df = new DecimalFormat("#0.00");
            startText.setText(df.format(time));

            startPosition = waveformView.secondsToPixels(time);
            refreshDisplay();
        }
    };

    private OnClickListener endMinusListener = new OnClickListener() {

        public void onClick(View v) {

            double time;

            try {
                // End-field counterpart of startMinusListener.
                time = Double.valueOf(endText.getText().toString());
                if (time >= 0.01) {
                    time -= 0.01;
                } else {
                    return;
                }
            } catch (NumberFormatException e) {
                return;
            }

            DecimalFormat df = new DecimalFormat("#0.00");
            endText.setText(df.format(time));

            endPosition = waveformView.secondsToPixels(time);
            refreshDisplay();
        }
    };

    private OnClickListener endPlusListener = new OnClickListener() {

        public void onClick(View v) {

            double time;

            try {
                // End-field counterpart of startPlusListener.
                time = Double.valueOf(endText.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }

            time += 0.01;
            DecimalFormat df = new DecimalFormat("#0.00");
            endText.setText(df.format(time));

            endPosition = waveformView.secondsToPixels(time);
            refreshDisplay();

        }
    };

    private OnClickListener rewindListener = new OnClickListener() {
        public void onClick(View sender) {
            // While playing, jumps back 5 s but not before playStartMs, using the player's own
            // position. When stopped, it centres the start marker.
            if (isPlaying) {
                if (useAacPlayer) {
                    int newPos = audioPlayer.getCurrentPosition() - 5000;
                    if (newPos < playStartMs) {
                        newPos = playStartMs;
                    }
                    audioPlayer.seekTo(newPos);
                } else {
                    int newPos = mediaPlayer.getCurrentPosition() - 5000;
                    if (newPos < playStartMs) {
                        newPos = playStartMs;
                    }
                    mediaPlayer.seekTo(newPos);
                }
            } else {
                startMarker.requestFocus();
                onMarkerTouchEnd(startMarker);
            }
        }
    };

    private OnClickListener fastForwardListener = new OnClickListener() {
        public void onClick(View sender) {
            // While playing, jumps forward 5 s, capped at playEndMs; when stopped, it centres the
            // end marker.
            if (isPlaying) {
                if (useAacPlayer) {
                    int newPos = audioPlayer.getCurrentPosition() + 5000;
                    if (newPos > playEndMs) {
                        newPos = playEndMs;
                    }
                    audioPlayer.seekTo(newPos);
                } else {
                    int newPos = mediaPlayer.getCurrentPosition() + 5000;
                    if (newPos > playEndMs) {
                        newPos = playEndMs;
                    }
                    mediaPlayer.seekTo(newPos);
                }
            } else {
                endMarker.requestFocus();
                onMarkerTouchEnd(endMarker);
            }
        }
    };

    private OnClickListener markerLabelListener = new OnClickListener() {
        public void onClick(View sender) {
            // Moves the start marker to the current playback position, adding playbackOffset for
            // MediaPlayer.
            if (isPlaying) {
                if (useAacPlayer) {
                    startPosition =
                            waveformView.millisecondsToPixels(audioPlayer.getCurrentPosition());
                } else {
                    startPosition =
                            waveformView.millisecondsToPixels(
                                    mediaPlayer.getCurrentPosition() + playbackOffset);

                }
                refreshDisplay();
            }
        }
    };

    private OnClickListener setEndListener = new OnClickListener() {
        public void onClick(View sender) {
            // Moves the end marker to the current playback position the same way, then stops
            // playback.
            if (isPlaying) {
                if (useAacPlayer) {
                    endPosition =
                            waveformView.millisecondsToPixels(audioPlayer.getCurrentPosition());
                } else {
                    endPosition =
                            waveformView.millisecondsToPixels(
                                    mediaPlayer.getCurrentPosition() + playbackOffset);

                }
                refreshDisplay();
                stopPlayback();
            }
        }
    };

    private OnClickListener pinStartListener = new OnClickListener() {

        public void onClick(View v) {

            double time;

            // Pins the start marker at the playhead: the live position while playing, otherwise
            // the last stored playPosition. The field shows the time with up to two decimals, so
            // 2.5 s appears as "2.5".
            if (isPlaying) {
                if (useAacPlayer) {
                    startPosition =
                            waveformView.millisecondsToPixels(audioPlayer.getCurrentPosition());
                } else {
                    startPosition =
                            waveformView.millisecondsToPixels(
                                    mediaPlayer.getCurrentPosition() + playbackOffset);

                }

                time = waveformView.pixelsToSeconds(startPosition);

            } else {
                startPosition = waveformView.millisecondsToPixels(playPosition);
                time = waveformView.pixelsToSeconds(startPosition);
            }

            startText.setText(new DecimalFormat("#.##").format(time));

            refreshDisplay();
        }
    };

    private OnClickListener pinEndListener = new OnClickListener() {

        public void onClick(View v) {
            double time;

            // End-marker counterpart; pinning while playing also stops playback.
            if (isPlaying) {
                if (useAacPlayer) {
                    endPosition =
                            waveformView.millisecondsToPixels(audioPlayer.getCurrentPosition());
                } else {
                    endPosition =
                            waveformView.millisecondsToPixels(
                                    mediaPlayer.getCurrentPosition() + playbackOffset);

                }

                time = waveformView.pixelsToSeconds(endPosition);
                endText.setText(new DecimalFormat("#.##").format(time));

                refreshDisplay();
                stopPlayback();
            } else {
                endPosition =
                        waveformView.millisecondsToPixels(playPosition);

                time = waveformView.pixelsToSeconds(endPosition);
                endText.setText(new DecimalFormat("#.##").format(time));

                refreshDisplay();
            }

        }
    };

    private OnClickListener trimTabListener = new OnClickListener() {
        public void onClick(View sender) {
            // Switching tabs stops playback and resets subMode, so no middle-mode chain carries
            // over.
            if (editMode != MODE_TRIM) {
                stopPlayback();
                editMode = MODE_TRIM;
                subMode = SUB_NONE;
                updateModeButtons();
            }
        }
    };

    private OnClickListener middleTabListener = new OnClickListener() {
        public void onClick(View sender) {
            if (editMode != MODE_MIDDLE) {
                stopPlayback();
                AppConfig.selectionStart = 0;
                AppConfig.selectionEnd = 0;
                AppConfig.zoomLevel = AppConfig.defaultZoom;
                editMode = MODE_MIDDLE;
                subMode = SUB_NONE;
                updateModeButtons();
            }
        }
    };

    private OnClickListener pasteTabListener = new OnClickListener() {
        public void onClick(View sender) {
            // Switching to paste is allowed even without a usable clipboard. A toast says whether
            // the format does not match or nothing was copied, and playing or saving in paste mode
            // is refused later.
            if (editMode != MODE_PASTE) {
                stopPlayback();

                if (!canPaste()) {
                    if (AppConfig.hasClipboard) {
                        Toast.makeText(RingdroidEditActivity.this, getText(R.string.format_unmatch_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RingdroidEditActivity.this, getText(R.string.paste_error_text), Toast.LENGTH_SHORT).show();
                    }
                }
                AppConfig.selectionStart = 0;
                AppConfig.selectionEnd = 0;
                AppConfig.zoomLevel = AppConfig.defaultZoom;
                editMode = MODE_PASTE;
                subMode = SUB_NONE;
                updateModeButtons();
            }
        }
    };

    private TextWatcher timeTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Applies a typed time to the marker of whichever field has focus. The start is
            // clamped to the smaller of the end marker and maxPosition; the end is clamped only to
            // maxPosition. Writing the corrected text fires this watcher again, and the second
            // pass finds the value in range and stops. Text that cannot be parsed is ignored.
            if (startText.hasFocus()) {
                try {
                    startPosition = waveformView.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                    if (startPosition > maxPosition || startPosition > endPosition) {
                        startPosition = endPosition < maxPosition ? endPosition : maxPosition;
                        double time = waveformView.pixelsToSeconds(startPosition);
                        DecimalFormat df = new DecimalFormat("#.##");
                        startText.setText(df.format(time));
                    }
                    refreshDisplay();


                } catch (NumberFormatException | NullPointerException ignored) {
                }
            }

            if (endText.hasFocus()) {
                try {
                    endPosition = waveformView.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                    if (endPosition > maxPosition) {
                        endPosition = maxPosition;
                        double time = waveformView.pixelsToSeconds(endPosition);
                        DecimalFormat df = new DecimalFormat("#.##");
                        endText.setText(df.format(time));
                    }
                    refreshDisplay();

                } catch (NumberFormatException | NullPointerException ignored) {
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private synchronized void refreshDisplay() {

        // One display step. While playing, it moves the playhead, aims the scroll at it and stops
        // playback at playEndMs. Unless a drag is in progress, it then uses up fling speed or
        // eases toward targetOffset. Finally it redraws the waveform and places both markers.
        if (isPlaying) {
            int now;

            if (useAacPlayer) {
                now = audioPlayer.getCurrentPosition();
            } else {
                // MediaPlayer reports time within its own source, so playbackOffset is added to
                // get source time.
                now = mediaPlayer.getCurrentPosition() + playbackOffset;
            }

            int playbackpos = waveformView.millisecondsToPixels(now);
            playPosition = now;
            waveformView.setPlayback(playbackpos);

            setTargetOffset(playbackpos - (waveformWidth / 2));

            if (now >= playEndMs) {
                stopPlayback();
            }

        }

        if (!isDragging) {
            if (flingVelocity != 0) {
                // A fling scrolls by a thirtieth of the speed and slows by 80 each step: 600
                // scrolls 20, then 520 scrolls 17, and any speed within 80 of zero stops. Reaching
                // either end also stops the fling.
                int offsetDelta = flingVelocity / 30;

                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                scrollOffset += offsetDelta;
                int halfWidth = waveformWidth / 2;

                if (scrollOffset + halfWidth > maxPosition) {
                    scrollOffset = maxPosition - halfWidth;
                    flingVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    flingVelocity = 0;
                }
                targetOffset = scrollOffset;
            } else {
                int offsetDelta;

                // Easing moves a tenth of the remaining distance, and at least one pixel: going
                // from 100 toward 200, the steps are 10, 9, 8 and so on.
                offsetDelta = targetOffset - scrollOffset;
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }

                scrollOffset += offsetDelta;
            }
        }

        waveformView.setParameters(startPosition, endPosition, scrollOffset);
        waveformView.invalidate();

        startMarker.setContentDescription(
                getResources().getText(R.string.start_marker) + " " + formatTimeAt(startPosition));
        endMarker.setContentDescription(
                getResources().getText(R.string.end_marker) + " " + formatTimeAt(endPosition));

        // The start marker's left edge is its position minus the scroll and its offset. Once the
        // marker passes off the left edge, it is hidden by alpha and parked at x 0; it reappears
        // through a posted runnable.
        int startX = startPosition - scrollOffset - startMarkerOffset;
        if (startX + startMarker.getWidth() >= 0) {
            if (!startMarkerVisible) {

                uiHandler.postDelayed(
                        new Runnable() {
                            public void run() {
                                startMarkerVisible = true;
                                startMarker.setAlpha(255);
                            }
                        },
                        0);
            }
        } else {
            if (startMarkerVisible) {
                startMarker.setAlpha(0);
                startMarkerVisible = false;
            }
            startX = 0;
        }

        // The end marker's x subtracts its width and adds endMarkerOffset; it is hidden and shown
        // the same way.
        int endX = endPosition - scrollOffset - endMarker.getWidth()
                + endMarkerOffset;
        if (endX + endMarker.getWidth() >= 0) {
            if (!endMarkerVisible) {
                uiHandler.postDelayed(
                        new Runnable() {
                            public void run() {
                                endMarkerVisible = true;
                                endMarker.setAlpha(255);
                            }
                        },
                        0);
            }
        } else {
            if (endMarkerVisible) {
                endMarker.setAlpha(0);
                endMarkerVisible = false;
            }
            endX = 0;
        }

        // Markers are placed through left and top margins: the start marker sits topMargin below
        // the top, and the end marker sits bottomMargin above the waveform's bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                startX,
                topMargin,
                -startMarker.getWidth(),
                -startMarker.getHeight());
        startMarker.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                endX,
                waveformView.getMeasuredHeight() - endMarker.getHeight()
                        - bottomMargin,
                -startMarker.getWidth(),
                -startMarker.getHeight());
        endMarker.setLayoutParams(params);
    }
}
