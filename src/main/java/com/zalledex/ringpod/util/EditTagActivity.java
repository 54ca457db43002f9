/*
 * Lets the user edit the title, artist and album of one audio file and writes them into the file's
 * tag with jaudiotagger. The file path and current values arrive in the launching intent. onCreate
 * fills the form, wires OK to saveTags and wires Cancel to a cancelled result. After writing the
 * tag, saveTags picks one of two paths from artistId: rows from the folder scan are updated in
 * MusicID3 through updateDatabase, and other files are passed to the media scanner. Both paths can
 * finish with RESULT_OK and the list position as result data, so the caller knows which entry
 * changed.
 */
package com.zalledex.ringpod.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledex.ringpod.R;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.wav.WavTag;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.mp4.Mp4Tag;

import java.io.File;

public class EditTagActivity extends Activity {
	/**
	 * Taken from the intent data's string form; shown in pathView and opened again when saving.
	 */
	private String filePath;
	/**
	 * Handed back unchanged as the result intent's data; -1 when the "pos" extra is absent.
	 */
	private int position;
	/**
	 * _id of the MusicID3 row that updateDatabase rewrites; -1 when the "id" extra is absent.
	 */
	private long songId;
	/**
	 * Holds -1314520 either when the caller passes it or when the extra is missing; ScanMusic
	 * stores that same value as artist_id for tracks it reads itself, and saveTags uses it to
	 * choose the database path.
	 */
	private long artistId;
	
	private EditText titleEditText;
	private EditText artistEditText;
	private EditText albumEditText;
	 
	RelativeLayout mainLayout;
	TextView typeView;
	TextView sizeView;
	TextView durationView;
	TextView pathView;
	
	MusicDatabaseHelper dbHelper;
	
	/**
	 * A file without a tag gets a new one chosen by the type text in typeView: ID3v2.4 for "mp3",
	 * MP4 for "m4a", WAV for "wav". Any exception, such as a read or commit failure, skips both
	 * follow-up steps, leaves the activity open and shows the error toast.
	 */
	private void saveTags() {
		try {
			String title = titleEditText.getText().toString();
			String artist = artistEditText.getText().toString();
			String album = albumEditText.getText().toString();
			String type = typeView.getText().toString();
			 
			File file = new File(filePath);
			AudioFile audioFile = AudioFileIO.read(file);
			Tag tag = audioFile.getTag();
			if (tag == null) {
				if (type.equals("mp3")) {
					tag = new ID3v24Tag();
				} else if (type.equals("m4a")) {
					tag = new Mp4Tag();
				} else if (type.equals("wav")) {
					tag = new WavTag(TagOptionSingleton.getInstance().getWavOptions());
				}
				// A new tag takes addField, while an existing tag uses setField so each new value
				// replaces the old one instead of adding a second value for the same key.
				tag.addField(FieldKey.TITLE, title);
				tag.addField(FieldKey.ARTIST, artist);
				tag.addField(FieldKey.ALBUM, album);
				audioFile.setTag(tag);
			} else {
				tag.setField(FieldKey.TITLE, title);
				tag.setField(FieldKey.ARTIST, artist);
				tag.setField(FieldKey.ALBUM, album);
			}
			// The tag is written to disk here; the database update and the rescan below run only
			// if this succeeds, because a failure jumps to the catch.
			audioFile.commit();
			
			//From folder
			if (artistId == -1314520) {
				// Rows for these tracks live in MusicID3, so the row itself is updated instead of
				// asking the media scanner.
				updateDatabase(title, artist, album);
			} else {
				// The result is set and the activity finished only inside the scan callback, so
				// the caller gets RESULT_OK after the scanner has seen the new tags.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] {file.getAbsolutePath()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
		
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Intent returnIntent = new Intent();
								// The position travels as a URI string; for example, position 7
								// becomes the data "7".
								returnIntent.setData(Uri.parse(String.valueOf(position)));
								setResult(Activity.RESULT_OK, returnIntent);
								EditTagActivity.this.finish();
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, this.getText(R.string.edit_tag_error_text), Toast.LENGTH_SHORT).show();
		}
		 
	 }

    /**
     * Writes the three values into the MusicID3 row whose _id equals songId. Exactly one changed
     * row gives RESULT_OK with the position; zero or more rows give RESULT_CANCELED. The activity
     * finishes in both cases, while an exception shows the error toast and keeps it open. The
     * database is closed in finally on every path.
     */
    private void updateDatabase(String title, String artist, String album) {
    	SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("title", title);
			cv.put("artist", artist);
			cv.put("album", album);
			int rowsUpdated = db.update("MusicID3", cv, "_id=?", new String[]{String.valueOf(songId)});
			if (rowsUpdated == 1) {
				Intent returnIntent = new Intent();
				returnIntent.setData(Uri.parse(String.valueOf(position)));
				setResult(Activity.RESULT_OK, returnIntent);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
		} catch (Exception e) {
    		e.printStackTrace();
			Toast.makeText(this, this.getText(R.string.edit_tag_error_text), Toast.LENGTH_SHORT).show();
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    	}
    }


	@Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.content_edit_tag);
          setTitle(R.string.music_dialog_title);
          
          //Fetch intent data
          Intent intent = getIntent();
          filePath = intent.getData().toString();
          songId = intent.getLongExtra("id", -1);
          String title = intent.getStringExtra("title");
          String artist = intent.getStringExtra("artist");
          String album = intent.getStringExtra("album");
          String type = intent.getStringExtra("type");
          String duration = intent.getStringExtra("duration");
          String size = intent.getStringExtra("size");
          position = intent.getIntExtra("pos", -1);
          // Because the default equals the folder-scan value, a launch without "artistID" also
          // takes the database path in saveTags.
          artistId = intent.getLongExtra("artistID", -1314520);
          
          titleEditText = findViewById(R.id.etTitle);
          titleEditText.setText(title);
          artistEditText = findViewById(R.id.etArtist);
          artistEditText.setText(artist);
          albumEditText = findViewById(R.id.etAlbum);
          albumEditText.setText(album);
          
          mainLayout = findViewById(R.id.rlMain);
          typeView = findViewById(R.id.tvType);
          sizeView = findViewById(R.id.tvSize);
          durationView = findViewById(R.id.tvDuration);
          pathView = findViewById(R.id.tvPath);
          
          // saveTags reads the type back from this view to choose a tag format, so the view
          // carries state as well as display text.
          typeView.setText(type);
          sizeView.setText(size);
          durationView.setText(duration);
          pathView.setText(filePath);
          
          //get db
          dbHelper = new MusicDatabaseHelper(this);
          
          Button okButton = findViewById(R.id.btOK);
          okButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    saveTags();
               }
          });
          
          Button cancelButton = findViewById(R.id.btCancel);
          cancelButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
          			setResult(RESULT_CANCELED);
          			EditTagActivity.this.finish();
               }
          });
		}
	
	/**
	 * The home button finishes without calling setResult, so the caller sees the default cancelled
	 * result.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
}
