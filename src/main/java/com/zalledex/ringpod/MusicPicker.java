/*
 * Lists the device's audio files in a searchable list built from the app's own MusicID3 table and
 * the internal and external media store, and lets the user preview, edit, delete, share or set a
 * track as the default ringtone, notification or alarm. Loading starts in onCreate, passes through
 * the storage permission chain into queryTracks, and launches up to three queries whose results
 * arrive separately and are joined in mergeCursorsIfReady once every needed load flag is set. The
 * adapter copies its active cursor into the cursor field, which the click, context menu and
 * default-sound code read at its current position. Default-sound and delete requests keep
 * pendingAction, pendingId and currentFilePath while a system screen is shown, then finish in
 * onResume or onActivityResult. Only one MediaPlayer exists at a time, and playingId marks the row
 * that shows the play indicator.
 */
package com.zalledex.ringpod;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.RecoverableSecurityException;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.core.review.ReviewInfo;
import com.zalledex.ringpod.soundfile.AudioEditor;
import com.zalledex.ringpod.download.RingtoneListActivity;
import com.zalledex.ringpod.filebrowser.AndroidFileBrowser;
import com.zalledex.ringpod.myrecorder.SoundRecorder;
import com.zalledex.ringpod.util.AppConfig;
import com.zalledex.ringpod.util.EmailSender;
import com.zalledex.ringpod.util.MusicDatabaseHelper;
import com.zalledex.ringpod.util.ScanMusic;
import com.zalledex.ringpod.util.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * List activity for the merged track list; it implements OnCompletionListener so a preview that
 * plays to its end releases its player and clears the play indicator.
 */
