/*
 * Runs EditTagActivity under Robolectric the way a caller would. intent builds the launch intent
 * for a file in Device.musicDir(), and save starts the activity, types the title, artist and
 * album, and clicks OK. One test reads the tags back from mp3, m4a and wav files and checks that
 * the media scanner was asked for each path. The other test writes three bytes that are not audio
 * and expects the error toast, with the screen left open.
 */
package com.zalledex.ringpod.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.zalledex.ringpod.R;
import com.zalledex.ringpod.host.Device;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditTagActivityTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    /** A media store track: the typed tags go into the file, which is then rescanned. */
    @Test
    public void savedTagsReadBackFromMp3M4aAndWav() throws Exception {
        // Each pass uses its own file. A failed assert ends the loop, so the types after it go
        // unchecked.
        for (String type : new String[] {"mp3", "m4a", "wav"}) {
            Device.addAudio(new File(getClass().getResource("/tags/tone." + type).toURI()));
            File file = new File(Device.musicDir(), "tone." + type);
            Intent intent = intent(file, type).putExtra("artistID", 5L);

            save(intent, "Bells " + type, "Chimer", "Towers");

            // The tags are read straight from disk once the click returns, so the save must be
            // finished by then.
            Tag tag = AudioFileIO.read(file).getTag();
            assertEquals("Bells " + type, tag.getFirst(FieldKey.TITLE));
            assertEquals("Chimer", tag.getFirst(FieldKey.ARTIST));
            assertEquals("Towers", tag.getFirst(FieldKey.ALBUM));
            // getSavedPaths lists the paths handed to MediaScannerConnection.scanFile.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        }
    }

    /** A file that is not audio shows the error and leaves the screen open. */
    @Test
    public void unreadableFileShowsTheError() throws Exception {
        File file = new File(Device.musicDir(), "broken.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        Activity activity = save(intent(file, "mp3").putExtra("artistID", 5L), "a", "b", "c");

        assertEquals(activity.getString(R.string.edit_tag_error_text), ShadowToast.getTextOfLatestToast());
        // Still open means finish() was not called after the failed save.
        assertFalse(activity.isFinishing());
    }

    /** The intent a caller sends: the path as the data, the type shown, the list position. */
    private static Intent intent(File file, String type) {
        // Uri.parse of a bare absolute path gives a uri with no scheme, whose path is the file's
        // path.
        return new Intent(RuntimeEnvironment.getApplication(), EditTagActivity.class)
                .setData(Uri.parse(file.getAbsolutePath())).putExtra("type", type).putExtra("pos", 7);
    }

    private static Activity save(Intent intent, String title, String artist, String album) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        Activity activity = Robolectric.buildActivity(EditTagActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.etTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.etArtist)).setText(artist);
        ((EditText) activity.findViewById(R.id.etAlbum)).setText(album);
        activity.findViewById(R.id.btOK).performClick();
        return activity;
    }
}
