/*
 * Lists folders and audio files on device storage and opens a tapped audio file in the editor
 * activity. onCreate finds a removable volume by reflection on StorageManager, then checks read
 * permission. Once permission is granted, either at once or through onRequestPermissionsResult,
 * restoreLastLocation shows the storage roots, the last browsed folder or the storage root.
 * browseTo, goUp and showRoots each rebuild the shared items list and currentDir, and
 * onListItemClick reads its clicked position back out of that same list. The last listed folder is
 * kept in AppConfig.lastBrowsePath and saved to default preferences in onDestroy.
 */
package com.zalledex.ringpod.filebrowser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalledex.ringpod.R;
import com.zalledex.ringpod.filebrowser.list.BrowserItem;
import com.zalledex.ringpod.filebrowser.list.BrowserItemAdapter;
import com.zalledex.ringpod.util.AppConfig;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidFileBrowser extends ListActivity {
    private enum PathMode {
        ABSOLUTE, RELATIVE
    }

    /**
     * Fixed at RELATIVE, so directory entries hold paths relative to currentDir, and
     * onListItemClick and browseTo add currentDir back in front.
     */
    private final PathMode displayMode = PathMode.RELATIVE;

    /**
     * Backs the list adapter; after sorting, a clicked list position is the index of the same
     * entry here.
     */
    private List<BrowserItem> items = new ArrayList<BrowserItem>();
    /**
     * Set to "/" while the storage roots are shown; otherwise the folder whose contents are
     * listed.
     */
    private File currentDir = new File("/");
    /**
     * Both are set once in onCreate from findStoragePath; showRoots and goUp read them.
     */
    private boolean hasRemovableStorage = false;
    private String removableStoragePath;

    /**
     * Directories replace the listing and become currentDir. Anything else is taken as an audio
     * file named by items[pos] relative to currentDir. Callers that pass -1 hand in a folder, which
     * is not one only when the storage is unmounted; the listing then stays as it is.
     */
    private void browseTo(final File currentDirectory, final int pos) {
        // The title is set before the directory check, so when an audio file is tapped the title
        // briefly shows that file's path before the editor starts.
        if (displayMode == PathMode.RELATIVE) {
            this.setTitle(currentDirectory.getAbsolutePath() + " :: " + getString(R.string.app_name));
        }

        if (currentDirectory.isDirectory()) {
            currentDir = currentDirectory;
            AppConfig.lastBrowsePath = currentDirectory.getAbsolutePath();
            // listFiles returns null when the folder cannot be read; populateList then shows only
            // the navigation entries.
            populateList(currentDirectory.listFiles());
        } else if (pos >= 0) {
            // Assume this is an audio file.
            File fullFile = new File(currentDir.getAbsolutePath() + items.get(pos).getPath());
            openEditor(fullFile);
        }
    }

    /**
     * With a removable volume the user chooses between storages; without one the primary storage
     * folder is listed directly.
     */
    private void browseStorageRoot() {
        if (hasRemovableStorage) {
            showRoots();
        } else {
            browseTo(new File(Environment.getExternalStorageDirectory().getAbsolutePath()), -1);
        }
    }

    private void showRoots() {
        currentDir = new File("/");
        if ( displayMode == PathMode.RELATIVE ) {
            this.setTitle(getText(R.string.root_text) + " :: " + getString(R.string.app_name));
        }

        // Slot 0 is primary storage; slot 1 stays null unless a removable path was found.
        File[] roots = new File[2];
        roots[0] = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (hasRemovableStorage) {
            roots[1] = new File(removableStoragePath);
        }

        int rootCount = 0;
        items.clear();
        Drawable fileicon;
        for (int i = 0; i < roots.length; i++) {
            File root = roots[i];
            // No removable storage present.
            if (root == null) {
                continue;
            }
            if (root.isDirectory()) {
                fileicon = getResources().getDrawable(R.drawable.folder);
            } else if (matchesAnySuffix(root.getName(), getResources().getStringArray(R.array.fileEndingAudio))) {
                fileicon = getResources().getDrawable(R.drawable.musicfile);
            } else {
                continue;
            }

            switch (displayMode) {
                case RELATIVE:
                    // The label is picked from how many roots were already added, not from i: the
                    // first accepted root gets the internal-storage label, the next the external
                    // one.
                    if (rootCount == 0) {
                        String displayString = getString(R.string.internal_storage_text);
                        items.add(new BrowserItem(displayString, Environment.getExternalStorageDirectory().getAbsolutePath(), fileicon));
                    } else {
                        String displayString = getString(R.string.external_storage_text);
                        items.add(new BrowserItem(displayString, removableStoragePath, fileicon));
                    }
                    break;
                case ABSOLUTE:
                    // Because currentDir is "/", onListItemClick in RELATIVE mode prepends "/" to
                    // these absolute paths, and File collapses the doubled slash.
                    items.add(new BrowserItem(root.getPath(), root.getPath(), fileicon));
                    break;
            }
            rootCount += 1;
        }

        Collections.sort(items);

        BrowserItemAdapter adapter = new BrowserItemAdapter(this);
        adapter.setItems(items);
        setListAdapter(adapter);
    }

    /**
     * Plain case-sensitive endsWith; an empty suffix array always gives false. For example,
     * "song.mp3" matches if ".mp3" is among the suffixes, but "song.MP3" does not.
     */
    private boolean matchesAnySuffix(String str, String[] suffixes) {
        for (String suffix : suffixes) {
            if (str.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult. If the rationale dialog is
     * dismissed without OK, nothing is requested and the list stays empty.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AndroidFileBrowser.this);
                builder.setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_read_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(AndroidFileBrowser.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                                        , 1);
                            }
                        })
                        .setCancelable(true).show();
            } else {
                ActivityCompat.requestPermissions(AndroidFileBrowser.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            restoreLastLocation();
        }
    }

    /**
     * Two navigation entries come first, and each uses its label as its path so that
     * onListItemClick can recognise it by string. Up is left out when currentDir has no parent,
     * and files without an audio suffix are skipped.
     */
    private void populateList(File[] fileArray) {
        items.clear();

        items.add(new BrowserItem(getString(R.string.current_dir), this.getString(R.string.current_dir),
                getResources().getDrawable(R.drawable.openfolder)));
        if (currentDir.getParent() != null) {
            items.add(new BrowserItem(getString(R.string.up_one_level),
                    this.getString(R.string.up_one_level), getResources().getDrawable(
                    R.drawable.uponelevel)));
        }

        Drawable fileicon;
        if (fileArray != null) {
            for (File file : fileArray) {
                if (file.isDirectory()) {
                    fileicon = getResources().getDrawable(R.drawable.folder);
                } else if (matchesAnySuffix(file.getName(), getResources().getStringArray(R.array.fileEndingAudio))) {
                    fileicon = getResources().getDrawable(R.drawable.musicfile);
                } else {
                    continue;
                }

                String relPath, absPath;
                switch (displayMode) {
                    case RELATIVE:
                        // With currentDir /storage/emulated/0 (19 characters), child
                        // /storage/emulated/0/Music becomes "/Music". With currentDir "/" (1
                        // character), /sdcard becomes "sdcard".
                        int currentPathLength = currentDir.getAbsolutePath().length();
                        absPath = file.getAbsolutePath();
                        relPath = absPath.substring(currentPathLength);
                        items.add(new BrowserItem(relPath, relPath, fileicon));
                        break;
                    case ABSOLUTE:
                        items.add(new BrowserItem(file.getPath(), file.getPath(), fileicon));
                        break;
                }
            }
        }

        // Sorting mixes the navigation entries in by BrowserItem's ordering; clicks find them by
        // path string, so their position does not matter.
        Collections.sort(items);

        BrowserItemAdapter adapter = new BrowserItemAdapter(this);
        adapter.setItems(items);
        setListAdapter(adapter);
    }

    /**
     * Calls StorageManager.getVolumeList, StorageVolume.getPath and StorageVolume.isRemovable
     * through reflection. It returns the path of the first volume whose removable flag equals the
     * argument, or null when no volume matches or a checked reflection exception is caught and
     * printed.
     */
    private static String findStoragePath(Context context, boolean removable) {
        final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            final Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            final Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            final Method getPath = storageVolumeClazz.getMethod("getPath");
            final Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            final Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(result, i);
                final String path = (String) getPath.invoke(storageVolumeElement);
                final boolean r = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (removable == r) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * When browsing folders is disabled in AppConfig, the roots list always opens. Otherwise the
     * saved path is reused only while it is still a directory, and browseStorageRoot is the
     * fallback.
     */
    private void restoreLastLocation() {
        if (!AppConfig.browseFolderEnabled) {
            showRoots();
        } else {
            File file = new File(AppConfig.lastBrowsePath);
            if (file.isDirectory()) {
                browseTo(file, -1);
            } else {
                browseStorageRoot();
            }
        }
        // Scrolls the freshly set adapter back to its first row.
        setSelection(0);
    }

    /**
     * The raw path is parsed as the intent URI and the editor class is named explicitly. finish
     * runs only when startActivityForResult did not throw; on failure the error is logged and this
     * list stays open.
     */
    private void openEditor(File file) {
        String selectedFilePath = file.getAbsolutePath();
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedFilePath));
            intent.putExtra("was_get_content_intent", false);
            intent.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.RingdroidEditActivity");
            startActivityForResult(intent, 1);
            finish();
        } catch (Exception e) {
            Log.e("Ringpod", "Couldn't start editor");
        }
    }

    /**
     * At a storage root folder, Up returns to the roots choice, or relists primary storage when
     * there is no removable volume, instead of going to the system parent folder.
     */
    private void goUp() {
        if (currentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
        hasRemovableStorage && currentDir.getAbsolutePath().equals(removableStoragePath)) {
            browseStorageRoot();
        } else if (currentDir.getParent() != null) {
            browseTo(currentDir.getParentFile(), -1);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.androidfilebrowser);

        // Has to run before checkStoragePermission, because the first listing may reach showRoots
        // or goUp, which read hasRemovableStorage and removableStoragePath.
        String externalStorage = findStoragePath(AndroidFileBrowser.this, true);
        removableStoragePath = externalStorage;

        if (externalStorage != null && externalStorage != "") {
            hasRemovableStorage = true;
        }

        // Starts the first listing when permission is already held; otherwise that waits for
        // onRequestPermissionsResult.
        checkStoragePermission();
    }

    @Override
    public void onDestroy() {
        // apply stores the last folder asynchronously under "browse_path_preference", before the
        // activity is torn down.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("browse_path_preference", AppConfig.lastBrowsePath).apply();
        super.onDestroy();
    }

    /**
     * On Touch events for the "current directory" button, and the up button. It
     * just looks up in our List<> of items to see if the current item is either
     * the up button or the current directory button and acts accordingly.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        File fileSelected = null;
        // For the two navigation entries, getPath returns the same localized label they were built
        // with.
        String fileName = items.get(position).getPath();

        if (fileName.equals(getString(R.string.current_dir))) {
            // Relists currentDir, which picks up files added since the last listing.
            browseTo(new File(currentDir.getAbsolutePath()), position);
            return;
        } else if (fileName.equals(getString(R.string.up_one_level))) {
            goUp();
            return;
        } else {
            switch (displayMode) {
                case ABSOLUTE:
                    fileSelected = new File(items.get(position).getPath());
                    break;
                case RELATIVE:
                    fileSelected = new File(currentDir.getAbsolutePath()
                            + items.get(position).getPath());
                    break;
            }
        }
        if (fileSelected != null) {
            // The position is passed on so that a non-directory opens in the editor via
            // items[pos].
            browseTo(fileSelected, position);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denied or cancelled request (empty results) leaves the list empty, with no further
            // prompt.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    restoreLastLocation();

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
