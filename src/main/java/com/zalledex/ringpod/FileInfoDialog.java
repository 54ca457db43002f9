/*
 * Fills five labels from the strings it is given and, while the constructor runs, builds the
 * EditTagActivity intent from the adapter cursor's current row. The edit button starts that intent
 * with request code 14 and closes the dialog; cancel just closes it. The constructor must
 * therefore run while the activity's cursor stands on the row the strings describe.
 */
package com.zalledex.ringpod;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.zalledex.ringpod.util.EditTagActivity;

/**
 * Shows name, type, size, length and path of the list row it was opened on. Edit tags opens
 * EditTagActivity for that row.
 */
public class FileInfoDialog extends Dialog {
    private final Intent editIntent;

    public FileInfoDialog(MusicPicker activity, String name, String extension, String size, String duration, String path) {
        super(activity);

        setContentView(R.layout.file_info_dialog);
        setTitle(R.string.music_dialog_title);

        ((TextView) findViewById(R.id.info_name)).setText(activity.getString(R.string.info_name, name));
        ((TextView) findViewById(R.id.info_type)).setText(activity.getString(R.string.info_type, extension));
        ((TextView) findViewById(R.id.info_size)).setText(activity.getString(R.string.info_size, size));
        ((TextView) findViewById(R.id.info_duration)).setText(activity.getString(R.string.info_duration, duration));
        ((TextView) findViewById(R.id.info_path)).setText(activity.getString(R.string.info_path, path));

        // The row is read now, while the list cursor still stands on it. A MusicID3 row keeps its
        // ARTIST_ID of -1314520, which sends EditTagActivity to the app's own table.
        Cursor c = activity.adapter.getCursor();
        // The file path goes in as the intent's data, and the extras carry the values the tag
        // editor starts from.
        editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
        editIntent.setClass(activity, EditTagActivity.class);
        // getColumnIndexOrThrow throws when a column is missing, so the cursor must include _ID,
        // ARTIST, ALBUM and ARTIST_ID.
        editIntent.putExtra("id", c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        editIntent.putExtra("title", name);
        editIntent.putExtra("artist", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
        editIntent.putExtra("album", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
        editIntent.putExtra("type", extension);
        editIntent.putExtra("duration", duration);
        editIntent.putExtra("size", size);
        editIntent.putExtra("pos", c.getPosition());
        editIntent.putExtra("artistID", c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)));

        findViewById(R.id.edit_tags).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The list requeries when it comes back to the front, so it shows the new tags.
                activity.startActivityForResult(editIntent, 14);
                dismiss();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
