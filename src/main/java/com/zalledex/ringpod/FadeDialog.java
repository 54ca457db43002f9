/*
 * Reads two durations, converts the trim markers and the fades to frames on the UI thread, and
 * shows a blocking spinner before handing the work to FadeWriteThread. The thread picks a temp
 * output path, has the activity's sound file write the faded range, dismisses the spinner and
 * posts either a fatal-error report or onFadeWritten to the activity's uiHandler. onFadeWritten
 * starts a fresh editor on the output and finishes the current one. The activity's progressDialog
 * field is shared: it is replaced here and dismissed from the worker thread.
 */
package com.zalledex.ringpod;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zalledex.ringpod.util.AppConfig;

import java.io.File;

/**
 * Asks for fade-in and fade-out lengths in seconds. OK writes the trim selection with those fades
 * to a temp file on a worker thread and opens the result in a new editor, as a cut does.
 */
public class FadeDialog extends Dialog {
    final RingdroidEditActivity ringdroidActivity;
    private final EditText fadeInText;
    private final EditText fadeOutText;

    public FadeDialog(RingdroidEditActivity activity) {
        super(activity);
        this.ringdroidActivity = activity;

        setContentView(R.layout.fade_dialog);
        setTitle(R.string.fade_title);

        fadeInText = findViewById(R.id.fade_in);
        fadeOutText = findViewById(R.id.fade_out);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                fade(readSeconds(fadeInText), readSeconds(fadeOutText));
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    // An empty or unreadable field counts as no fade.
    private static double readSeconds(EditText field) {
        try {
            // Fractions are allowed, so "1.5" gives one and a half seconds; trim drops spaces
            // around the number.
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void fade(double fadeInSeconds, double fadeOutSeconds) {
        RingdroidEditActivity activity = ringdroidActivity;
        WaveformView waveformView = activity.waveformView;

        // Marker pixels go through seconds to frames, as for the other edits.
        int startFrame = waveformView.secondsToFrames(waveformView.pixelsToSeconds(activity.startPosition));
        int endFrame = waveformView.secondsToFrames(waveformView.pixelsToSeconds(activity.endPosition));
        // Fade lengths use the same seconds-to-frames conversion as the markers, so a fade and a
        // selection of equal seconds cover the same number of frames.
        int fadeInFrames = waveformView.secondsToFrames(fadeInSeconds);
        int fadeOutFrames = waveformView.secondsToFrames(fadeOutSeconds);

        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setTitle(R.string.progress_dialog_saving);
        activity.progressDialog.setIndeterminate(true);
        // Not cancelable: only the worker thread's dismiss() closes it, on both the success and
        // the error path.
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();

        // The range goes in as a start and a length, so the end marker's frame is left out:
        // markers at frames 1000 and 5000 write 4000 frames from frame 1000.
        new FadeWriteThread(startFrame, endFrame - startFrame, fadeInFrames, fadeOutFrames).start();
    }

    /**
     * Writes the faded selection next to the other temp results and reports back through the
     * activity's handler.
     */
    class FadeWriteThread extends Thread {
        final int startFrame;
        final int numFrames;
        final int fadeInFrames;
        final int fadeOutFrames;

        FadeWriteThread(int startFrame, int numFrames, int fadeInFrames, int fadeOutFrames) {
            this.startFrame = startFrame;
            this.numFrames = numFrames;
            this.fadeInFrames = fadeInFrames;
            this.fadeOutFrames = fadeOutFrames;
        }

        @Override
        public void run() {
            // prepare() attaches a Looper to this worker thread; loop() is never called, so no
            // messages are handled on it.
            Looper.prepare();
            final RingdroidEditActivity activity = ringdroidActivity;

            File appFilesDirFolder = new File(AppConfig.appFolder);
            if (!appFilesDirFolder.exists())
                appFilesDirFolder.mkdirs();

            // Same temp names as a cut: temp2 when the source already is temp1.
            String extension = activity.filePath.substring(activity.filePath.lastIndexOf("."));
            // The extension is taken with its dot, so a source ending in "b.mp3" gives ".mp3" and
            // the output ends the same way.
            File outFile = new File(AppConfig.appFolder + "/ringPod_temp1" + extension);
            // Compared with the source path so the write never deletes the file being read:
            // editing temp1 writes temp2, and editing temp2 writes temp1.
            if (outFile.getAbsolutePath().equals(activity.filePath))
                outFile = new File(AppConfig.appFolder + "/ringPod_temp2" + extension);
            final String outPath = outFile.getAbsolutePath();

            try {
                // Any leftover output from an earlier edit is removed before the write.
                if (outFile.exists())
                    outFile.delete();

                activity.soundFile.writeFadedFramesToFile(outFile, startFrame, numFrames,
                        fadeInFrames, fadeOutFrames);
            } catch (final Exception e) {
                Log.d("RingdroidEditActivity", e.toString());
                activity.progressDialog.dismiss();

                // Out-of-space passes a null exception, as the other writers do.
                boolean noSpace = "No space left on device".equals(e.getMessage());
                // Only the exact out-of-space message selects R.string.no_space_error; every other
                // failure, including one with a null message, selects R.string.write_error.
                final CharSequence errorMessage = activity.getResources().getText(
                        noSpace ? R.string.no_space_error : R.string.write_error);
                final Exception errorException = noSpace ? null : e;
                // The report is posted to the activity's uiHandler instead of being made on this
                // worker thread.
                activity.uiHandler.post(new Runnable() {
                    public void run() {
                        activity.handleFatalError("WriteError", errorMessage, errorException);
                    }
                });
                // Returning here skips the success post, so exactly one of the two reports reaches
                // the activity.
                return;
            }
            activity.progressDialog.dismiss();

            activity.uiHandler.post(new Runnable() {
                public void run() {
                    onFadeWritten(outPath);
                }
            });
        }
    }

    // Opens the faded file in a new editor. Only MP3 files reach the fade, so the write has no
    // result to check.
    void onFadeWritten(String outPath) {
        RingdroidEditActivity activity = ringdroidActivity;

        // The output path goes in as the intent's data URI, so the new editor loads the faded
        // file.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(outPath));
        // The flag is copied forward, defaulting to true when the current intent lacks it, so the
        // new editor sees the same value.
        intent.putExtra("was_get_content_intent",
                activity.getIntent().getBooleanExtra("was_get_content_intent", true));
        intent.setClass(activity, RingdroidEditActivity.class);
        activity.startActivity(intent);

        // The current editor finishes after starting its successor, so going back does not return
        // to the file from before the fade.
        activity.finish();
        AdHelper.showInterstitial(activity);
    }
}
