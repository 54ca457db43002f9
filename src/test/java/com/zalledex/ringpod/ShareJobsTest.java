/*
 * Drives the track list's context menu and the settings screen under Robolectric and checks the
 * intents they start. Every send action must arrive as a chooser wrapping an ACTION_SEND, which
 * sent unwraps and asserts. The list test needs Device.prepare before a WAV is added and the list
 * is launched, so the added track is the first row. The settings test clicks preferences by key
 * through click, and the about dialog is only checked after the main looper has run.
 */
package com.zalledex.ringpod;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.util.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail a track and report a problem from the list; feedback, share, tutorial, about. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listMailsTheTrackAttachedAndReportsItsProblemToTheAuthor() throws IOException {
        Device.prepare();
        // The returned Uri is the audio row that both the mail and the report must carry as their
        // EXTRA_STREAM attachment.
        Uri row = Device.addAudio(StartTest.wav(folder.newFile("Bells.wav"), 2));
        MusicPicker picker = Start.launchList();
        // Clicking the first row's choice icon selects the track that the following context items
        // act on. With one track added, row 0 is Bells.
        picker.getListView().getChildAt(0).findViewById(R.id.ivChoice).performClick();

        picker.onContextItemSelected(new RoboMenuItem(6));
        Intent mail = sent(shadowOf(picker).getNextStartedActivity());
        assertEquals(row, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The subject must quote the title 'Bells', which comes from the file name Bells.wav.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("'Bells'"));

        picker.onContextItemSelected(new RoboMenuItem(15));
        Intent report = sent(shadowOf(picker).getNextStartedActivity());
        assertArrayEquals(new String[]{"feedback@mail.example"}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(row, report.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void settingsSendFeedbackShareTheAppAndOpenTutorialAndAbout() {
        Device.prepare();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(settings, "feedback_preference");
        Intent feedback = sent(shadowOf(settings).getNextStartedActivity());
        assertArrayEquals(new String[]{"feedback@mail.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Unlike the report sent from the list, feedback from settings has no track behind it, so
        // it has no attachment.
        assertEquals(null, feedback.getParcelableExtra(Intent.EXTRA_STREAM));

        click(settings, "share_preference");
        Intent share = sent(shadowOf(settings).getNextStartedActivity());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.zalledex.ringpod"));

        click(settings, "tutorial_preference");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        click(settings, "about_preference");
        // The about dialog is shown through work queued on the main looper, so that queue is run
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void click(SettingsActivity settings, String key) {
        // Feeds the preference straight to onPreferenceTreeClick without touching any view. The
        // key must exist on the settings screen, or findPreference returns null.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
    }

    /** The send intent inside the chooser the app opened. */
    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A bare intent started in place of a chooser has no EXTRA_INTENT, so the action check
        // above fails first with a clearer message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
