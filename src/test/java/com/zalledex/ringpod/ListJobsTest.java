/*
 * Exercises the music list, the file browser and the storage scan through their real screens under
 * Robolectric. Tracks come from two places: the media store, fed by addStoreTracks through the
 * device helper, and the app's own MusicID3 table, written directly by addOwnTrack or by
 * ScanMusic. Screens are opened with start so that tearDown can close them. After every load,
 * search, sort or delete, waitForList pumps the main looper until the adapter holds a new cursor;
 * only then are rows read through titles. Row menus are reached by laying out the list and
 * clicking a row's options icon.
 */
package com.zalledex.ringpod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.zalledex.ringpod.filebrowser.AndroidFileBrowser;
import com.zalledex.ringpod.filebrowser.list.BrowserItem;
import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.util.AppConfig;
import com.zalledex.ringpod.util.MusicDatabaseHelper;
import com.zalledex.ringpod.util.ScanMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screen, the file browser and the storage scan, run as a user runs them, on MP3 files
 * tagged Apple/Zed/Middle (3 s), Banana/Young/Alpha (1 s) and Cherry/Xavier/Zulu (2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /**
     * Every controller opened by start, kept so tearDown can end each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        Device.prepare();
    }

    /** Closes the screens a test opened, as leaving the app would, so no late result reaches them. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Each screen is ended before the final idle, so results that arrive late find no live
            // activity; the idle then drains what destroy posted.
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> screen) {
        // setup carries the screen through creation to the resumed, visible state before it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Copies the resource lists/name into dir under the name as. It creates dir if needed and
     * overwrites any file already there, so one fixture can appear under several names.
     */
    private static File fixture(String name, File dir, String as) throws IOException {
        dir.mkdirs();
        File file = new File(dir, as);
        try (InputStream in = ListJobsTest.class.getResourceAsStream("/lists/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static void addStoreTracks() throws IOException {
        for (String name : new String[]{"apple.mp3", "banana.mp3", "cherry.mp3"}) {
            // The copies are made in a cache folder and added as audio from there; later
            // assertions find them in the music folder.
            Device.addAudio(fixture(name, new File(RuntimeEnvironment.getApplication().getCacheDir(), "in"), name));
        }
    }

    /** A row of the app's own table, as ScanMusic writes it for a file in a .nomedia folder. */
    private static void addOwnTrack(File file, String title) {
        // Album Hidden is what the search for "hidden" matches; duration 0 and the fixed artist_id
        // are just filled in.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("title_key", MediaStore.Audio.keyFor(title));
        values.put("_data", file.getAbsolutePath());
        values.put("album", "Hidden");
        values.put("artist", "Nobody");
        values.put("artist_id", -1314520L);
        values.put("duration", 0);
        values.put("is_music", 1);
        SQLiteDatabase db = new MusicDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("MusicID3", null, values);
        db.close();
    }

    /** Runs the main looper until the list holds a cursor other than the one given. */
    private static void waitForList(MusicPicker picker, Cursor old) throws InterruptedException {
        // Runs up to 1000 rounds of idling plus a 10 ms real sleep, about ten seconds, because the
        // new cursor can come from work outside the main looper. A cursor equal to old is the one
        // already shown and does not count.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = picker.adapter.getCursor();
            if (c != null && c != old) {
                return;
            }
            Thread.sleep(10);
        }
        fail("The list did not load");
    }

    private MusicPicker startList() throws InterruptedException {
        MusicPicker picker = start(MusicPicker.class);
        waitForList(picker, null);
        return picker;
    }

    private static List<String> titles(MusicPicker picker) {
        List<String> titles = new ArrayList<>();
        // Moves the adapter's own cursor, so a caller that cares about its position must set it
        // again afterwards.
        Cursor c = picker.adapter.getCursor();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            titles.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        }
        return titles;
    }

    private static int rowOf(MusicPicker picker, String title) {
        return titles(picker).indexOf(title);
    }

    private static void layOut(ListView list) {
        // Measures and lays out at a fixed 480×1600 so the list creates child views for its rows;
        // otherwise getChildAt has no row views to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private static void search(MusicPicker picker, SearchView searchView, String text) throws InterruptedException {
        // The cursor is taken before the query changes, so waitForList waits for the filtered
        // result instead of returning at once; false means the query is not submitted.
        Cursor old = picker.adapter.getCursor();
        searchView.setQuery(text, false);
        waitForList(picker, old);
    }

    @Test
    public void listsOwnTableAndMediaStoreAndFiltersByEveryWord() throws Exception {
        addStoreTracks();
        File notes = new File(Device.musicDir(), "notes.txt");
        // A text file in the music folder is scanned too, to show that files that are not audio
        // stay out of the list.
        Files.write(notes.toPath(), "not audio".getBytes());
        Device.scan(notes);
        // A copy of banana.mp3 named durian.mp3, outside the music folder, known only through the
        // own table as Durian.
        File hidden = fixture("banana.mp3", new File(Environment.getExternalStorageDirectory(), "Hidden"), "durian.mp3");
        addOwnTrack(hidden, "Durian");
        Device.addAudio(new File(getClass().getResource("/loud_tone.mp3").toURI()));

        MusicPicker picker = startList();
        // The own table comes first, then the store sorted by title; files that are not audio stay out.
        assertEquals(Arrays.asList("Durian", "Apple", "Banana", "Cherry", "loud_tone"), titles(picker));

        Menu menu = shadowOf(picker).getOptionsMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_filter).getActionView();
        // Each word must be found in the artist, album or title, in any letter case.
        search(picker, searchView, "zed");
        assertEquals(Collections.singletonList("Apple"), titles(picker));
        search(picker, searchView, "xavier ZULU");
        assertEquals(Collections.singletonList("Cherry"), titles(picker));
        // Young is Banana's artist and Middle is Apple's album; no single track has both, so the
        // list is empty.
        search(picker, searchView, "young middle");
        assertEquals(Collections.emptyList(), titles(picker));
        // Matches the album written by addOwnTrack.
        search(picker, searchView, "hidden");
        assertEquals(Collections.singletonList("Durian"), titles(picker));
        // An untagged track is found by its title.
        search(picker, searchView, "TONE");
        assertEquals(Collections.singletonList("loud_tone"), titles(picker));
        // A query of only spaces has no words and brings back all five rows.
        search(picker, searchView, "  ");
        assertEquals(5, titles(picker).size());
    }

    @Test
    public void sortsByTrackAlbumArtistAndDuration() throws Exception {
        addStoreTracks();
        MusicPicker picker = startList();
        int[] sorts = {R.id.action_album, R.id.action_artist, R.id.action_duration, R.id.action_track};
        // Album order Alpha, Middle, Zulu gives Banana, Apple, Cherry. Artist order Xavier, Young,
        // Zed gives Cherry, Banana, Apple. Durations 1, 2, 3 s give Banana, Cherry, Apple, and the
        // last sort goes back to titles.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Banana", "Apple", "Cherry"),
                Arrays.asList("Cherry", "Banana", "Apple"),
                Arrays.asList("Banana", "Cherry", "Apple"),
                Arrays.asList("Apple", "Banana", "Cherry"));
        for (int i = 0; i < sorts.length; i++) {
            // Each sort replaces the cursor, so the old one is kept in order to wait for the next.
            Cursor old = picker.adapter.getCursor();
            assertTrue(shadowOf(picker).clickMenuItem(sorts[i]));
            waitForList(picker, old);
            assertEquals(expected.get(i), titles(picker));
        }
        // Choosing the sort in use again does not query again.
        assertFalse(picker.changeSortOrder(R.id.action_track));
    }

    @Test
    public void fastScrollSectionsStartAtTheFirstTitleOfTheirLetter() throws Exception {
        addStoreTracks();
        MusicPicker picker = startList();
        Object[] sections = picker.adapter.getSections();
        // The section is looked up by its label, so the test does not depend on which sections
        // come before A.
        int a = Arrays.asList(sections).indexOf("A");
        Cursor c = picker.adapter.getCursor();
        // The cursor is put on row 1 first, to show that section lookups leave its position alone.
        c.moveToPosition(1);
        // With titles Apple, Banana, Cherry, A starts at row 0, B at 1 and C at 2; the next
        // section has no titles and maps to 3, the row count.
        assertEquals(0, picker.adapter.getPositionForSection(0));
        assertEquals(0, picker.adapter.getPositionForSection(a));
        assertEquals(1, picker.adapter.getPositionForSection(a + 1));
        assertEquals(2, picker.adapter.getPositionForSection(a + 2));
        assertEquals(3, picker.adapter.getPositionForSection(a + 3));
        // The row the menus act on stays where it was.
        assertEquals(1, c.getPosition());

        // After a new sort the sections follow the new rows: Banana, Cherry, Apple.
        assertTrue(shadowOf(picker).clickMenuItem(R.id.action_duration));
        waitForList(picker, c);
        // Sorted by duration, the rows are Banana, Cherry, Apple, so B now starts at row 0 and C
        // at row 1.
        assertEquals(0, picker.adapter.getPositionForSection(a + 1));
        assertEquals(1, picker.adapter.getPositionForSection(a + 2));
    }

    @Test
    public void tapOnATrackStartsAndStopsItsPreview() throws Exception {
        addStoreTracks();
        MusicPicker picker = startList();
        ListView list = picker.getListView();
        // Looked up by title because Cherry's row depends on the sort.
        int row = rowOf(picker, "Cherry");

        // A null view is accepted; the click reaches the list's item listener with the row's id.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        assertNotNull(picker.mediaPlayer);
        assertTrue(picker.mediaPlayer.isPlaying());
        // The player was given the path of the copy in the music folder.
        assertEquals(DataSource.toDataSource(new File(Device.musicDir(), "cherry.mp3").getAbsolutePath()),
                shadowOf(picker.mediaPlayer).getDataSource());
        assertEquals(list.getItemIdAtPosition(row), picker.playingId);

        // A second tap on the playing row stops the preview, drops the player and resets playingId
        // to -1.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        assertNull(picker.mediaPlayer);
        assertEquals(-1, picker.playingId);
    }

    /** Opens the row's menu from its options icon and picks the item with the given title. */
    private static void chooseFromRowMenu(MusicPicker picker, int row, int title) {
        ListView list = picker.getListView();
        // Child views are counted from the first visible row, so subtracting
        // getFirstVisiblePosition picks the right one; the options icon opens an AlertDialog whose
        // items are matched by their text.
        layOut(list);
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.ivChoice).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        ListView items = menu.getListView();
        String wanted = picker.getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        fail("No menu item " + wanted);
    }

    @Test
    public void deletesStoreTracksAndOwnTableTracks() throws Exception {
        addStoreTracks();
        File hidden = fixture("banana.mp3", new File(Environment.getExternalStorageDirectory(), "Hidden"), "durian.mp3");
        addOwnTrack(hidden, "Durian");
        MusicPicker picker = startList();

        Cursor old = picker.adapter.getCursor();
        chooseFromRowMenu(picker, rowOf(picker, "Banana"), R.string.context_menu_delete);
        // The delete asks for confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(picker, old);
        assertEquals(Arrays.asList("Durian", "Apple", "Cherry"), titles(picker));
        // The media store row is gone, not just the list row.
        try (Cursor c = picker.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "title = ?", new String[]{"Banana"}, null)) {
            assertEquals(0, c.getCount());
        }

        old = picker.adapter.getCursor();
        // Deleting an own-table track removes its file on disk and its MusicID3 row; the table
        // held only that row, so it ends empty.
        chooseFromRowMenu(picker, rowOf(picker, "Durian"), R.string.context_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(picker, old);
        assertEquals(Arrays.asList("Apple", "Cherry"), titles(picker));
        assertFalse(hidden.exists());
        SQLiteDatabase db = new MusicDatabaseHelper(picker).getReadableDatabase();
        try (Cursor c = db.query("MusicID3", null, null, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        db.close();
    }

    private static List<String> browserRows(AndroidFileBrowser browser) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = browser.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((BrowserItem) adapter.getItem(i)).getText());
        }
        return rows;
    }

    private static void clickBrowserRow(AndroidFileBrowser browser, String text) {
        int row = browserRows(browser).indexOf(text);
        assertTrue(text + " in " + browserRows(browser), row >= 0);
        // The row index doubles as the item id here.
        browser.getListView().performItemClick(null, row, row);
    }

    @Test
    public void fileBrowserWalksStorageAndOpensAFileInTheEditor() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File song = fixture("apple.mp3", Device.musicDir(), "apple.mp3");
        new File(storage, "alpha").mkdirs();
        new File(Device.musicDir(), "readme.txt").createNewFile();

        // With folder browsing off, the browser starts on its storage choices, so the internal
        // storage row is clicked to enter storage.
        AppConfig.browseFolderEnabled = false;
        AndroidFileBrowser browser = start(AndroidFileBrowser.class);
        clickBrowserRow(browser, browser.getString(R.string.internal_storage_text));
        List<String> rows = browserRows(browser);
        // The two navigation rows first, then the folders by name whatever their letter case.
        assertEquals(browser.getString(R.string.current_dir), rows.get(0));
        assertEquals(browser.getString(R.string.up_one_level), rows.get(1));
        // Sorting ignores letter case; a case-sensitive order would put /Music before /alpha
        // because capitals sort first.
        assertTrue(rows.toString(), rows.indexOf("/alpha") < rows.indexOf("/Music"));

        // readme.txt is left out, so only the MP3 follows the two navigation rows.
        clickBrowserRow(browser, "/Music");
        assertEquals(Arrays.asList(browser.getString(R.string.current_dir),
                browser.getString(R.string.up_one_level), "/apple.mp3"), browserRows(browser));
        clickBrowserRow(browser, browser.getString(R.string.up_one_level));
        assertTrue(browserRows(browser).contains("/alpha"));
        clickBrowserRow(browser, "/Music");
        clickBrowserRow(browser, "/apple.mp3");

        // Choosing a file starts the editor with the file's path as its data and finishes the
        // browser.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), started.getData().toString());
        assertTrue(browser.isFinishing());

        // With the storage unmounted, the browser opens on an empty list.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "unmounted").toPath());
        AppConfig.browseFolderEnabled = true;
        AppConfig.lastBrowsePath = "/unmounted";
        assertEquals(0, start(AndroidFileBrowser.class).getListView().getCount());
    }

    @Test
    public void scanPutsTracksOfNomediaFoldersInTheList() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The .nomedia file in Secret keeps the media store away, so only the scan can put
        // cherry.mp3 in the list.
        File hiddenDir = new File(storage, "Secret");
        File hidden = fixture("cherry.mp3", hiddenDir, "cherry.mp3");
        new File(hiddenDir, ".nomedia").createNewFile();
        File visible = fixture("apple.mp3", Device.musicDir(), "apple.mp3");

        ScanMusic scan = start(ScanMusic.class);
        scan.findViewById(R.id.btScan).performClick();
        // Polls up to 1000 times, idling and sleeping 10 ms, until the scan shows its done view.
        for (int i = 0; i < 1000 && scan.findViewById(R.id.tvDone).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, scan.findViewById(R.id.tvDone).getVisibility());
        MusicPicker picker = startList();
        // Rows of the app's own table come first; the file outside the .nomedia folder is left to
        // the media scanner, which puts it in the media store.
        assertEquals(Arrays.asList("Cherry", "Apple"), titles(picker));
        Cursor c = picker.adapter.getCursor();
        c.moveToFirst();
        // The first row is the file from Secret, and its artist comes from the file's tags.
        assertEquals(hidden.getAbsolutePath(), c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        assertEquals("Xavier", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
    }
}