public class MusicPicker extends ListActivity
        implements MediaPlayer.OnCompletionListener {

    /**
     * Columns requested from the internal media store in queryTracks.
     */
    static final String[] projection = new String[]{
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.SIZE,
    };
    /**
     * Columns requested from the MusicID3 table and from the external store. They are the same
     * columns in the same order as projection, so the column indexes the adapter caches from the
     * merged cursor match every one of its parts.
     */
    static final String[] projectionAlt = new String[]{
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.SIZE,
    };
    /**
     * Shared by every formatDuration call; it is cleared at the start of each call, so the
     * formatter built on it only ever holds one result.
     */
    static StringBuilder durationBuilder = new StringBuilder();
    static Formatter durationFormatter = new Formatter(durationBuilder, Locale.getDefault());
    /**
     * Five slots filled by formatDuration: hours, total minutes, minutes within the hour, total
     * seconds, and seconds within the minute.
     */
    final static Object[] formatArgs = new Object[5];
    /**
     * Tokens passed to startQuery and cancelOperation, and checked in onQueryComplete, so each
     * handler only accepts its own query.
     */
    final int internalToken = 41;
    final int externalToken = 42;
    /**
     * Both store URIs are set in onCreate before any query is started.
     */
    Uri internalUri;
    Uri externalUri;
    /**
     * Load flags: id3Loaded is set when the MusicID3 cursor arrives, internalStoreLoaded when the
     * internal store cursor arrives, and externalStoreLoaded when the external store cursor
     * arrives. mergeCursorsIfReady clears all three once it merges.
     */
    boolean id3Loaded;
    boolean internalStoreLoaded;
    boolean externalStoreLoaded;
    /**
     * Latest external store result; stored by ExternalQueryHandler and closed in onDestroy.
     */
    Cursor externalCursor;
    /**
     * Null whenever nothing is playing; stopPlayback and onCompletion release it and set it back
     * to null.
     */
    MediaPlayer mediaPlayer;
    Cursor internalCursor;
    MusicListAdapter adapter;
    View progressView;
    View listContainer;
    /**
     * Set on the first call to fadeToList so the fade animation only runs once per activity
     * instance.
     */
    boolean fadingToList;
    ExternalQueryHandler externalHandler;
    InternalQueryHandler internalHandler;
    private final static String TAG = "MusicPicker";
    private Handler handler;
    /**
     * Only ever set to false in this class, and passed on to the editor and recorder intents as
     * was_get_content_intent.
     */
    private boolean wasGetContentIntent;
    private MusicDatabaseHelper dbHelper;
    private SearchView searchView;
    private com.google.android.gms.ads.AdView adView;
    private FrameLayout adContainer;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    com.google.android.play.core.review.ReviewManager reviewManager;
    ReviewInfo reviewInfo = null;
    /**
     * Focus state restored from the saved bundle; it is applied and then cleared when the first
     * merge completes.
     */
    boolean listFocused;
    /**
     * The merged cursor currently shown, kept in step by MusicListAdapter.changeCursor and set to
     * null in onStop. Click and context-menu code read the row at its current position.
     */
    Cursor cursor;
    /**
     * Result of the background MusicID3 query; it is placed first in every merged cursor.
     */
    Cursor id3Cursor;
    /**
     * List scroll state from the saved bundle, applied once after the first merge and then
     * dropped.
     */
    Parcelable listState = null;
    Configuration configuration;
    private String currentFilePath;
    private boolean isInternalStorage;
    /**
     * Set by setAsRingtone, setAsNotification and setAsAlarm. It goes back to 0 after an apply,
     * after a quiet retry, or when onResume finds writing settings still denied.
     */
    private int pendingAction = 0;   // 0=none, 1=ringtone, 2=notification, 3=alarm
    /**
     * Row id waiting for a follow-up, with -1 meaning none. The default-sound flow and the
     * delete-consent flow both use this field.
     */
    private long pendingId = -1;
    /**
     * Content or file URI of the last track played or selected; onCreate seeds it from the
     * ringtone picker's existing-URI extra.
     */
    Uri currentUri;
    String sortOrder;
    String currentPath;
    /**
     * Id of the last selected track; onCreate only sets it when the existing URI points into the
     * external audio table.
     */
    long currentId = -1;
    /**
     * Id of the track whose preview is playing, or -1; bindView compares each row's id against it
     * to show the play indicator.
     */
    long playingId = -1;
    /**
     * Starts at -1, so the first sort choice never equals it and is always applied.
     */
    int sortMode = -1;
    /**
     * Set when a default-sound write has launched the system consent screen. The next
     * ensureWriteAndApply on Android R and later then takes the quiet path, which does not prompt
     * again.
     */
    private boolean awaitingPermissionResult = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Everything after the storage checks depends on mounted external storage; on any other
        // state the activity shows a closing error and stops setting up.
        super.onCreate(icicle);

        // The window feature has to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // For example, a read-only mount, a shared mount or no card each show their own message.
        // In all three cases adapter, adView and the handlers stay null, which is why onStop and
        // onDestroy check them for null.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorAndExit(getResources().getText(R.string.sdcard_readonly));
            return;
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorAndExit(getResources().getText(R.string.sdcard_shared));
            return;
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showErrorAndExit(getResources().getText(R.string.no_sdcard));
            return;
        }

        // A fresh start takes the existing URI from the launching intent; a recreated activity
        // takes it, together with the list state and focus, from the bundle written in
        // onSaveInstanceState.
        if (icicle == null) {
            currentUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        } else {
            currentUri = icicle.getParcelable(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
            listState = icicle.getParcelable("liststate");
            listFocused = icicle.getBoolean("focused");
            icicle.getInt("sortMode", R.id.action_track);
        }

        internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // None of the three sources has arrived yet; mergeCursorsIfReady waits until the needed
        // ones have.
        id3Loaded = false;
        internalStoreLoaded = false;
        externalStoreLoaded = false;
        wasGetContentIntent = false;

        // Inflate your view
        setContentView(R.layout.media_select);

        // Default order is by title key; sortMode stays -1 until the user picks a sort.
        sortOrder = MediaStore.Audio.Media.TITLE_KEY;

        this.configuration = getResources().getConfiguration();

        final ListView lv = getListView();
        lv.setItemsCanFocus(false);
        // The from/to mapping is passed to SimpleCursorAdapter, but bindView, which is overridden,
        // fills every row view itself through the ViewHolder.
        adapter = new MusicListAdapter
                (this,
                        lv,
                        R.layout.media_select_row,
                        new String[]{MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media._ID},
                        new int[]{R.id.row_artist,
                                R.id.duration,
                                R.id.row_title,
                                R.id.row_icon});
        setListAdapter(adapter);
        lv.setTextFilterEnabled(true);
        // Automatic list state saving is off; the state is written by hand in onSaveInstanceState
        // and restored in mergeCursorsIfReady after the data has loaded.
        lv.setSaveEnabled(false);
        // Preferences load before any query, because queryTracks, isInternalPath and the merge all
        // read AppConfig.externalOnly, and onTrackSelected reads AppConfig.clickAction.
        loadPreferences();
        internalHandler = new InternalQueryHandler(this);
        externalHandler = new ExternalQueryHandler(this);
        progressView = findViewById(R.id.progressContainer);
        listContainer = findViewById(R.id.listContainer);

        if (currentUri != null) {
            Uri.Builder b = currentUri.buildUpon();
            String path = currentUri.getEncodedPath();

            // strip off the last segment and check whether the rest is the external audio URI
            int lastslash = path.lastIndexOf('/');
            if (lastslash >= 0) {
                path = path.substring(0, lastslash);
            }
            b.encodedPath(path);

            Uri test = b.build();
            if (test.equals(externalUri)) {
                currentId = ContentUris.parseId(currentUri);
            }
        }
        // The handler and database helper are created before requestWriteStorage, because that
        // call can go straight to queryTracks, and loadCursorAsync uses both of them.
        handler = new Handler();
        dbHelper = new MusicDatabaseHelper(this);

        requestWriteStorage();

        // The ad view is built even when ads are off, so onConfigurationChanged and onDestroy
        // always have an object to destroy.
        adView = new com.google.android.gms.ads.AdView(this);
        adContainer = findViewById(R.id.ad_view_container);
        if (AppConfig.adsDisabled) {
            adView.setVisibility(View.GONE);
        } else {
            setupAds();
        }
        // Fetches review info ahead of time so a later requestRate can show the review flow at
        // once.
        requestReviewInfo();
    }

    /**
     * Called when we are finally displaying a list of tracks
     */
    void fadeToList() {
        // Swaps the progress view for the list with a fade; later calls, such as each
        // changeCursor, do nothing.
        if (!fadingToList) {
            fadingToList = true;
            progressView.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out));
            progressView.setVisibility(View.GONE);
            listContainer.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread through the handler post; it records the MusicID3 result and tries the
     * merge.
     */
    private void onMainCursorLoaded(Cursor cursor) {
        id3Loaded = true;
        id3Cursor = cursor;
        mergeCursorsIfReady();
    }

    // Queries the app's own track table on a background thread and hands the result to the UI thread.
    private void loadCursorAsync(final String selection, final String[] selectionArgs) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Uses the same where clause and arguments as the store queries, but this part is
                // always ordered by title ascending, whatever sortOrder holds.
                final Cursor c = dbHelper.getReadableDatabase()
                        .query("MusicID3", projectionAlt, selection, selectionArgs, null, null, "title ASC");
                // The handler was created on the UI thread in onCreate, so the result is handed
                // over there and the load flags and cursors are only touched on that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMainCursorLoaded(c);
                    }
                });
            }
        }.start();
    }

    /**
     * Reads the row at the adapter cursor's current position, which the context-menu caller relies
     * on. Picking the same track again while it plays stops it, so the preview item toggles.
     */
    void playTrack() {
        Cursor c = adapter.getCursor();
        currentPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        // Set the content URI
        Uri contentUri = null;
        long mediaId;

        // Rows whose ARTIST_ID equals -1314520 have their DATA path parsed directly as the URI.
        // All other rows get a content URI from the internal or external store, chosen by
        // isInternalPath.
        if (-1314520 == c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))) {
            mediaId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            currentUri = Uri.parse(currentPath);
        } else {
            contentUri = isInternalPath(currentPath) ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mediaId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            currentUri = ContentUris.withAppendedId(contentUri, mediaId);
        }

        currentId = mediaId;

        // Start playback
        if (mediaId == playingId && mediaPlayer != null) {
            if (mediaPlayer != null) {
                stopPlayback();
                getListView().invalidateViews();
            }
            return;
        }

        // Releases any previous player first, so only one preview plays at a time.
        stopPlayback();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(currentPath);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare runs synchronously on the UI thread before start.
            mediaPlayer.prepare();
            mediaPlayer.start();
            playingId = mediaId;
            // Redraws the visible rows so bindView moves the play indicator to this track.
            getListView().invalidateViews();
        } catch (IOException | IllegalStateException ex) {
            Log.w(TAG, "Unable to play track", ex);
        }
    }

    /**
     * Resolves the tapped row's URI the same way playTrack does, then either toggles a preview or
     * opens the editor.
     */
    void onTrackSelected(Cursor c) {
        currentPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        // Set the content URI
        Uri contentUri = null;
        long mediaId;

        if (-1314520 == c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))) {
            mediaId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            currentUri = Uri.parse(currentPath);
        } else {
            contentUri = isInternalPath(currentPath) ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mediaId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            currentUri = ContentUris.withAppendedId(contentUri, mediaId);
        }
        // Open the editor when not in track mode
        if (AppConfig.clickAction.equals("0")) {
            currentId = mediaId;

            // Start playback
            if (mediaId == playingId && mediaPlayer != null) {
                if (mediaPlayer != null) {
                    stopPlayback();
                    getListView().invalidateViews();
                }
                return;
            }

            stopPlayback();

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(currentPath);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                mediaPlayer.start();
                playingId = mediaId;
                getListView().invalidateViews();
            } catch (IOException ex) {
                Log.w(TAG, "Unable to play track", ex);
            }
        } else {
            editTrack();
        }
    }

    /**
     * Called to format a duration in seconds into a human-readable string
     */
    public static String formatDuration(final Context context, final long secs) {
        String durationformat = context.getString(R.string.durationformat);

        durationBuilder.setLength(0);
        formatArgs[0] = secs / 3600;
        formatArgs[1] = secs / 60;
        formatArgs[2] = secs / 60 % 60;
        formatArgs[3] = secs;
        formatArgs[4] = secs % 60;
        return durationFormatter.format(durationformat, formatArgs).toString();
    }


    /**
     * Cursor adapter for the merged list; it also serves alphabet sections for fast scrolling over
     * the title column.
     */
    class MusicListAdapter extends SimpleCursorAdapter implements FastScrollView.SectionIndexer {

        /**
         * Reused for every row to build the two-line album and artist text without making a new
         * builder each time.
         */
        private final StringBuilder albumArtistBuilder = new StringBuilder();
        private final String unknownArtist;
        private final String unknownAlbum;
        /**
         * Column indexes cached in changeCursor and read in bindView and getPositionForSection.
         */
        private int artistColumn;
        private int albumColumn;
        private int durationColumn;
        private int titleColumn;
        private int idColumn;
        private String[] alphabet;
        private AlphabetSectionIndexer sectionIndexer;
        /**
         * Set by changeCursor so the section indexer is pointed at the new cursor on its next use.
         */
        private boolean cursorChanged;
        /**
         * Starts true, so the empty view stays hidden until the first merge clears it.
         */
        private boolean loading = true;

        final ListView listView;

        /**
         * Starts with no cursor; data arrives later through changeCursor from mergeCursorsIfReady.
         */
        MusicListAdapter(Context context, ListView listView,
                         int layout, String[] from, int[] to) {
            super(context, layout, null, from, to,
                    FLAG_REGISTER_CONTENT_OBSERVER);
            this.listView = listView;
            unknownArtist = context.getString(R.string.unknownArtistName);
            unknownAlbum = context.getString(R.string.unknownAlbumName);
            loadAlphabet(context);
        }

        /**
         * Each character of the alphabet resource becomes its own section; for example, a resource
         * of "ABC" gives the sections "A", "B" and "C".
         */
        private void loadAlphabet(Context context) {
            String str = context.getResources().getString(R.string.alphabet);
            alphabet = new String[str.length()];
            for (int i = 0; i < alphabet.length; i++) {
                alphabet[i] = String.valueOf(str.charAt(i));
            }
        }

        /**
         * Returns the list position of the specified section.
         */
        @Override
        public int getPositionForSection(int section) {

            // default to start
            Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }

            // create the indexer
            if (sectionIndexer == null) {
                sectionIndexer = new AlphabetSectionIndexer(cursor, titleColumn, alphabet);
            } else if (cursorChanged) {
                sectionIndexer.setCursor(cursor);
            }
            // Cleared so later lookups reuse the indexer until the next changeCursor.
            cursorChanged = false;

            return sectionIndexer.indexOf(section);
        }

        /**
         * Returns the list of sections.
         */
        @Override
        public Object[] getSections() {
            return alphabet;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder vh = (ViewHolder) view.getTag();

            // Copying into the holder's buffer avoids making a new String per row.
            cursor.copyStringToBuffer(titleColumn, vh.titleBuffer);
            vh.titleView.setText(vh.titleBuffer.data, 0, vh.titleBuffer.sizeCopied);


            // DURATION is stored in milliseconds; for example, 185000 becomes 185 seconds before
            // formatting.
            final int secs = cursor.getInt(durationColumn) / 1000;
            // A zero duration, which includes anything under one second, shows a fixed "0:00"
            // instead of going through formatDuration.
            if (secs == 0) {
                vh.durationView.setText("0:00");
            } else {
                vh.durationView.setText(formatDuration(context, secs));
            }

            final StringBuilder builder = this.albumArtistBuilder;
            builder.delete(0, builder.length());

            String name = cursor.getString(albumColumn);
            // A null album, or the media store's unknown marker, shows the localized unknown-album
            // text; the artist line below follows the same rule.
            builder.append(name == null || name.equals(MediaStore.UNKNOWN_STRING) ?
                    unknownAlbum : name);

            builder.append('\n');
            name = cursor.getString(artistColumn);
            builder.append(name == null || name.equals(MediaStore.UNKNOWN_STRING) ?
                    unknownArtist : name);

            final int len = builder.length();
            // The char buffer starts at 200 chars and only grows; for example, a 250-char album
            // and artist string replaces it with a 250-char array.
            if (vh.charBuffer.length < len) {
                vh.charBuffer = new char[len];
            }
            builder.getChars(0, len, vh.charBuffer, 0);
            vh.artistView.setText(vh.charBuffer, 0, len);

            ImageView iv = vh.iconView;
            // The first set flag, in the order ringtone, alarm, notification, music, picks the row
            // colour and icon; a row with no flag set looks like music.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                view.setBackgroundColor(getResources().getColor(R.drawable.type_bkgnd_ringtone));
                iv.setImageResource(R.drawable.type_ringtone);

            } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                view.setBackgroundColor(getResources().getColor(R.drawable.type_bkgnd_alarm));
                iv.setImageResource(R.drawable.type_alarm);
            } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                view.setBackgroundColor(getResources().getColor(R.drawable.type_bkgnd_notification));
                iv.setImageResource(R.drawable.type_notification);
            } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
                view.setBackgroundColor(getResources().getColor(R.drawable.type_bkgnd_music));
                iv.setImageResource(R.drawable.type_music);
            } else {
                view.setBackgroundColor(getResources().getColor(R.drawable.type_bkgnd_music));
                iv.setImageResource(R.drawable.type_music);
            }

            long id = cursor.getLong(idColumn);
            ImageView play_indicator = vh.playIndicator;
            // Only the row whose id equals playingId shows the indicator; the others hide it,
            // because row views are recycled.
            if (id == playingId) {
                play_indicator.setImageResource(R.drawable.indicator_ic_mp_playing_list);
                play_indicator.setVisibility(View.VISIBLE);
            } else {
                play_indicator.setVisibility(View.GONE);
            }
            final ImageView choiceView = vh.choiceView;

            // Tapping the choice icon opens the same context menu as a long press. The menu reads
            // the adapter cursor at its current position.
            registerForContextMenu(choiceView);
            choiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerForContextMenu(v);

                    openContextMenu(v);
                }
            });
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            MusicPicker.this.cursor = cursor;
            // Column positions are looked up by name once per cursor; a null cursor, as set in
            // onStop, keeps the old indexes.
            if (cursor != null) {
                idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

                if (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID) < 0) {
                    cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                }
            }
            // Marks the section indexer as stale for the next getPositionForSection.
            cursorChanged = true;

            fadeToList();
        }

        /**
         * Called with true from queryTracks and onStop, and with false from mergeCursorsIfReady.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public long getItemId(int position) {
            // An invalid position is answered with 0 and not passed to the superclass.
            if (position == AdapterView.INVALID_POSITION) {
                return 0;
            }
            return super.getItemId(position);
        }

        @Override
        public boolean isEmpty() {
            if (loading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = super.newView(context, cursor, parent);
            final ViewHolder vh = new ViewHolder();
            vh.titleView = v.findViewById(R.id.row_title);
            vh.artistView = v.findViewById(R.id.row_artist);
            vh.durationView = v.findViewById(R.id.duration);
            vh.playIndicator = v.findViewById(R.id.play_indicator);
            vh.iconView = v.findViewById(R.id.row_icon);
            vh.choiceView = v.findViewById(R.id.ivChoice);
            // The title buffer starts at 100 chars.
            vh.titleBuffer = new CharArrayBuffer(100);
            vh.charBuffer = new char[200];
            v.setTag(vh);
            return v;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return queryTracks(true, constraint.toString());
        }

        /**
         * Per-row cache of child views and the reusable text buffers.
         */
        class ViewHolder {
            CharArrayBuffer titleBuffer;
            TextView titleView;
            TextView artistView;
            TextView durationView;
            ImageView iconView;
            ImageView playIndicator;
            ImageView choiceView;
            char[] charBuffer;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        cursor.moveToPosition(position);
        onTrackSelected(cursor);
    }

    @Override
    protected void onSaveInstanceState(Bundle outcicle) {
        super.onSaveInstanceState(outcicle);
        outcicle.putParcelable("liststate", getListView().onSaveInstanceState());
        outcicle.putBoolean("focused", getListView().hasFocus());
        outcicle.putInt("sortMode", sortMode);
    }

    @Override
    public void onDestroy() {
        if (id3Cursor != null && !id3Cursor.isClosed()) {
            id3Cursor.close();
            id3Cursor = null;
            id3Loaded = false;
        }
        if (internalCursor != null && !internalCursor.isClosed()) {
            internalCursor.close();
            internalCursor = null;
            internalStoreLoaded = false;
        }
        if (externalCursor != null && !externalCursor.isClosed()) {
            externalCursor.close();
            externalCursor = null;
            externalStoreLoaded = false;
        }

        // Resets static AppConfig counters and flags, which outlive this activity instance.
        AppConfig.usageCount = 0;
        AppConfig.resetOnExit = false;
        AppConfig.clearOnExit = false;
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!AppConfig.isRated && !AppConfig.neverAsk) {
            if (!AppConfig.forceRatePrompt) {
                int count = AppConfig.usageCount;
                if (count < 3 || count % 3 != 0) {
                    return super.onKeyDown(keyCode, event);
                }
            }
            // Ask for a review when leaving with the back key
            if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
                requestRate();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAction != 0) {
            // On Android M and later, a granted permission to write settings lets the request go
            // on; if it is still denied, the request is dropped. Below M neither branch runs and
            // pendingAction stays as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                ensureWriteAndApply();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                pendingAction = 0;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.setLoading(true);

            // Clear the list to emphasize we are no longer
            // displaying a real listing, and will be doing some
            // work.  If we need to wait for the query,
            // we may have  to wait for that large of an area to
            // redraw, as well  as the previous list to be
            // removed.
            adapter.changeCursor(null);
        }

    }

    /**
     * Delivers the internal media store cursor and sets internalStoreLoaded.
     */
    private final class InternalQueryHandler extends AsyncQueryHandler {
        public InternalQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // A result that arrives after finish has begun is closed here, because no code will
            // read it.
            if (isFinishing()) {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
                return;
            }
            // Only the internal token is accepted; the result is stored and the merge is tried.
            switch (token) {
                case internalToken:
                    internalStoreLoaded = true;
                    internalCursor = c;
                    mergeCursorsIfReady();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Delivers the external media store cursor and sets externalStoreLoaded.
     */
    private final class ExternalQueryHandler extends AsyncQueryHandler {
        public ExternalQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {

            // Same guard as the internal handler: results after finish begins are closed and not
            // used.
            if (isFinishing()) {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
                return;
            }
            // Only the external token is accepted; the result is stored and the merge is tried.
            switch (token) {
                case externalToken:
                    externalStoreLoaded = true;
                    externalCursor = c;
                    mergeCursorsIfReady();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Waits until every needed source has arrived: with externalOnly that is MusicID3 and
     * external, otherwise all three. For example, MusicID3 and internal loaded with external still
     * pending does nothing, and the external callback then finishes the merge.
     */
    private void mergeCursorsIfReady() {
        boolean allLoaded;
        if (AppConfig.externalOnly) {
            allLoaded = id3Loaded && externalStoreLoaded;
        } else {
            allLoaded = id3Loaded && internalStoreLoaded && externalStoreLoaded;
        }
        if (allLoaded) {
            // Flags are cleared before merging, so the next reload round waits for fresh results
            // again.
            id3Loaded = false;
            internalStoreLoaded = false;
            externalStoreLoaded = false;
            adapter.setLoading(false);

            Cursor mergeCursor = null;
            if (AppConfig.externalOnly) {

                // Row order in the merged list is MusicID3 rows first, then internal (if used),
                // then external.
                mergeCursor = new MergeCursor(new Cursor[]{id3Cursor, externalCursor});
            } else {
                mergeCursor = new MergeCursor(new Cursor[]{id3Cursor, internalCursor, externalCursor});
            }

            // changeCursor closes the previous merged cursor and refreshes the column indexes.
            adapter.changeCursor(mergeCursor);
            setProgressBarIndeterminateVisibility(false);

            // Restore the saved list position and focus, if any.
            if (listState != null) {
                // Applied only on the first merge after a restore, because listState is set to
                // null right below.
                getListView().onRestoreInstanceState(listState);
                if (listFocused) {
                    getListView().requestFocus();
                }
                listFocused = false;
                listState = null;
            }
        }
    }

    /**
     * Builds one where clause and argument list shared by all sources. With returnCursor false it
     * starts asynchronous loads and returns null. With true it queries the stores synchronously
     * and returns a merged cursor.
     */
    Cursor queryTracks(boolean returnCursor, String filter) {
        try {
            // Cancels store queries that are still pending, so a stale result cannot replace a
            // newer one; a null-pointer failure is only logged.
            internalHandler.cancelOperation(internalToken);
            externalHandler.cancelOperation(externalToken);
        } catch (NullPointerException e) {
            Log.i(TAG, e.toString());
        }
        ArrayList<String> selectionArgs = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        where.append("((");
        boolean firstType = true;
        // One LIKE per supported extension, joined by OR. For example, if the list held mp3 and
        // wav, the clause begins "(((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?)",
        // with the arguments "%.mp3" and "%.wav".
        for (String extension : AudioEditor.supportedExtensions()) {
            selectionArgs.add("%." + extension);

            if (!firstType) {
                where.append(" OR ");
            } else {
                firstType = false;
            }
            where.append("(_DATA LIKE ?)");
        }
        where.append(")");
        where.append(") AND (_DATA NOT LIKE ?)");
        // Argument for the NOT LIKE placeholder; it comes right after the extension arguments to
        // match the placeholder order.
        selectionArgs.add("%espeak-data/scratch%");
        where.append(" AND ");
        where.append(MediaStore.Audio.Media.TITLE + " != ''");

        // A blank or null filter adds no word clauses. Otherwise the filter is split on single
        // spaces: "love song" adds "%love%" and "%song%", plus one LIKE clause for each word.
        if (filter != null && !filter.trim().equals("")) {
            String[] words = filter.split(" ");
            String[] likeSelectionArgs = new String[words.length];
            Collator col = Collator.getInstance();
            col.setStrength(Collator.PRIMARY);

            for (int i = 0; i < words.length; i++) {
                likeSelectionArgs[i] = "%" + MediaStore.Audio.keyFor(words[i]) + "%";
                selectionArgs.add("%" + words[i] + "%");
            }

            // Artist, album and title are joined before matching, so each word may occur in any of
            // the three, and every word must match.
            for (int i = 0; i < words.length; i++) {
                where.append(" AND ");
                where.append(MediaStore.Audio.Media.ARTIST + "||");
                where.append(MediaStore.Audio.Media.ALBUM + "||");
                where.append(MediaStore.Audio.Media.TITLE + " LIKE ?");
            }
        }
        where.append(" AND " + MediaStore.Audio.Media.TITLE + "!='" + "temp" + "'");
        // Arguments are in placeholder order: extensions, the exclusion, then the filter words.
        String[] selectionArgsActual = selectionArgs.toArray(new String[selectionArgs.size()]);

        if (returnCursor) {
            try {
                // Also starts a fresh MusicID3 load, but the cursor returned here merges the
                // id3Cursor already held, because the new one arrives later through the handler.
                loadCursorAsync(where.toString(), selectionArgsActual);
                Cursor internalStoreCursor = null;
                if (AppConfig.externalOnly) {
                    internalStoreCursor = null;
                } else {
                    internalStoreCursor = MusicPicker.this.getContentResolver().query(internalUri, projection, where.toString(), selectionArgsActual,
                            sortOrder);
                }
                Cursor externalStoreCursor = MusicPicker.this.getContentResolver().query(externalUri, projectionAlt,
                        where.toString(), selectionArgsActual, sortOrder);
                // The merge keeps the same source order as mergeCursorsIfReady.
                if (AppConfig.externalOnly) return new MergeCursor(new Cursor[]{id3Cursor, externalStoreCursor});
                else return new MergeCursor(new Cursor[]{id3Cursor, internalStoreCursor, externalStoreCursor});
            } catch (UnsupportedOperationException ex) {
                return null;
            }
        } else {
            // Async path: shows the progress spinner, hides the empty view, and starts each load.
            // Each result sets its flag, and mergeCursorsIfReady combines them once all needed
            // flags are true.
            adapter.setLoading(true);
            setProgressBarIndeterminateVisibility(true);
            loadCursorAsync(where.toString(), selectionArgsActual);
            if (!AppConfig.externalOnly) {
                internalHandler.startQuery(internalToken, null, internalUri, projection, where.toString(),
                        selectionArgsActual, sortOrder);
            }
            externalHandler.startQuery(externalToken, null, externalUri, projectionAlt,
                    where.toString(), selectionArgsActual, sortOrder);
        }
        return null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.select_options, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search_filter);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (null != searchView) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    refreshList();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    refreshList();
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_browse:
                intent = new Intent();
                intent.setClass(MusicPicker.this, AndroidFileBrowser.class);
                startActivity(intent);
                return true;
            case R.id.action_option:
                intent = new Intent();
                intent.setClass(MusicPicker.this, PreferencesFromCode.class);
                startActivity(intent);
                return true;
            case R.id.action_refresh:
                intent = new Intent();
                intent.setClass(MusicPicker.this, ScanMusic.class);
                startActivity(intent);
                return true;
            case R.id.action_contact:
                intent = new Intent();
                intent.setClass(MusicPicker.this, ChooseContactActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_record:
                launchRecorder();
                return true;
            case R.id.action_rate:
                requestRate();
                return true;
            case R.id.action_music:
                // Shows the interstitial only if one has loaded; it is then dropped after being
                // shown so it is not shown twice.
                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            Log.d("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                            // Called when ad fails to show.
                            Log.d("TAG", "The ad failed to show.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            // Set the ad reference to null so you don't show the ad a second time.
                            interstitialAd = null;
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                    interstitialAd.show(this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
                // The ringtone list opens whether or not an ad was shown.
                intent = new Intent();
                intent.setClass(MusicPicker.this, RingtoneListActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_about:
                intent = new Intent();
                intent.setClass(MusicPicker.this, SettingsActivity.class);
                startActivity(intent);
                return true;
            default:
                // Returns false for ids that are not sort choices, so the menu system handles
                // them.
                return changeSortOrder(item.getItemId());
        }
    }

    /**
     * Picking the current sort does nothing and returns false. A new sort sets sortOrder for both
     * store queries and reloads asynchronously; the MusicID3 part stays title-ordered.
     */
    boolean changeSortOrder(int id) {
        if (id == sortMode) {
            return false;
        }

        switch (id) {
            case R.id.action_track:
                sortMode = id;
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;
                break;

            case R.id.action_album:
                sortMode = id;
                sortOrder = MediaStore.Audio.Media.ALBUM_KEY + " ASC, "
                        + MediaStore.Audio.Media.TRACK + " ASC, "
                        + MediaStore.Audio.Media.TITLE_KEY + " ASC";
                break;

            case R.id.action_artist:
                sortMode = id;
                sortOrder = MediaStore.Audio.Media.ARTIST_KEY + " ASC, "
                        + MediaStore.Audio.Media.ALBUM_KEY + " ASC, "
                        + MediaStore.Audio.Media.TRACK + " ASC, "
                        + MediaStore.Audio.Media.TITLE_KEY + " ASC";
                break;

            case R.id.action_duration:
                sortMode = id;
                sortOrder = MediaStore.Audio.Media.DURATION + " ASC, "
                        + MediaStore.Audio.Media.TITLE_KEY + " ASC";
                break;
            default:
                return false;
        }
        queryTracks(false, null);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adView.destroy();
        adView = new com.google.android.gms.ads.AdView(this);
        if (AppConfig.adsDisabled) {
            adView.setVisibility(View.GONE);
        } else {
            setupAds();
        }

    }

    /**
     * Stops, resets and releases the player, then clears playingId; with no player it does
     * nothing.
     */
    void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playingId = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            stopPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer == mp) {
            mp.stop();
            mp.reset();
            mp.release();
            mediaPlayer = null;
            playingId = -1;
            getListView().invalidateViews();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Cursor c = adapter.getCursor();
        menu.setHeaderTitle(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        menu.add(0, 4, 0, R.string.context_menu_edit);
        menu.add(0, 12, 0, R.string.context_menu_preview);

        menu.add(0, 6, 0, R.string.context_menu_email);
        // Setting a track as ringtone, notification or contact ringtone is offered only for rows
        // whose ARTIST_ID is not -1314520.
        long artist_id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
        if (-1314520 != artist_id) {
            menu.add(0, 8, 0, R.string.make_default_ringtone_button);
            menu.add(0, 10, 0, R.string.menu_default_notification);
            menu.add(0, 9, 0, R.string.choose_contact_ringtone_button);

        }
        menu.add(0, 5, 0, R.string.context_menu_delete);
        if (-1314520 != artist_id) {
            // The settings item is also limited to systems below Android R.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                menu.add(0, 13, 0, R.string.context_menu_setting);
            }
        }
        menu.add(0, 14, 0, R.string.music_dialog_title);
        menu.add(0, 15, 0, R.string.email_to_author_text);


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 4:
                editTrack();
                return true;

            case 5:
                confirmDelete();
                return true;

            case 6:
                this.emailRingtone();
                return true;

            case 8:
                this.setAsRingtone();
                return true;

            case 9:
                this.chooseContact();
                return true;

            case 10:
                this.setAsNotification();
                return true;

            case 11:
                this.setAsAlarm();
                return true;

            case 12:
                playTrack();
                return true;
            case 13:
                this.openAdvancedSettings();
                return true;

            case 14:
                this.showFileInfo();
                return true;
            case 15:
                this.reportProblem();
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Opens the editor on the current row's DATA path with request code 1, which onActivityResult
     * does not handle; failures are only printed.
     */
    private void editTrack() {
        Cursor c = adapter.getCursor();
        String audioPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(audioPath));
            intent.putExtra("was_get_content_intent", wasGetContentIntent);
            intent.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.RingdroidEditActivity");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // record a sound, then edit it
    private void launchRecorder() {
        // Request code 3 routes the recorder's result to editPath in onActivityResult.
        try {
            final Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
            intent.putExtra("was_get_content_intent", wasGetContentIntent);
            intent.setClass(this, SoundRecorder.class);
            startActivityForResult(intent, 3);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 3:
                if (null != data) {
                    Uri result = data.getData();
                    // On Android R and later the returned URI's path is passed straight to the
                    // editor; earlier versions look up its DATA column through the resolver first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        editPath(result.getPath());

                    } else {
                        String[] proj = {MediaStore.Audio.Media.DATA};
                        Cursor cursor = getContentResolver().query(result, proj, null, null, null);
                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        String path = cursor.getString(column_index);
                        if (! cursor.isClosed()) {
                            cursor.close();
                        }

                        editPath(path);
                    }
                }
                break;
            // Nothing is done here; with pendingAction still set, the onResume that follows
            // retries through the quiet path.
            case 7:
                break;
            case 8:
                // Return from the delete consent prompt
                deletePendingTrack();
                break;
            default:
                break;
        }
    }

    /**
     * On Android R and later, or when storage writing is already granted, the default sound is
     * applied at once. Otherwise permission is requested with code 6, after a rationale dialog if
     * the system asks for one.
     */
    private void requestWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            applyDefaultSound();
            return;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            applyDefaultSound();
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (! isFinishing()) {
                new AlertDialog.Builder(MusicPicker.this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_read_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MusicPicker.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        6);
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    6);
        }
    }

    /**
     * The dialog title follows the first set type flag (ringtone, alarm, notification, music, or
     * plain audio); confirming runs deleteTrack on the current row.
     */
    private void confirmDelete() {
        Cursor c = adapter.getCursor();
        CharSequence title;
        CharSequence message;
        try {
            message = getResources().getText(R.string.confirm_delete_ringdroid);
        } catch (Exception e) {
            e.printStackTrace();

            message = getResources().getText(R.string.confirm_delete_ringdroid);
        }
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            title = getResources().getText(R.string.delete_ringtone);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            title = getResources().getText(R.string.delete_alarm);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            title = getResources().getText(R.string.delete_notification);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            title = getResources().getText(R.string.delete_music);
        } else {
            title = getResources().getText(R.string.delete_audio);
        }

        new AlertDialog.Builder(MusicPicker.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.delete_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteTrack();
                            }
                        })
                .setNegativeButton(R.string.delete_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        })
                .setCancelable(true)
                .show();
    }


    /**
     * Deletes the current row. Rows with ARTIST_ID -1314520 remove the file and then their
     * MusicID3 record; all other rows are deleted from the external media store by id.
     */
    private void deleteTrack() {
        Cursor c = adapter.getCursor();
        long id;

        if (-1314520 == c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))) {
            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            File file = new File(path);
            // If the file cannot be deleted, a toast is shown and the method returns before
            // touching the table or the list.
            boolean deleted = file.delete();
            if (! deleted) {
                Toast.makeText(MusicPicker.this, getText(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                return;
            }

            id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            String selection = MediaStore.Audio.Media._ID + " IS ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                try {
                    db.delete("MusicID3", selection, selectionArgs);

                } finally {
                    // The writable database is closed after the delete, even if the delete throws;
                    // any error is only logged.
                    db.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            try {
                this.getContentResolver().delete(uri, null, null);
            } catch (final RecoverableSecurityException securityException) {
                pendingId = id;
                IntentSender intentSender = securityException.getUserAction().getActionIntent().getIntentSender();
                try {
                    MusicPicker.this.startIntentSenderForResult(intentSender, 8, null, 0, 0, 0, null);
                } catch (final IntentSender.SendIntentException sendIntentException) {
                    sendIntentException.printStackTrace();
                }
            }
        }

        // A preview of the deleted track is stopped only if it is still playing.
        if (id == playingId && mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        }
        // The list reloads in both branches, including while the consent screen is still open.
        this.refreshList();
    }

    /**
     * Last step of the startup permission chain: with read access granted, the first asynchronous
     * load starts. Otherwise permission is requested with code 1, and a grant reloads the list.
     */
    private void requestReadPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (! isFinishing()) {
                    new AlertDialog.Builder(MusicPicker.this)
                            .setTitle(R.string.permission_title)
                            .setMessage(R.string.permission_read_storage)
                            .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MusicPicker.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            1);
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            queryTracks(false, null);
        }
    }

    /**
     * First step of the startup permission chain. Android R and later, or granted write access, go
     * straight to the read step; otherwise code 2 is requested, and a grant continues to the read
     * step. A denial leaves no query started.
     */
    private void requestWriteStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            requestReadPermission();
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (! isFinishing()) {
                new AlertDialog.Builder(MusicPicker.this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_write_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MusicPicker.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.refreshList();
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.requestReadPermission();
                }
                return;
            }
            case 6: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyDefaultSound();
                }
                return;
            }
        }
    }

    /**
     * Does nothing unless a delete is pending. The retried delete ignores any failure, and the
     * pending id is cleared before reloading.
     */
    private void deletePendingTrack() {
        if (- 1 == pendingId) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingId);
        try {
            this.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {
        }
        if (pendingId == playingId && mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        }
        pendingId = - 1;
        this.refreshList();
    }

    /**
     * Uses the search text only when it is not blank; otherwise it reloads everything. A
     * null-pointer failure is only printed.
     */
    private void refreshList() {
        try {
            String query_text = "";
            if (null != searchView) {
                query_text = searchView.getQuery().toString();
            }
            if (query_text.trim().isEmpty()) {
                queryTracks(false, null);
            } else {
                queryTracks(false, query_text);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android M and later without permission to write settings, this only opens the permission
     * screen and records nothing to resume. Otherwise it builds the row's content URI and opens
     * the contact chooser with request code 2.
     */
    private void chooseContact() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Cursor c = cursor;
                long id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                String path = cursor.getString(column_index);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Below Android R the file is marked as a ringtone first, through AppConfig.
                    AppConfig.markRingtone(path, this, false);
                }
                Uri uri = isInternalPath(path) ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Uri uri_name = ContentUris.withAppendedId(uri, id);

                Intent intent_contact = new Intent(Intent.ACTION_EDIT, uri_name);
                intent_contact.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.ChooseContactActivity");
                startActivityForResult(intent_contact, 2);

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Creates the review manager and keeps the review info if the request succeeds; a failed
     * request leaves reviewInfo null.
     */
    private void requestReviewInfo() {
        reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);

        reviewManager.requestReviewFlow().addOnCompleteListener(result -> {
            onReviewTaskComplete(result);
        });
    }

    private void onReviewTaskComplete(com.google.android.gms.tasks.Task<ReviewInfo> result) {
        if (result.isSuccessful()) {
            reviewInfo = result.getResult();
        }
    }

    /**
     * Shows the in-app review only when review info was fetched; otherwise nothing happens.
     */
    private void showReviewFlow() {
        if (reviewInfo != null) {
            reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(result -> {
            });
        }
    }

    /**
     * On versions before Lollipop nothing is shown.
     */
    private void requestRate() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showReviewFlow();
        }


    }

    /**
     * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only
     * way out; nothing is shown once finishing has begun.
     */
    private void showErrorAndExit(CharSequence msg) {
        if (! isFinishing()) {
            new AlertDialog.Builder(MusicPicker.this)
                    .setTitle(getResources().getText(R.string.alert_title_failure))
                    .setMessage(msg)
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

    /**
     * With externalOnly set, every path counts as external. Otherwise a path containing "emulated"
     * or "storage" is external and any other is internal; for example,
     * /storage/emulated/0/Music/a.mp3 is external and /system/media/audio/a.ogg is internal.
     */
    private boolean isInternalPath(String actualPath) {
        boolean bReturnValue = false;
        if (AppConfig.externalOnly) return false;
        if (actualPath.contains("emulated") || actualPath.contains("storage")) {
            bReturnValue = false;
        } else {
            bReturnValue = true;
        }
        return bReturnValue;
    }

    /**
     * Opens the editor on a file path with request code 1, as editTrack does for the current row.
     */
    private void editPath(String selectedFilePath) {
        try {

            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedFilePath));
            intent.putExtra("was_get_content_intent", wasGetContentIntent);
            intent.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.RingdroidEditActivity");

            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current row's title, extension, size and duration. The extension is the text after
     * the last dot ("song.mp3" gives "mp3", no dot gives ""), and a zero duration shows as an
     * empty string.
     */
    private void showFileInfo() {
        Cursor c = adapter.getCursor();
        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        try {
            String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

            String extension;
            int lastDot = path.lastIndexOf(".");
            if ((lastDot >= 0) && (lastDot != (path.length()))) {
                extension = path.substring(lastDot + 1, path.length());
            } else {
                extension = "";
            }

            int duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000;
            String duration_string = "";

            if (duration != 0) {
                duration_string = formatDuration(getApplicationContext(), duration);
            }
            int filesize = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            // SIZE in bytes is divided by 1,000,000; for example, 3,450,000 bytes shows as
            // "3.45MB".
            float filesize_in_float = (float) (filesize) / 1000000;

            String size = String.format("%.2fMB", filesize_in_float);
            FileInfoDialog fileInfoDialog = new FileInfoDialog(this, name, extension, size, duration_string, path);
            fileInfoDialog.show();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Mails the current file with a subject naming its title and a body holding the Android
     * release and app version; if the version cannot be read it stays "unknown".
     */
    private void reportProblem() {
        Cursor c = adapter.getCursor();
        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String versionName = "unknown";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), -1).versionName;
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
        }
        EmailSender.sendAuthorEmail(this, "", "",
                getResources().getText(R.string.email_ringtone_text) + " '"
                        + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) + "'",
                "Android : " + Build.VERSION.RELEASE + "\r\nRingpod : " + versionName
                        + "\r\n\r\nThis music file has problem to edit, please check!\r\n", path);
    }

    /**
     * Mails the current file with a subject naming its title; the body repeats the subject and
     * adds the made-by text.
     */
    private void emailRingtone() {
        Cursor c = adapter.getCursor();
        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String subject = getResources().getText(R.string.email_ringtone_text) + " '"
                + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) + "'";
        EmailSender.sendRingtoneEmail(this, "", "", subject,
                subject + getResources().getText(R.string.email_madeby_text), path);
    }

    /**
     * Copies stored preferences into static AppConfig fields. Each missing key falls back to the
     * field's current value, except the click action, which defaults to "0".
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        AppConfig.clickAction = prefs.getString("action_list_preference", "0");
        AppConfig.browseFolderEnabled = prefs.getBoolean("is_folder_preference", AppConfig.browseFolderEnabled);
        AppConfig.musicFolder = prefs.getString("music_folder_preference", AppConfig.musicFolderDefault);
        AppConfig.ringtoneFolder = prefs.getString("ringtone_folder_preference", AppConfig.ringtoneFolderDefault);
        AppConfig.alarmFolder = prefs.getString("alarm_folder_preference", AppConfig.alarmFolderDefault);
        AppConfig.notificationFolder = prefs.getString("notification_folder_preference", AppConfig.notificationFolderDefault);
        AppConfig.isRated = prefs.getBoolean("is_rated_preference", AppConfig.isRated);
        AppConfig.neverAsk = prefs.getBoolean("never_ask_preference", AppConfig.neverAsk);
        AppConfig.isInvited = prefs.getBoolean("is_invited_preference", AppConfig.isInvited);
        AppConfig.adsDisabled = prefs.getBoolean("ad_free", AppConfig.adsDisabled);
        AppConfig.notifyAdFree = prefs.getBoolean("notify_ad_free", AppConfig.notifyAdFree);
        AppConfig.neverAskInvite = prefs.getBoolean("never_ask_invite_preference", AppConfig.neverAskInvite);
        AppConfig.externalOnly = prefs.getBoolean(AppConfig.externalOnlyKey, AppConfig.externalOnly);
        AppConfig.safInUse = prefs.getBoolean("is_saf_in_use_preference", AppConfig.safInUse);
        AppConfig.lastBrowsePath = prefs.getString("browse_path_preference", AppConfig.lastBrowsePath);
    }

    /**
     * Records a ringtone request for the current row (action, id, path and storage kind) before
     * any permission step, so it can be finished after the user returns.
     */
    private void setAsRingtone() {

        pendingAction = 1;
        Cursor c = cursor;
        pendingId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        currentFilePath = cursor.getString(column_index);
        isInternalStorage = isInternalPath(currentFilePath);
        // Without permission to write settings, the system screen opens and onResume continues the
        // request; otherwise it goes on at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ensureWriteAndApply();
        }
    }

    /**
     * Same flow as setAsRingtone with action 2 (notification).
     */
    private void setAsNotification() {
        pendingAction = 2;
        Cursor c = cursor;
        pendingId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        currentFilePath = cursor.getString(column_index);
        isInternalStorage = isInternalPath(currentFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ensureWriteAndApply();
        }
    }

    /**
     * Same flow as setAsRingtone with action 3 (alarm).
     */
    private void setAsAlarm() {
        pendingAction = 3;
        Cursor c = cursor;
        pendingId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        currentFilePath = cursor.getString(column_index);
        isInternalStorage = isInternalPath(currentFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ensureWriteAndApply();
        }
    }

    /**
     * On Android R and later, a request returning from the consent screen takes the quiet path and
     * others take the normal one. Earlier versions apply only when storage writing is granted and
     * otherwise ask for it.
     */
    private void ensureWriteAndApply() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (awaitingPermissionResult) {
                applyDefaultSoundQuietly();
            } else {
                applyDefaultSound();
            }
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            applyDefaultSound();
        } else {
            requestWritePermission();
        }
    }

    /**
     * Returns at once if settings or storage writing are not allowed, or if no request is pending.
     * The work is posted to the thread this runs on, so it runs after the current callback.
     */
    private void applyDefaultSound() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this))
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        if (pendingAction == 0) {
            return;
        }
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (isInternalStorage) {
                    uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // A cleared id, for example after a delete consumed pendingId, cancels the apply.
                if (- 1 == pendingId) {
                    return;
                }
                long id = pendingId;
                // Reads id and path once so the store marking and the default URI refer to the
                // same track.
                String filePathSnapshot = currentFilePath;
                try {
                    // Each case marks the file through AppConfig, sets the system default of the
                    // matching type to the row's content URI, and shows a success toast.
                    switch (pendingAction) {
                        case 1: {
                            AppConfig.markRingtone(filePathSnapshot, MusicPicker.this, false);
                            Uri newUri = ContentUris.withAppendedId(uri, id);
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this,
                                    RingtoneManager.TYPE_RINGTONE, newUri);
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_ringtone_success_message,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 2: {
                            AppConfig.markNotification(filePathSnapshot, MusicPicker.this, false);
                            Uri newUri = ContentUris.withAppendedId(uri, id);
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this,
                                    RingtoneManager.TYPE_NOTIFICATION, newUri);
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_notification_success_message,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 3: {
                            AppConfig.markAlarm(filePathSnapshot, MusicPicker.this, false);
                            Uri newUri = ContentUris.withAppendedId(uri, id);
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this,
                                    RingtoneManager.TYPE_ALARM, newUri);
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_alarm_success_message,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                } catch (final RecoverableSecurityException securityException) {
                    IntentSender intentSender = securityException.getUserAction().getActionIntent().getIntentSender();
                    try {
                        awaitingPermissionResult = true;
                        MusicPicker.this.startIntentSenderForResult(intentSender, 7, null, 0, 0, 0, null);
                    } catch (final IntentSender.SendIntentException sendIntentException) {
                        sendIntentException.printStackTrace();
                    }
                    // Keep pending values until we get the result back.
                    return;
                }
                // Success clears every pending field, so the request is not applied again.
                awaitingPermissionResult = false;
                pendingId = - 1;
                pendingAction = 0;
            }
        });
    }

    /**
     * Same as applyDefaultSound, except that a consent exception is not prompted again and the
     * pending request is cleared either way, so a retry happens at most once.
     */
    private void applyDefaultSoundQuietly() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(this))
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        if (pendingAction == 0) {
            return;
        }
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (isInternalStorage) {
                    uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (- 1 == pendingId) {
                    return;
                }
                long id = pendingId;
                String filePathSnapshot = currentFilePath;
                try {
                    switch (pendingAction) {
                        case 1: {
                            AppConfig.markRingtone(filePathSnapshot, MusicPicker.this, false);
                            Uri newUri = ContentUris.withAppendedId(uri, id);
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this,
                                    RingtoneManager.TYPE_RINGTONE, newUri);
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_ringtone_success_message,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 2: {
                            AppConfig.markNotification(filePathSnapshot, MusicPicker.this, false);
                            Uri newUri = ContentUris.withAppendedId(uri, id);
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this,
                                    RingtoneManager.TYPE_NOTIFICATION, newUri);
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_notification_success_message,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 3: {
                            AppConfig.markAlarm(filePathSnapshot, MusicPicker.this, false);
                            Uri newUri = ContentUris.withAppendedId(uri, id);
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this,
                                    RingtoneManager.TYPE_ALARM, newUri);
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_alarm_success_message,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                } catch (final RecoverableSecurityException securityException) {
                    // Ignored; the pending request is cleared below without prompting again.
                }
                // Pending state is cleared after success or a swallowed consent failure alike.
                awaitingPermissionResult = false;
                pendingId = - 1;
                pendingAction = 0;
            }
        });
    }

    /**
     * Opens the advanced settings screen for the current row with its title and a type value. The
     * first set flag in the order ringtone, alarm, notification, music picks the value, and a row
     * with no flag gets 0.
     */
    private void openAdvancedSettings() {
        Cursor c = adapter.getCursor();
        String audioPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(audioPath));
            int value = 0;
            if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                value = RingtoneManager.TYPE_NOTIFICATION;

            } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                value = RingtoneManager.TYPE_ALARM;
            } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                value = 3;
            } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
                value = RingtoneManager.TYPE_RINGTONE;
            }
            intent.putExtra("type", value);

            String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            Bundle bundle = new Bundle();
            bundle.putString("title", name);
            intent.putExtras(bundle);

            intent.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.AdvanceSetting");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Adds the banner to its container, registers the test device ids through MobileAds, sizes the
     * banner for the screen width and loads it, then loads an interstitial for the music menu
     * item.
     */
    private void setupAds() {

        adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // These ids are set in the request configuration before any ad in this method is loaded.
        List<String> testDevices = new ArrayList<>();
        testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDevices.add("D9BD62E1CFDC7FB486D98C9BF51FEE88");
        testDevices.add("9FA33A3C00F9A7E36F1FE57F336CAD1F");
        testDevices.add("C9B77239D3D4E4D839582CCB88225B99");
        testDevices.add("5D57D3BB34BAF8EEF10E4E398EA5210B");
        testDevices.add("DF30721B128E952CF4C1E203401348F0");
        testDevices.add("C04D033CFB8C2B3E595606933CD522A0");
        testDevices.add("D9693244A63D46F2F80694D152B352AE");
        testDevices.add("2D3DFCFBB3A2A3EAA9B3EB3B1246CD76");
        testDevices.add("2D3FB257AFC9941644D4BE8A6ED68AD6");
        testDevices.add("45DF61E68FEDA604DF206D172C192FA5");
        testDevices.add("5A47EC1DCB60E913E74E9EAE132DFD77");
        testDevices.add("59F552073B2643D83BE8711E77DBD7B7");
        testDevices.add("EC63AE284733CF5CF66479B9BB6B8C02");
        testDevices.add("62226CF1573B20E802EA3C0DC14578B6");
        testDevices.add("B346A34096EFA107C826D8CBC34F9755");
        testDevices.add("EF4F8AA81D306A01C597C8812BDD78FF");
        testDevices.add("C013DDB120A2663B17D055AD3E8F8E08");
        testDevices.add("536384E02BCA4D2C3FC7461C06689E86");
        testDevices.add("AFE9F308F6E49691F4EE5BBB0DA035C3");
        testDevices.add("8F7A56259448A9A52FC9A689CF72DBE4");
        testDevices.add("10492791AA67C8EBB99AD6D357C37511");
        testDevices.add("1EA208A7CB3691934F953F09D10B9C4C");
        testDevices.add("6C3A174931701D6D0CEC13BD70D028DF");
        testDevices.add("BD1531E13BA8617998DE6A624F1195E8");
        testDevices.add("C8D2120766008E083EC35F50F5FA56A7");
        testDevices.add("7C8A575E8A95ADA319BD64250703A68C");
        testDevices.add("9B462AC6764D9B94627CF41ED220BF11");
        testDevices.add("6BCAB044E76D12209CCF12F718C7D332");
        testDevices.add("790491DAFE63103A05CE9A386EF2B44C");
        testDevices.add("855A1B1571B2456426554B706ADF68C7");
        testDevices.add("0B4C54D9DB0FA7066D3AA7FF2553CB79");
        testDevices.add("790491DAFE63103A05CE9A386EF2B44C");
        com.google.android.gms.ads.MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build());

        // Get the adaptive ad size for the screen width and set it on the ad view.
        com.google.android.gms.ads.AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        // A loaded interstitial is stored in the activity field; until then the music item only
        // logs that no ad is ready.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                new com.google.android.gms.ads.AdRequest.Builder().build(), new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        // The interstitial reference will be null until
                        // an ad is loaded.
                        MusicPicker.this.interstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, loadAdError.getMessage());
                        // A failed load clears the stored interstitial, so the music item goes
                        // straight to its screen.
                        interstitialAd = null;
                    }
                });
    }


    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner;
     * for example, 1080 pixels at density 2.75 gives a width of 392.
     */
    private com.google.android.gms.ads.AdSize buildAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        int adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
