/*
 * Drives the ringtone editor under Robolectric through its follow-up screens and checks the files,
 * tags and system settings they leave behind. Every test starts from setUp, which prepares the
 * device and registers a test MP3 in the media store; most then launch the editor on it with
 * Start.launchEditor. saveAs, dataOf and quarterSecondLevels are shared helpers. saveAs runs Save
 * As and hands back the next dialog, dataOf reads a media store row's file path, and
 * quarterSecondLevels decodes an MP3 to a level for each quarter second.
 */
package com.zalledex.ringpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.util.AppConfig;
import com.zalledex.ringpod.util.EditTagActivity;
import com.zalledex.ringpod.util.MusicDatabaseHelper;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** The editor's save follow-ups, the paste result, the fade, and tag editing from the list. */
@RunWith(RobolectricTestRunner.class)
public class EditorDialogsTest {
    /**
     * The copy of the test MP3 in the music folder, which the editor opens.
     */
    private File track;
    /**
     * Media store row returned when the track was added; the tag test checks that it still points
     * at the same file.
     */
    private Uri trackRow;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        // addAudio is given the resource file; the track is then taken from the music folder under
        // the same name, the copy the tests open.
        trackRow = Device.addAudio(new File(getClass().getResource("/loud_tone.mp3").toURI()));
        track = new File(Device.musicDir(), "loud_tone.mp3");
    }

    @Test
    public void ringtoneSaveMadeDefault() throws Exception {
        RingdroidEditActivity editor = Start.launchEditor(track);
        RingtoneActionDialog actions = (RingtoneActionDialog) saveAs(editor, "Bell", R.id.rbRingtone);
        actions.findViewById(R.id.button_make_default).performClick();
        // Make default finishes the editor, possibly after background work, so the checks wait for
        // that first.
        Start.waitFor(editor::isFinishing);

        File bell = new File(editor.outputPath);
        assertEquals(new File(AppConfig.ringtoneFolder), bell.getParentFile());
        // The name may carry a number after Bell when an earlier Bell file exists, so only the
        // pattern is checked, plus that it is a real file.
        assertTrue(bell.getName(), bell.getName().matches("Bell[0-9]*\\.mp3") && bell.isFile());
        assertEquals("Bell", AudioFileIO.read(bell).getTag().getFirst(FieldKey.TITLE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must be a media store row whose DATA is the saved file.
        assertEquals(bell.getAbsolutePath(), dataOf(ringtone));
    }

    @Test
    public void ringtoneSaveOpensContactChooserOrEmail() {
        RingdroidEditActivity editor = Start.launchEditor(track);
        RingtoneActionDialog actions = (RingtoneActionDialog) saveAs(editor, "Bell", R.id.rbRingtone);
        actions.findViewById(R.id.button_choose_contact).performClick();
        // Idling the main looper runs whatever the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent contact = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ChooseContactActivity.class.getName(), contact.getComponent().getClassName());
        // The contact chooser receives the saved file's media store row as its data.
        assertEquals(editor.outputPath, dataOf(contact.getData()));

        // Another save's e-mail carries that save's file.
        editor = Start.launchEditor(track);
        actions = (RingtoneActionDialog) saveAs(editor, "Bell", R.id.rbRingtone);
        actions.findViewById(R.id.button_email_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The e-mail goes out through a chooser: the started intent carries the ACTION_SEND intent
        // in EXTRA_INTENT, whose stream is the second save's row.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(editor.outputPath, dataOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Sharing also finishes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void notificationSaveAsksToMakeItDefault() throws Exception {
        RingdroidEditActivity editor = Start.launchEditor(track);
        AlertDialog ask = (AlertDialog) saveAs(editor, "Ding", R.id.rbNotification);
        // The positive button makes the notification the default; the checks below read that
        // setting back.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File ding = new File(editor.outputPath);
        assertEquals(new File(AppConfig.notificationFolder), ding.getParentFile());
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(ding.getAbsolutePath(), dataOf(notification));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void alarmSaveEndsWithToast() {
        RingdroidEditActivity editor = Start.launchEditor(track);
        // Clearing earlier toasts makes the latest toast the one this save shows.
        ShadowToast.reset();
        // An alarm save has no follow-up dialog, so saveAs returns once the editor is finishing
        // and its result is ignored.
        saveAs(editor, "Wake", R.id.rbAlarm);
        Start.waitFor(editor::isFinishing);

        assertEquals(editor.getString(R.string.save_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(AppConfig.alarmFolder), new File(editor.outputPath).getParentFile());
        assertTrue(new File(editor.outputPath).isFile());
    }

    @Test
    public void pasteIntoFileEndsInSuccessDialog() {
        RingdroidEditActivity editor = Start.launchEditor(track);
        shadowOf(editor).clickMenuItem(R.id.action_copy);
        // Copy runs in the background and sets the shared hasClipboard flag when done; the second
        // editor's paste relies on it.
        Start.waitFor(() -> AppConfig.hasClipboard);

        RingdroidEditActivity target = Start.launchEditor(track);
        target.findViewById(R.id.btn_paste).performClick();
        target.findViewById(R.id.play).performClick();
        // After paste and play, the wait ends only once the latest dialog is a SaveSuccessDialog,
        // whose message must name ringPod_temp1.mp3.
        Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SaveSuccessDialog);

        Dialog success = ShadowDialog.getLatestDialog();
        String text = ((TextView) success.findViewById(R.id.saved_text)).getText().toString();
        assertTrue(text, text.contains("ringPod_temp1.mp3"));
    }

    @Test
    public void fadeOutWritesFadedSelectionAndOpensIt() throws Exception {
        RingdroidEditActivity editor = Start.launchEditor(track);
        shadowOf(editor).clickMenuItem(R.id.action_fade);
        FadeDialog fade = (FadeDialog) ShadowDialog.getLatestDialog();
        ((EditText) fade.findViewById(R.id.fade_out)).setText("3");
        fade.findViewById(R.id.ok).performClick();
        Start.waitFor(editor::isFinishing);

        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), opened.getComponent().getClassName());
        File faded = new File(opened.getData().getPath());
        double[] levels = quarterSecondLevels(faded);
        // The whole 6 s selection is kept: loud up to 3 s, then falling to silence.
        assertEquals(24, levels.length, 1);
        // Window 4 covers 1.0 to 1.25 s, well before the fade; window 10, 2.5 to 2.75 s, must
        // match it within 0.05.
        double loud = levels[4];
        assertTrue(loud > 0.5);
        assertEquals(loud, levels[10], 0.05);
        // From window 12 (3.0 to 3.25 s) on, each window may exceed the one before by at most
        // 0.01.
        for (int i = 13; i < levels.length; i++) {
            assertTrue("window " + i, levels[i] <= levels[i - 1] + 0.01);
        }
        // The last window must be below a tenth of the loud level, that is, close to silence.
        assertTrue(levels[levels.length - 1] < loud * 0.1);
    }

    @Test
    public void tagEditedFromListShowsInList() throws Exception {
        // A track the app's own scan entered in its table, as for a .nomedia folder.
        File hidden = new File(Device.musicDir(), "hidden/tone.mp3");
        hidden.getParentFile().mkdirs();
        Files.copy(track.toPath(), hidden.toPath());
        ContentValues row = new ContentValues();
        row.put("title", "tone");
        row.put("_data", hidden.getAbsolutePath());
        row.put("artist_id", -1314520L);
        row.put("duration", 6000);
        row.put("is_music", 1);
        row.put("_size", hidden.length());
        SQLiteDatabase db = new MusicDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The row goes straight into the app's MusicID3 table rather than the media store, so only
        // the app's own list knows this track.
        db.insert("MusicID3", null, row);
        db.close();

        ActivityController<MusicPicker> list = Robolectric.buildActivity(MusicPicker.class).setup();
        MusicPicker picker = list.get();
        // The picker fills its list in the background, so the test waits until the new row is
        // shown.
        Start.waitFor(() -> Start.listRows(picker).toString().contains("tone"));
        // The app's own rows come first in the list, then the media store's.
        editTitleFromList(list, 0, "Morning", "Nobody");
        assertEquals("Morning", AudioFileIO.read(hidden).getTag().getFirst(FieldKey.TITLE));

        // A media store track keeps its file and its row, so what points at the row still does.
        editTitleFromList(list, 1, "Evening", "Ana Ruiz");
        assertEquals("Evening", AudioFileIO.read(track).getTag().getFirst(FieldKey.TITLE));
        // The media store row added in setUp still resolves to the same path after the tag edit.
        assertEquals(track.getAbsolutePath(), dataOf(trackRow));
        // The list is taken down before the editor is launched.
        list.pause().stop().destroy();
        // The editor is titled with the new tags.
        assertEquals("Evening - Ana Ruiz", Start.launchEditor(track).getTitle().toString());
    }

    // File info, Edit tags and OK on a row of the list, which then shows the new title.
    private static void editTitleFromList(ActivityController<MusicPicker> list, int position, String title, String artist) {
        MusicPicker picker = list.get();
        // The adapter's cursor is placed on the wanted row before the context item is chosen.
        picker.adapter.getCursor().moveToPosition(position);
        picker.onContextItemSelected(new RoboMenuItem(14));
        FileInfoDialog info = (FileInfoDialog) ShadowDialog.getLatestDialog();
        info.findViewById(R.id.edit_tags).performClick();

        // Robolectric only records started activities, so the tag editor is built from the
        // recorded intent.
        Intent toEditor = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The list is paused and stopped, as it would be while the tag editor covers it.
        list.pause().stop();
        EditTagActivity tags = Robolectric.buildActivity(EditTagActivity.class, toEditor).setup().get();
        ((EditText) tags.findViewById(R.id.etTitle)).setText(title);
        ((EditText) tags.findViewById(R.id.etArtist)).setText(artist);
        tags.findViewById(R.id.btOK).performClick();
        // OK's work is posted; idling runs it, after which the tag editor must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tags.isFinishing());

        // Restarting the list brings it back to the front; the wait gives it time to reload and
        // show the new title.
        list.restart().start().resume();
        Start.waitFor(() -> Start.listRows(picker).toString().contains(title));
        assertTrue(Start.listRows(picker).toString(), Start.listRows(picker).toString().contains(title));
    }

    // Save As with the given name and type; returns the follow-up dialog.
    private static Dialog saveAs(RingdroidEditActivity editor, String name, int typeButton) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        SaveNameDialog naming = (SaveNameDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.filename)).setText(name);
        naming.findViewById(typeButton).performClick();
        naming.findViewById(R.id.save).performClick();
        // The wait ends when the editor finishes, as alarm saves do. It also ends when a dialog
        // other than the naming one and the progress dialog is on top, such as the ringtone
        // actions or the make-default question.
        Start.waitFor(() -> editor.isFinishing() || (ShadowDialog.getLatestDialog() != naming
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        // When the editor finished instead, this is whatever dialog was shown last, and callers
        // ignore it.
        return ShadowDialog.getLatestDialog();
    }

    // The DATA path of a media store row.
    private static String dataOf(Uri uri) {
        // The test fails on a null URI or on a row that doesn't exist; try-with-resources closes
        // the cursor.
        assertNotNull(uri);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    // RMS level of each quarter second of an MP3, decoded outside the app (1 is full scale).
    private static double[] quarterSecondLevels(File mp3) throws Exception {
        List<Double> levels = new ArrayList<>();
        double sum = 0;
        int count = 0;
        try (InputStream in = new FileInputStream(mp3)) {
            Bitstream stream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (Header header; (header = stream.readFrame()) != null; stream.closeFrame()) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, stream);
                // Samples are interleaved, so a quarter second is rate × channels ÷ 4 of them; for
                // example, 44100 Hz stereo gives 22050.
                int window = out.getSampleFrequency() * out.getChannelCount() / 4;
                for (int i = 0; i < out.getBufferLength(); i++) {
                    // Dividing the 16-bit sample by 32768 maps it to a range from -1 to just under
                    // 1.
                    double sample = out.getBuffer()[i] / 32768.0;
                    sum += sample * sample;
                    // sum and count carry across frames, so windows span frame boundaries; a
                    // partial window at the end is dropped.
                    if (++count == window) {
                        // Multiplying the RMS by √2 makes a full-scale sine read 1.0.
                        levels.add(Math.sqrt(sum / count) * Math.sqrt(2));
                        sum = 0;
                        count = 0;
                    }
                }
            }
        }
        return levels.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
