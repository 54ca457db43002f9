/*
 * Checks the jobs that change defaults and settings: making a track the default ringtone,
 * notification or alarm from the list and from AdvanceSetting, giving a contact a ringtone, and
 * the settings screen's folder choices with their effect on list, browser and editor. A
 * document-tree folder used for saves is checked as well. setUp adds one track to the media store
 * and keeps both its store Uri and its music-folder file. defaultOf and flag read back what the
 * jobs wrote to RingtoneManager and to that row. click stands in for a user's tap on a preference,
 * asking the change listener before setting the value.
 */
package com.zalledex.ringpod;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;


import com.zalledex.ringpod.filebrowser.BrowseFolder;
import com.zalledex.ringpod.filebrowser.list.BrowserItem;
import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.StorageDocumentsProvider;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.util.AppConfig;
import com.zalledex.ringpod.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Defaults from the list and AdvanceSetting, contacts, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private File track;
    /**
     * The added track's media store Uri, which the defaults and flags are compared with.
     */
    private Uri row;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        row = Device.addAudio(new File(getClass().getResource("/loud_tone.mp3").toURI()));
        track = new File(Device.musicDir(), "loud_tone.mp3");
    }

    @Test
    public void listMenuAndAdvanceSettingMakeTheTrackTheDefault() {
        // The row's menu icon is clicked first because the context items act on the row it
        // selects.
        MusicPicker picker = Start.launchList();
        // The row's menu icon puts the list on the row; then "make default ringtone".
        picker.getListView().getChildAt(0).findViewById(R.id.ivChoice).performClick();
        // Item 8 is expected to set the default ringtone and item 10 the default notification;
        // each is waited on because the write finishes later.
        picker.onContextItemSelected(new RoboMenuItem(8));
        Start.waitFor(() -> defaultOf(RingtoneManager.TYPE_RINGTONE) != null);
        picker.onContextItemSelected(new RoboMenuItem(10));
        Start.waitFor(() -> defaultOf(RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals(row, defaultOf(RingtoneManager.TYPE_RINGTONE));
        assertEquals(row, defaultOf(RingtoneManager.TYPE_NOTIFICATION));
        // Both flags are set on the same store row.
        assertEquals(1, flag(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(1, flag(MediaStore.Audio.Media.IS_NOTIFICATION));

        // AdvanceSetting is opened with the track's path, as the list's menu does; 4 is alarm.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(track.getAbsolutePath()));
        intent.putExtra("type", 4);
        intent.putExtra("title", "loud_tone");
        AdvanceSetting advance = Robolectric.buildActivity(AdvanceSetting.class, intent).setup().get();
        advance.findViewById(R.id.btOK).performClick();
        assertEquals(row, defaultOf(RingtoneManager.TYPE_ALARM));
        // The one type chosen there is the only one the row keeps.
        assertEquals(1, flag(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(0, flag(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(0, flag(MediaStore.Audio.Media.IS_MUSIC));
        assertTrue(advance.isFinishing());
    }

    @Test
    public void contactFoundByPartOfItsNameGetsTheRingtone() {
        // Of the three names, only Fox Mulder contains uld in any letter case.
        addContact("Dana Scully");
        addContact("Fox Mulder");
        addContact("Andrew Wiles");
        MusicPicker picker = Start.launchList();
        picker.getListView().getChildAt(0).findViewById(R.id.ivChoice).performClick();
        // Item 9 starts the contact chooser with the track's store Uri as its data.
        picker.onContextItemSelected(new RoboMenuItem(9));
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(row, started.getData());

        ChooseContactActivity choose = Robolectric.buildActivity(ChooseContactActivity.class, started).setup().get();
        RoboMenu menu = new RoboMenu(choose);
        // A bare menu is built here so the search view can be reached without an action bar.
        choose.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search_filter).getActionView()).setQuery("ULD", false);
        ListView list = choose.getListView();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Start.waitFor(choose::isFinishing);

        // Only the contact searched for gets it.
        try (Cursor c = contacts()) {
            while (c.moveToNext()) {
                // The contact's name is the failure message; Fox Mulder must carry the track Uri
                // and the others no custom ringtone.
                assertEquals(c.getString(0), c.getString(0).equals("Fox Mulder") ? row.toString() : null, c.getString(1));
            }
        }
    }

    @Test
    public void refusedContactPermissionsNeitherCrashNorChangeTheContact() {
        addContact("Fox Mulder");
        Intent intent = new Intent(Intent.ACTION_EDIT, row);
        intent.setClass(RuntimeEnvironment.getApplication(), ChooseContactActivity.class);

        // Reading refused: there is no list, and typing a search leaves it so.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ChooseContactActivity choose = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(choose);
        choose.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search_filter).getActionView()).setQuery("Fox", false);
        // No adapter is set while reading is refused, even after a search.
        assertNull(choose.getListView().getAdapter());

        // Reading granted, writing refused: the tap ends in the failure message, the contact unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        ChooseContactActivity chooseAgain = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        // Without a search the chooser lists every contact, here only Fox Mulder at row 0.
        shadowOf(chooseAgain.getListView()).performItemClick(0);
        Start.waitFor(chooseAgain::isFinishing);
        // The toast is the failure text followed by one space.
        assertEquals(chooseAgain.getString(R.string.failure_contact_ringtone) + " ", ShadowToast.getTextOfLatestToast());
        try (Cursor c = contacts()) {
            assertTrue(c.moveToFirst());
            // The custom ringtone column is still null.
            assertNull(c.getString(1));
        }
    }

    @Test
    public void foldersPickedInTheBrowserAreWhatListBrowserAndEditorRead() {
        ActivityController<PreferencesFromCode> controller = Robolectric.buildActivity(PreferencesFromCode.class).setup();
        PreferencesFromCode settings = controller.get();
        // The four folder settings, in the order music, ringtone, alarm, notification.
        String[] keys = {"music_folder_preference", "ringtone_folder_preference",
                "alarm_folder_preference", "notification_folder_preference"};
        String[] picked = new String[4];
        // All four folders start at the music folder, so each browser opens where the Picked
        // folders are made.
        AppConfig.musicFolder = AppConfig.ringtoneFolder = AppConfig.alarmFolder = AppConfig.notificationFolder
                = Device.musicDir().getPath();
        for (int i = 0; i < 4; i++) {
            Preference screen = settings.findPreference(keys[i]);
            // The click starts BrowseFolder for a result, and the next line captures that request.
            settings.onPreferenceTreeClick(null, screen);
            Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
            // The browser opens in the type's folder; the user goes into a new sub folder and picks it.
            File sub = new File(Device.musicDir(), "Picked" + i);
            sub.mkdirs();
            ActivityController<BrowseFolder> browser = Robolectric.buildActivity(BrowseFolder.class, browse).setup();
            // Entering the sub folder before pressing select makes it the chosen folder.
            openFolder(browser.get(), sub);
            browser.get().findViewById(R.id.btnSelect).performClick();
            Intent result = shadowOf(browser.get()).getResultIntent();
            // The browser is destroyed before its result is handed back, as when it finishes.
            browser.destroy();
            shadowOf(settings).receiveResult(browse, Activity.RESULT_OK, result);
            picked[i] = sub.getPath();
            assertEquals(picked[i], screen.getSummary().toString());
        }
        // Sets the list's tap action to 1 and turns on folder browsing and external-only.
        click(settings.findPreference("action_list_preference"), "1");
        click(settings.findPreference("is_folder_preference"), true);
        click(settings.findPreference(AppConfig.externalOnlyKey), true);
        controller.pause().stop().destroy();

        // A new session reads what the settings wrote.
        AppConfig.musicFolder = AppConfig.ringtoneFolder = AppConfig.alarmFolder = AppConfig.notificationFolder = null;
        AppConfig.browseFolderEnabled = AppConfig.externalOnly = false;
        AppConfig.clickAction = "0";
        AppConfig.lastBrowsePath = "/";
        Robolectric.buildActivity(MusicPicker.class).setup();
        assertEquals(picked[0], AppConfig.musicFolder);
        assertEquals(picked[1], AppConfig.ringtoneFolder);
        assertEquals(picked[2], AppConfig.alarmFolder);
        assertEquals(picked[3], AppConfig.notificationFolder);
        assertEquals("1", AppConfig.clickAction);
        assertTrue(AppConfig.browseFolderEnabled && AppConfig.externalOnly);
        // The last folder picked, Picked3, is the saved browse path.
        assertEquals(picked[3], AppConfig.lastBrowsePath);
        // The editor saves a ringtone (its type 3) into the ringtone folder.
        assertEquals(picked[1], FileUtils.folderForType(3));
        // The browser reopens in the chosen alarm folder.
        Robolectric.buildActivity(BrowseFolder.class, new Intent().putExtra("type", 4)).setup();
        // Opening the browser with type 4 replaced the browse path with the alarm folder.
        assertEquals(picked[2], AppConfig.lastBrowsePath);
    }

    @Test
    public void safFolderTakesUniquelyNamedSavesAndSwitchingOffRestoresDefaults() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Tones");
        folder.mkdirs();
        // A tree Uri for Tones on primary storage, under the test documents provider's authority.
        Uri tree = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Tones");

        ActivityController<PreferencesFromCode> controller = Robolectric.buildActivity(PreferencesFromCode.class).setup();
        PreferencesFromCode settings = controller.get();
        // The first switch in the preference tree turns on document-tree folders.
        SwitchPreference saf = findSwitch(settings.getPreferenceScreen());
        click(saf, true);
        Preference ringtones = settings.findPreference("ringtone_folder_preference");
        settings.onPreferenceTreeClick(null, ringtones);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // With it on, the folder setting asks for a document tree instead of opening the browser.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // The tree Uri is stored as a string both in AppConfig and in the shared preferences.
        assertEquals(tree.toString(), AppConfig.ringtoneFolder);
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("ringtone_folder_preference", null));

        // Save As of a ringtone goes through a document in that folder, under free names.
        for (String name : new String[]{"MyTone.mp3", "MyTone1.mp3"}) {
            RingdroidEditActivity editor = Start.launchEditor(track);
            shadowOf(editor).clickMenuItem(R.id.action_save);
            SaveNameDialog naming = (SaveNameDialog) ShadowDialog.getLatestDialog();
            ((EditText) naming.findViewById(R.id.filename)).setText("My Tone!");
            naming.findViewById(R.id.rbRingtone).performClick();
            naming.findViewById(R.id.save).performClick();
            File saved = new File(folder, name);
            // The save ends in the ringtone's follow-up dialog, not in the editor's error.
            Start.waitFor(() -> ShadowDialog.getLatestDialog() != naming
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            // The follow-up dialog means the save succeeded; outputPath names the file in the real
            // folder behind the tree, and over 1000 bytes shows audio was written.
            assertTrue(ShadowDialog.getLatestDialog() instanceof RingtoneActionDialog);
            assertEquals(saved.getPath(), editor.outputPath);
            assertTrue(saved.length() > 1000);
        }

        // Switching off restores the default folders in AppConfig, in the shared preferences and
        // in the summary.
        click(saf, false);
        assertEquals(AppConfig.ringtoneFolderDefault, AppConfig.ringtoneFolder);
        assertEquals(AppConfig.musicFolderDefault, PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("music_folder_preference", null));
        assertEquals(AppConfig.ringtoneFolderDefault, ringtones.getSummary().toString());
    }

    /** A user's tap on a setting: the listener is asked, then the value is kept. */
    private static void click(Preference preference, Object value) {
        // The preference must have a change listener. If it refuses the value, nothing is set, as
        // with a real tap.
        if (!preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) return;
        // Switches take a Boolean; any other preference passed here is treated as a ListPreference
        // taking a String.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked((Boolean) value);
        } else {
            ((ListPreference) preference).setValue((String) value);
        }
    }

    private static SwitchPreference findSwitch(PreferenceGroup group) {
        // Depth-first: returns the first SwitchPreference found, searching each nested group
        // before its later siblings, or null if there is none.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof SwitchPreference) return (SwitchPreference) p;
            if (p instanceof PreferenceGroup && findSwitch((PreferenceGroup) p) != null) {
                return findSwitch((PreferenceGroup) p);
            }
        }
        return null;
    }

    private static void openFolder(BrowseFolder browser, File dir) {
        ListView list = browser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String text = ((BrowserItem) list.getAdapter().getItem(i)).getText();
            // Rows are matched on the end of their text, since the browser shows names with a
            // leading slash.
            if (text.endsWith(dir.getName())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row for " + dir);
    }

    private Uri defaultOf(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        // The user id part is dropped so the Uri can be compared with the store row.
        return uri == null ? null : ContentProvider.getUriWithoutUserId(uri);
    }

    private int flag(String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(row, new String[]{column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    private static void addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // Each contact is inserted with the phone number flag set, and the insert must return a
        // Uri.
        values.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, values));
    }

    private static Cursor contacts() {
        // Column 0 is the name and column 1 the custom ringtone; the caller must close the cursor.
        return RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CUSTOM_RINGTONE},
                null, null, null);
    }
}
