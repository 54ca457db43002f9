/*
 * Tests the online ringtone list and detail screens against a local HTTP server that serves JSON
 * pages and an MP3 from a temporary folder. Before each test, serve writes pages 1 and 2 of three
 * tones each plus an empty page 3, starts the server on a free port, and points AppConfig at it
 * before Device.prepare. After each test, stop shuts the server down. Each test opens the list
 * through the picker's menu, then polls with Start.waitFor because pages load off the main thread.
 * Private list state such as page, status and hasMoreRecords is read by reflection.
 */
package com.zalledex.ringpod.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalledex.ringpod.MusicPicker;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.RingtoneServer;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online list, preview, detail and download against the stand-in ringtone server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRingtonesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets its own server, so every test sees freshly written pages.
     */
    private HttpServer server;
    /**
     * This is the MP3 copied into the served root, and downloads are compared byte for byte
     * against it.
     */
    private File served;

    /** Two pages of three ringtones, an empty third page, and the served MP3. */
    @Before
    public void serve() throws Exception {
        File music = folder.newFolder("music");
        for (int page = 1; page <= 2; page++) {
            // Page 1 holds ids 1 to 3 and page 2 holds ids 4 to 6, since first comes out as 1 and
            // then 4.
            int first = (page - 1) * 3 + 1;
            Files.write(new File(music, page + ".json").toPath(), page(first, first + 1, first + 2).getBytes("UTF-8"));
        }
        // The empty array is what the scroll test fetches as page 3, which must end in NO_RECORD
        // with no rows added.
        Files.write(new File(music, "3.json").toPath(), "[]".getBytes("UTF-8"));
        try (InputStream in = getClass().getResourceAsStream("/online/tone.mp3")) {
            // Named tone1.mp3 to match the ringtoneUrl that page writes for id 1. Only this tone
            // has a file, so tone2.mp3 is not served.
            served = new File(folder.getRoot(), "tone1.mp3");
            Files.copy(in, served.toPath());
        }
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = RingtoneServer.start(folder.getRoot(), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // JSON pages are fetched under music/ and ringtone files from the root, matching the
        // folder layout written above.
        AppConfig.ringtoneServer = base + "music/";
        AppConfig.ringtoneBucket = base;
        Device.prepare();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void listLoadsTwoPagesThenScrollLoadsTheEmptyThirdAndPreviewToggles() {
        RingtoneListActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.rvRingtone);
        // The wait needs both six rows and page at 3, so the first two pages are in before the
        // drag triggers the next fetch.
        Start.waitFor(() -> list.adapter.getItemCount() == 6 && (int) ReflectionHelpers.getField(list, "page") == 3);
        assertEquals(6, list.adapter.getItemCount());
        assertEquals("Tone 4", title(rows, 3));
        // A length of 75 seconds must read 01:15, with minutes and seconds each padded to two
        // digits.
        assertEquals("01:15", ((TextView) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.duration)).getText().toString());

        drag(rows);
        // Dragging to the end fetches the empty page 3, which must set NO_RECORD and clear
        // hasMoreRecords while leaving six rows.
        Start.waitFor(() -> status(list) == RingtoneListActivity.ResponseStatus.NO_RECORD);
        assertEquals(RingtoneListActivity.ResponseStatus.NO_RECORD, status(list));
        assertEquals(6, list.adapter.getItemCount());
        assertFalse((boolean) ReflectionHelpers.getField(list, "hasMoreRecords"));

        // Clicking the row itself, not its choice icon, starts a preview of tone1.mp3 from the
        // bucket URL, and the row icon turns into an animation.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Start.waitFor(() -> list.mediaPlayer.isPlaying());
        assertTrue(list.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(AppConfig.ringtoneBucket + "tone1.mp3"), shadowOf(list.mediaPlayer).getDataSource());
        ImageView icon = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_icon);
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);

        // A second click on the same row stops the preview, returning the player to IDLE and
        // playingId to -1.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Start.waitFor(() -> shadowOf(list.mediaPlayer).getState() == ShadowMediaPlayer.State.IDLE);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(list.mediaPlayer).getState());
        assertEquals(-1, list.playingId);
    }

    @Test
    public void detailStreamsPausesShowsLicenceAndDownloadsTheServedFile() throws Exception {
        RingtoneListActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.rvRingtone);
        Start.waitFor(() -> list.adapter.getItemCount() >= 3 && rows.findViewHolderForAdapterPosition(0) != null);
        // The choice icon starts the detail screen. Robolectric does not launch it, so its intent
        // is built into a RingtoneDetailActivity by hand.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivChoice).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        RingtoneDetailActivity detail = Robolectric.buildActivity(RingtoneDetailActivity.class, intent).setup().get();

        // The detail screen starts streaming on its own. ibPlay then toggles between PAUSE and
        // PLAY at once, so the asserts after each click need no wait.
        Start.waitFor(() -> detail.playbackState == RingtoneDetailActivity.PlaybackState.PLAY);
        assertEquals(RingtoneDetailActivity.PlaybackState.PLAY, detail.playbackState);
        detail.findViewById(R.id.ibPlay).performClick();
        assertEquals(RingtoneDetailActivity.PlaybackState.PAUSE, detail.playbackState);
        detail.findViewById(R.id.ibPlay).performClick();
        assertEquals(RingtoneDetailActivity.PlaybackState.PLAY, detail.playbackState);

        detail.findViewById(R.id.ibInfo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog's text carries URLSpans. Collecting their URLs checks the author link
        // and then the licence link, in that order.
        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        List<String> links = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        assertTrue(text.toString(), text.toString().contains("Author 1") && text.toString().contains("Attribution 4.0"));
        assertEquals(List.of("https://example.org/a1", "https://creativecommons.org/licenses/by/4.0/"), links);
        dialog.dismiss();

        // The download is saved under AppConfig.downloadPath with the served file name, and the
        // wait ends when infoText shows that path.
        detail.findViewById(R.id.ibDownload).performClick();
        File saved = new File(AppConfig.downloadPath, "tone1.mp3");
        Start.waitFor(() -> detail.infoText.getText().toString().contains(AppConfig.downloadPath));
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(detail.getString(R.string.text_download_complete) + "\n" + AppConfig.downloadPath,
                detail.infoText.getText().toString());
        assertEquals(RingtoneDetailActivity.PlaybackState.IDLE, detail.playbackState);
    }

    @Test
    public void reachingTheBottomDuringALoadFetchesThePageOnce() throws Exception {
        RingtoneListActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.rvRingtone);
        Start.waitFor(() -> list.adapter.getItemCount() == 6 && (int) ReflectionHelpers.getField(list, "page") == 3);
        // Page 3 is rewritten with ids 7 to 9 after the first load, so the next bottom fetch
        // returns three rows instead of none.
        Files.write(new File(folder.getRoot(), "music/3.json").toPath(), page(7, 8, 9).getBytes("UTF-8"));
        // The list's own scroll listener is taken from RecyclerView's private field, so that
        // reaching the bottom can be signalled twice by hand.
        List<RecyclerView.OnScrollListener> listeners = ReflectionHelpers.getField(rows, "mScrollListeners");
        rows.scrollToPosition(5);
        Start.waitFor(() -> !rows.canScrollVertically(1));

        // The user reaches the bottom, and again while the page is on its way to the list; the
        // list changes only on the main thread, with the adapter told.
        listeners.get(0).onScrollStateChanged(rows, RecyclerView.SCROLL_STATE_IDLE);
        // The sleep gives the first fetch time to run. The count must still be six, since rows are
        // only added on the main thread, which has not been run yet.
        Thread.sleep(500);
        assertEquals(6, list.adapter.getItemCount());
        listeners.get(0).onScrollStateChanged(rows, RecyclerView.SCROLL_STATE_IDLE);
        Thread.sleep(500);
        // Two signals must still mean one fetch: page moves from 3 to 4 and the count ends at 9,
        // not 12.
        Start.waitFor(() -> (int) ReflectionHelpers.getField(list, "page") == 4);
        assertEquals(9, list.adapter.getItemCount());
    }

    @Test
    public void missingStreamIsReported() {
        // The exception must be registered before the list opens, so that preparing tone2.mp3
        // fails when the detail screen streams it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppConfig.ringtoneBucket + "tone2.mp3"),
                new IOException("Prepare failed"));
        RingtoneListActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.rvRingtone);
        Start.waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivChoice).performClick();
        RingtoneDetailActivity detail = Robolectric.buildActivity(RingtoneDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // The play button is live again and the user is told.
        Start.waitFor(() -> detail.playbackState == RingtoneDetailActivity.PlaybackState.IDLE);
        // The failure must return the state to IDLE and put play_error in infoText.
        assertEquals(detail.getString(R.string.play_error), detail.infoText.getText().toString());
    }

    @Test
    public void serverDownGivesTheErrorStateWithNoRows() {
        // Stopping the server before the list opens makes the very first page request fail.
        server.stop(0);
        RingtoneListActivity list = openList();
        Start.waitFor(() -> status(list) == RingtoneListActivity.ResponseStatus.ERROR);
        assertEquals(RingtoneListActivity.ResponseStatus.ERROR, status(list));
        assertEquals(0, list.adapter.getItemCount());
        // The error must leave the activity open with an empty list.
        assertFalse(list.isFinishing());
    }

    /** A page of the ringtones with these ids. */
    private static String page(int... ids) {
        StringBuilder json = new StringBuilder("[");
        for (int id : ids) {
            // A comma is added only from the second entry on, since the builder holds just "["
            // before the first. Each entry also carries an extra array that none of the checks
            // read.
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(id)
                    .append(",\"title\":\"Tone ").append(id).append("\",\"length\":75")
                    .append(",\"author\":\"Author ").append(id).append("\",\"license\":\"Attribution 4.0\"")
                    .append(",\"ringtoneUrl\":\"tone").append(id).append(".mp3\"")
                    .append(",\"link\":\"https://example.org/a").append(id).append("\",\"extra\":[1]}");
        }
        return json.append("]").toString();
    }

    /** The list as the user opens it: the "music" item of the launcher's menu. */
    private static RingtoneListActivity openList() {
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        // Going through the picker's action_music menu item means the test uses the same intent
        // the app itself builds.
        shadowOf(picker).clickMenuItem(R.id.action_music);
        Intent intent = shadowOf(picker).getNextStartedActivity();
        return Robolectric.buildActivity(RingtoneListActivity.class, intent).setup().get();
    }

    private static RingtoneListActivity.ResponseStatus status(RingtoneListActivity list) {
        // status is private, so it is read by reflection. getField is generic, so the return type
        // infers the enum.
        return ReflectionHelpers.getField(list, "status");
    }

    private static String title(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    /** A finger drawn slowly up the list, as a user scrolls to its end. */
    private static void drag(RecyclerView rows) {
        long down = SystemClock.uptimeMillis();
        // The drag starts at the centre. Ten moves of 20 px, 100 ms apart, raise the finger 200 px
        // in total, and UP ends it at that point.
        float x = rows.getWidth() / 2f;
        float y = rows.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
