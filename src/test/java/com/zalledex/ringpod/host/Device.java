/*
 * Sets up the device a Robolectric run of the app sees, and is called at the start of each run
 * before any activity is launched. prepare mounts shared storage under a temporary folder, grants
 * permissions and registers content providers. It also registers a receiver for scan broadcasts,
 * sets file-system stats and makes the media player take durations from the audio files
 * themselves. Other classes then put audio on that storage with addAudio or scan, which write each
 * file's media store row through the app's ContentResolver. lengthMillis reads real playing time
 * with jaudiotagger for both the store's DURATION column and the player. The static screens list
 * carries activities from one prepare to the next.
 */
package com.zalledex.ringpod.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import com.liulishuo.okdownload.OkDownloadProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run: what a phone has before the app starts. Storage is mounted, the
 * permissions are granted as a user would grant them, writing system settings is allowed, the
 * stand-in media store and contacts providers are registered, and the media player knows the
 * length of real audio files. Everything else is done by the app itself.
 */
public final class Device {

    /** The screens of the previous run, whose windows close when the device starts again. */
    private static final List<Activity> screens = new ArrayList<>();

    private Device() {
    }

    /**
     * The order of steps matters: the previous run's windows are closed before the new lifecycle
     * callback starts filling screens. The storage must be set before musicDir or scan is used,
     * and the media provider must be registered before scans write rows.
     */
    public static void prepare() {
        // Silences jaudiotagger, which scan and lengthMillis call for every file they read.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        // Runs before the callback below is registered, since it empties the list that callback
        // fills.
        closeScreens();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                screens.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Destroyed activities leave the list, so closeScreens only touches windows still
                // alive.
                screens.remove(activity);
            }
        });
        try {
            // Shared storage where a phone has it, under storage/emulated/0.
            Path storage = Files.createDirectories(RuntimeEnvironment.getTempDirectory().create("device")
                    .resolve("storage/emulated/0"));
            // Root and public directory point to the same folder, so musicDir's Music folder lies
            // under storage/emulated/0, which MediaStoreVolumes treats as external.
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.INTERNET);
        // Registered under the platform's media authority, so the MediaStore content uris used by
        // scan resolve to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The device's scanner answers the scan requests that are broadcast for a file: uri.
        IntentFilter scans = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // With a data scheme set, only intents whose data is a file: uri match; content: uris and
        // intents without data are not delivered here.
        scans.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                File file = new File(intent.getData().getPath());
                // Directories and missing paths are skipped, so a broadcast for them adds no row.
                if (file.isFile()) {
                    scan(file);
                }
            }
        }, scans, Context.RECEIVER_EXPORTED);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(StorageDocumentsProvider.class, StorageDocumentsProvider.AUTHORITY);
        // The process creates the providers of the app's manifest when it starts.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.zalledex.ringpod.com.liulishuo.okdownload");
        // The root reports 2^20 blocks, with 2^19 free and 2^19 available, so StatFs on / sees
        // half its blocks free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // Every MediaPlayer source gets its real length in milliseconds and no preparation delay;
        // a source pathOf cannot read, or a file that does not parse, gets 0.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(lengthMillis(pathOf(source)), 0));
        Codecs.install();
    }

    /**
     * Removes the windows a previous run left open, so that work its background threads post
     * late finds them gone instead of drawing them with released resources.
     */
    private static void closeScreens() {
        for (Activity screen : screens) {
            try {
                // peekDecorView gives null when the window never made its views, and such a screen
                // has nothing to remove.
                View decor = screen.getWindow().peekDecorView();
                if (decor != null && decor.isAttachedToWindow()) {
                    // removeViewImmediate takes the window away at once, not on a later looper
                    // pass.
                    screen.getWindowManager().removeViewImmediate(decor);
                }
            } catch (RuntimeException e) {
                // A window that can no longer be reached is closed already.
            }
        }
        // Emptied so the new run tracks only its own screens.
        screens.clear();
    }

    /**
     * Returns the Music folder under the storage prepare set, creating it on first use; mkdirs on
     * an existing folder does nothing, so repeated calls are harmless.
     */
    public static File musicDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the file into the public Music folder and adds its media store row as the device's
     * scanner would, with the tags read from the file.
     */
    public static Uri addAudio(File source) {
        try {
            File file = new File(musicDir(), source.getName());
            // A file of the same name already in Music is overwritten, and scan then updates its
            // existing row instead of adding a second one.
            Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Codecs.extract(file);
            return scan(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the media store row of a file already on the storage, as the device's scanner would:
     * a file the store holds keeps its row, updated in place; another gets a new row.
     */
    public static Uri scan(File file) {
        ContentValues values = new ContentValues();
        // ARTIST and ALBUM start as the store's unknown marker and are replaced only by non-empty
        // tags below, so an untagged file still has both columns.
        values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DURATION, lengthMillis(file.getAbsolutePath()));
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Compared in lower case, so Song.WAV gives audio/wav and Tone.M4A gives audio/mp4; every
        // other name, .ogg included, falls back to audio/mpeg.
        String name = file.getName().toLowerCase();
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg");
        try {
            // A read or parse failure jumps to the catch with only the columns set so far.
            Tag tag = AudioFileIO.read(file).getTag();
            if (tag != null) {
                putTag(values, MediaStore.MediaColumns.TITLE, tag, FieldKey.TITLE);
                putTag(values, MediaStore.Audio.Media.ARTIST, tag, FieldKey.ARTIST);
                putTag(values, MediaStore.Audio.Media.ALBUM, tag, FieldKey.ALBUM);
            }
        } catch (Exception e) {
            // An untagged or unreadable file keeps the name-based title.
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Looks the file up by absolute path in DATA; when several rows match, only the first is
        // updated and returned.
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (c.moveToFirst()) {
                Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                resolver.update(row, values, null, null);
                return row;
            }
        }
        // Only reached when no row holds the path; the uri returned is the one the provider makes
        // for the new row.
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Copies the tag's first value for the key, skipping null and empty values so a blank tag
     * never replaces the default scan set.
     */
    private static void putTag(ContentValues values, String column, Tag tag, FieldKey key) {
        String value = tag.getFirst(key);
        if (value != null && !value.isEmpty()) {
            values.put(column, value);
        }
    }

    /** The playing time of a real audio file or stream, as the device's decoder would report it. */
    public static int lengthMillis(String path) {
        // An http or https address is downloaded to a temporary file with the same extension,
        // since jaudiotagger chooses its reader by extension, and then measured by the file
        // branch; a failed download gives 0.
        if (path != null && path.startsWith("http")) {
            try (InputStream in = new URL(path).openStream()) {
                File copy = File.createTempFile("stream", path.substring(path.lastIndexOf('.')));
                copy.deleteOnExit();
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return lengthMillis(copy.getPath());
            } catch (IOException e) {
                return 0;
            }
        }
        // null, missing paths and directories give 0 without reading.
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        try {
            AudioFile audio = AudioFileIO.read(new File(path));
            // Fractional seconds become rounded milliseconds: 3.0204 s gives 3020, and 0.0006 s
            // gives 1.
            return (int) Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e) {
            // Unsupported or damaged files also give 0, the same as a missing one.
            return 0;
        }
    }

    private static String pathOf(Object dataSource) {
        try {
            Field field = dataSource.getClass().getDeclaredField("dataSource");
            field.setAccessible(true);
            String value = (String) field.get(dataSource);
            return value != null && value.startsWith("file://") ? Uri.parse(value).getPath() : value;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
