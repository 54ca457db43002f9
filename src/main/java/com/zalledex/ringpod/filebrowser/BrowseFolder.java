/*
 * Lets the user pick a writable folder and returns its absolute path to the caller. onCreate picks
 * a starting folder from the "type" extra using AppConfig, finds a removable volume by reflection,
 * and checks read permission before opening that folder. Navigation works as in the file browser,
 * sharing items and currentDir between browseTo, goUp, showRoots and onListItemClick, except that
 * tapping a non-folder entry does nothing. The Select button checks write access by creating and
 * deleting a file with a random name in currentDir, then finishes with RESULT_OK and the path in
 * the result intent's action. Cancel finishes without setting a result.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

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
import java.util.Random;

public class BrowseFolder extends ListActivity {
    private enum PathMode {
        ABSOLUTE, RELATIVE
    }

    /**
     * Both buttons come from the browsefolder layout and get their listeners at the end of
     * onCreate.
     */
    private Button selectButton;
    private Button cancelButton;


    /**
     * Fixed at RELATIVE: directory entries hold paths relative to currentDir, and onListItemClick
     * adds currentDir back in front.
     */
    private final PathMode displayMode = PathMode.RELATIVE;
    private List<BrowserItem> items = new ArrayList<>();

    /**
     * "/" while the storage roots are shown; otherwise the folder listed and the folder Select
     * returns.
     */
    private File currentDir = new File("/");

    private boolean hasRemovableStorage = false;
    private String removableStoragePath;

    /**
     * Only directories are acted on; a tapped audio entry is ignored, so pos has no effect here.
     */
    private void browseTo(final File currentDirectory, final int pos) {
        if ( currentDirectory.isDirectory()) {
            // The title follows the listed folder only.
            if (displayMode == PathMode.RELATIVE) {
                this.setTitle(currentDirectory.getAbsolutePath() + " :: " + getString(R.string.app_name));
            }
            currentDir = currentDirectory;
            AppConfig.lastBrowsePath = currentDirectory.getAbsolutePath();
            populateList(currentDirectory.listFiles());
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
        System.out.println("BrowseFolder");
        currentDir = new File("/");
        if ( displayMode == PathMode.RELATIVE ) {
            this.setTitle(getText(R.string.root_text) + " :: " + getString(R.string.app_name));
        }


        // showRoots is only reached through browseStorageRoot when hasRemovableStorage is true, so
        // both slots are filled: 0 with primary storage, 1 with the removable path.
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
            if (root.isDirectory()) {
                fileicon = getResources().getDrawable(R.drawable.folder);
            } else if (matchesAnySuffix(root.getName(), getResources().getStringArray(R.array.fileEndingAudio))) {
                fileicon = getResources().getDrawable(R.drawable.musicfile);
            } else {
                continue;
            }

            switch (displayMode) {
                case RELATIVE:
                    // The label is chosen from how many roots were already accepted: the first
                    // gets the internal-storage text and primary path, the next the external text
                    // and removable path.
                    if (rootCount == 0) {
                        String displayString = getString(R.string.internal_storage_text);
                        items.add(new BrowserItem(displayString, Environment.getExternalStorageDirectory().getAbsolutePath(), fileicon));
                    } else {
                        String displayString = getString(R.string.external_storage_text);
                        items.add(new BrowserItem(displayString, removableStoragePath, fileicon));
                    }
                    break;
                case ABSOLUTE:
                    items.add(new BrowserItem(root.getPath(), root.getPath(), fileicon));
                    break;
            }
            rootCount += 1;
        }

        // The order comes from BrowserItem's natural ordering; clicks look up entries by position
        // in this sorted list.
        Collections.sort(items);

        BrowserItemAdapter adapter = new BrowserItemAdapter(this);
        adapter.setItems(items);
        setListAdapter(adapter);
    }

    /**
     * Case-sensitive endsWith over each suffix; an empty array gives false.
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
     * Opens path at once when permission is already held. After a request (code 1),
     * onRequestPermissionsResult opens the storage root instead of path.
     */
    private void checkStoragePermission(final String path) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BrowseFolder.this);
                builder.setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_read_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(BrowseFolder.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                                        , 1);
                            }
                        })
                        .setCancelable(true).show();
            } else {
                ActivityCompat.requestPermissions(BrowseFolder.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            openPath(path);
        }
    }

    /**
     * Audio files are listed next to folders but cannot be chosen. The navigation entries use
     * their labels as paths so that onListItemClick can match them by string.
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
                        // For example, currentDir /storage/emulated/0 (19 characters) turns child
                        // /storage/emulated/0/Ringtones into "/Ringtones", which onListItemClick
                        // appends back to currentDir.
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

        Collections.sort(items);

        BrowserItemAdapter adapter = new BrowserItemAdapter(this);
        adapter.setItems(items);
        setListAdapter(adapter);
    }

    /**
     * Calls getVolumeList, getPath and isRemovable through reflection. It returns the first volume
     * path whose removable flag equals the argument, or null when none matches or a checked
     * reflection exception is caught.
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
     * Falls back to the storage root when the configured folder does not exist or is not a
     * directory.
     */
    private void openPath(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            browseTo(file, -1);
        } else {
            browseStorageRoot();
        }
        // Scrolls the newly set adapter to its first row.
        setSelection(0);
    }

    /**
     * At either storage root, Up goes to the roots choice or relists primary storage rather than
     * climbing into system folders; elsewhere it goes to the parent.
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
        setContentView(R.layout.browsefolder);

        // Type 1 is the default; values outside 1 to 4 keep AppConfig.musicFolder.
        int folderType = getIntent().getIntExtra("type", 1);
        // Starts as the music folder so that an unknown type still has a path.
        String defaultPath = AppConfig.musicFolder;
        switch (folderType) {
            case 1:
                defaultPath = AppConfig.musicFolder;
                break;
            case 2:
                defaultPath = AppConfig.ringtoneFolder;
                break;
            case 3:
                defaultPath = AppConfig.notificationFolder;
                break;
            case 4:
                defaultPath = AppConfig.alarmFolder;
                break;
        }

        // Runs before checkStoragePermission, because openPath may fall back to browseStorageRoot,
        // which reads hasRemovableStorage.
        String externalStorage = findStoragePath(BrowseFolder.this, true);
        removableStoragePath = externalStorage;

        if (externalStorage != null && externalStorage != "") {
            hasRemovableStorage = true;
        }

        // When permission is already granted, this lists the folder synchronously, before the
        // buttons are wired.
        checkStoragePermission(defaultPath);

        selectButton = findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The random long keeps the probe name apart from existing files; for example,
                // nextLong returning -42 gives currentDir + "/silence-42.mp3".
                String outPath = currentDir.getAbsolutePath() + "/silence" + new Random().nextLong() + ".mp3";
                File outFile = new File(outPath);

                boolean writable = false;

                // Try to create the file.
                try {
                    // A false return (the name already exists) still counts as writable; only an
                    // exception, such as an IOException or SecurityException, marks the folder
                    // unwritable.
                    outFile.createNewFile();
                    writable = true;
                } catch (java.lang.Exception e) {
                    Log.i("BrowseFolder", "Couldn't output for writing");
                    writable = false;
                }

                if (writable) {
                    // Don't need the file anymore, delete it.
                    try {
                        // Removes the probe so that choosing a folder leaves no stray file in it;
                        // a failed delete is ignored.
                        outFile.delete();
                    } catch (java.lang.Exception e) {
                    }
                } else {
                    // The user stays in the browser to pick another folder; no result is set.
                    CharSequence errorMessage = BrowseFolder.this.getText(R.string.write_permission_error);
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The chosen path is carried as the intent's action string rather than as data or
                // an extra.
                setResult(RESULT_OK, new Intent().setAction(currentDir.getAbsolutePath()));
                finish();
            }
        });
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without setResult, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // apply saves the last listed folder asynchronously under "browse_path_preference".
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
        String fileName = items.get(position).getPath();

        // Relists currentDir to pick up changes; the position is not used for a directory.
        if (fileName.equals(getString(R.string.current_dir))) {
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
                    // Rebuilds the full path from the relative entry. From the roots view, "/"
                    // plus an absolute storage path still names that storage, since File collapses
                    // the double slash.
                    fileSelected = new File(currentDir.getAbsolutePath()
                            + items.get(position).getPath());
                    break;
            }
        }
        if (fileSelected != null) {
            // browseTo ignores anything that is not a directory, so tapping an audio entry changes
            // nothing.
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
            // On grant the storage root is opened rather than the folder chosen from the type
            // extra; a denial leaves the list empty.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    browseStorageRoot();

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
