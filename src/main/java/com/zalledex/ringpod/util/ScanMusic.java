/*
 * Walks external storage on a background thread to find audio files and rebuild the MusicID3
 * table. The scan button moves scanState from idle to scanning to done. The UI thread stops a scan
 * through the shared cancelled flag, set by the button and by onPause and onDestroy, and the walk
 * checks that flag between entries. findScanRoots picks the storage roots, and scanTask walks them
 * breadth-first. Each matching file is either broadcast to the system media scanner or, inside a
 * .nomedia tree, read with jaudiotagger and queued in scanResults. The queued rows are inserted in
 * one transaction at the end, and progress reaches the views through messageHandler.
 */
package com.zalledex.ringpod.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalledex.ringpod.R;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanMusic extends Activity {
	TextView infoView;
	Button scanButton;
	TextView countView;
	TextView doneView;
	
	List<ContentValues> scanResults;
	MusicDatabaseHelper dbHelper;
	
	/**
	 * Counts matching files on both paths; reset at the start of each run and shown with each
	 * progress message.
	 */
	int foundCount = 0;
	/**
	 * Volatile because the UI thread writes it and the scan thread polls it.
	 */
	volatile boolean cancelled = false;
	int scanState = 0;	//0: init  1: scanning  2: scanning done
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_music);
		setTitle(R.string.scan_text);
		
		scanResults = new ArrayList<ContentValues>();
		
		scanButton = findViewById(R.id.btScan);
		countView = findViewById(R.id.tvCount);
		infoView = findViewById(R.id.tvInfo);
		doneView = findViewById(R.id.tvDone);
		doneView.setVisibility(View.GONE);
		 
		handler = new Handler();
		dbHelper = new MusicDatabaseHelper(this);
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (scanState == 0) {
					scanState = 1;
					scanButton.setText(R.string.scan_cancel);
					doneView.setVisibility(View.GONE);
					Thread scan = new Thread(scanTask);
					scan.start();
				} else if (scanState == 1) {
					// Cancelling only raises the flag; the walk stops at its next check, still
					// inserts what it has queued and then sends "end".
					cancelled = true;
				} else if (scanState == 2) {
					finish();
				}
			} 
		});			 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelled = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops a running scan; onResume clears the flag but does not restart
		// the walk.
		cancelled = true;
	}	 
	
    @Override
    public void onResume() {
        super.onResume();
        cancelled = false;
    }
    
	/**
	 * A directory waiting in the queue, plus whether a folder above it holds a .nomedia entry;
	 * scanTask passes the flag to every subdirectory.
	 */
	private static class ScanDirectory {
		ScanDirectory(File dir, boolean noMedia) {
			this.directory = dir;
			this.noMedia = noMedia;
		}
		File directory;
		boolean noMedia;
	}
	
	/**
	 * Returns the external storage directory first, then each directory under /storage that is not
	 * an "emulated" path and does not look like a copy of that storage. Returns null when the
	 * storage root is missing, not a directory or cannot be listed. If a name comparison hits a
	 * null, the list built so far is returned.
	 */
	LinkedList<ScanDirectory> findScanRoots() {
		LinkedList<ScanDirectory> todo = new LinkedList<ScanDirectory>();
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (!root.exists() || !root.isDirectory()) {
			return null;
		}
		File[] files = root.listFiles();
		if (files == null) {
			return null;
		}
		int fileCount = files.length;
		//Add default sdcard
		todo.add(new ScanDirectory(root, false));
		
		File storageRoot = new File("/storage");
		if (storageRoot.exists() && storageRoot.isDirectory()) {
			File[] dirs = storageRoot.listFiles();
			if (dirs != null) {
				for (int i = 0, count = dirs.length; i < count; ++i) {
					if (cancelled) break;
					if (!dirs[i].exists() || !dirs[i].isDirectory() ||
							dirs[i].getAbsolutePath().contains("emulated")) {
						continue;
					}
					File[] dirFiles = dirs[i].listFiles();
					if (dirFiles != null) {
						boolean identity = true;
						int dirFileCount = dirFiles.length;
						// A volume counts as a copy only when it has as many entries as the root
						// and its first entries, at most five, carry the same names in the same
						// order; for example, two listings of 12 entries whose first five names
						// match means that volume is skipped.
						if (fileCount == dirFileCount) {
							try {
								// Compare the names of the first entries to detect a mirror of the default storage.
								for (int j = 0, len = Math.min(fileCount, 5); j < len; ++j) {
									if (cancelled) break;
									int rootLastIndex = files[j].getAbsolutePath().lastIndexOf("/");
									int dirLastIndex = dirFiles[j].getAbsolutePath().lastIndexOf("/");
									if (rootLastIndex != -1 && dirLastIndex != -1) {
										String rootSub = files[j].getAbsolutePath().substring(rootLastIndex + 1, files[j].getAbsolutePath().length());
										String dirSub = dirFiles[j].getAbsolutePath().substring(dirLastIndex + 1, dirFiles[j].getAbsolutePath().length());
										if (!rootSub.equals(dirSub)) {
											identity = false;
											break;
										}
									}
								}
							} catch (NullPointerException npe) {
								return todo;
							}
						}
						if (fileCount != dirFileCount || !identity) {
							todo.add(new ScanDirectory(dirs[i], false));
						}
					}
				}
			}
		}
		return todo;
	}

	/**
	 * Returns the name between the last two slashes; for example, /sdcard/Music/song.mp3 gives
	 * Music. The result is empty when no slash comes before the last one or the last slash is at
	 * index 0.
	 */
	private static String getParentFolderName(String dataPath) {
		String parentName = "";
		int end = dataPath.lastIndexOf('/');
		if (end > 0 && end < dataPath.length()) {
			int start = dataPath.lastIndexOf('/', end - 1);
			if (start >= 0) {
				parentName = dataPath.substring(start + 1, end);
			}
		}
		return parentName;
	}
	
	/**
	 * Strips the directory and only the last extension; for example, /sdcard/a/song.live.mp3 gives
	 * song.live. A name like .hidden keeps its dot because lastDot must be above 0.
	 */
	private static String getBaseName(String dataPath) {
		int lastSlash = dataPath.lastIndexOf('/');
		String fileName = dataPath;
		if (lastSlash >= 0 && (lastSlash + 1) < dataPath.length()) {
			fileName = dataPath.substring(lastSlash + 1);
		}
		int lastDot = fileName.lastIndexOf('.');
		String baseName = fileName;
		if (lastDot > 0) {
			baseName = fileName.substring(0, lastDot);
		}
		return baseName;
	}
	
	/**
	 * Inserts all queued rows in one transaction, so the whole batch is committed together; errors
	 * are only logged, and the database is closed in finally.
	 */
	private void insertScannedTracks() {
		SQLiteDatabase db = null;
		try {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				for (int i = 0; i < scanResults.size(); ++i) {
					db.insert("MusicID3", null, scanResults.get(i));
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				Log.e("ScanMusic", e.toString());
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Adds one MusicID3 row for a file whose tag jaudiotagger can read; a file with no tag or one
	 * that cannot be read is skipped. A blank title falls back to the base name and a blank album
	 * to the parent folder; for example, /sdcard/Ring/beep.ogg with an empty tag becomes title
	 * beep, album Ring.
	 */
	void queueTrack(File file) {
		try {
			Uri fileUri = Uri.fromFile(file);
			String filePath = file.getAbsolutePath();
			AudioFile audioFile = AudioFileIO.read(file);
			Tag tag = audioFile.getTag();
			if (tag == null) {
				return;
			}
			
			ContentValues values = new ContentValues();
			String trackTitle = tag.getFirst(FieldKey.TITLE);
			if (trackTitle == null || trackTitle.trim().isEmpty()) {
				trackTitle = getBaseName(filePath);
			}
			values.put(MediaStore.Audio.AudioColumns.TITLE, trackTitle);
			values.put(MediaStore.Audio.AudioColumns.TITLE_KEY, MediaStore.Audio.keyFor(trackTitle));
			values.put(MediaStore.Audio.AudioColumns.DATA, filePath);
			String trackAlbum = tag.getFirst(FieldKey.ALBUM);
			if (trackAlbum == null || trackAlbum.trim().isEmpty()) {
				trackAlbum = getParentFolderName(filePath);
			}
			values.put(MediaStore.Audio.AudioColumns.ALBUM, trackAlbum);
			values.put(MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.keyFor(trackAlbum));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, tag.getFirst(FieldKey.ARTIST));
			// This is the artist_id value that EditTagActivity checks to update MusicID3 rather
			// than rescan the file.
			values.put(MediaStore.Audio.AudioColumns.ARTIST_ID, -1314520L);
			values.put(MediaStore.Audio.AudioColumns.ARTIST_KEY, MediaStore.Audio.keyFor(tag.getFirst(FieldKey.ARTIST)));
			
			//Duration is lost
			values.put(MediaStore.Audio.AudioColumns.DURATION, 0);
			values.put(MediaStore.Audio.AudioColumns.TRACK, "");
			
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 0);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, 0);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 0);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
			// Size is stored as 0 as well, so only the path, the uri and the tag texts carry real
			// data.
			values.put(MediaStore.Audio.AudioColumns.SIZE, 0);
			values.put("uri", fileUri.toString());
			
			scanResults.add(values);
		} catch (Exception e) {
			Log.e("ScanMusic", e.toString());
		}
	}
	
	Handler handler;

	/**
	 * Called from the scan thread to send a path to the UI thread; the literal "end" marks the run
	 * as finished.
	 */
	void reportPath(String path) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("path", path);
		msg.setData(data);
		messageHandler.sendMessage(msg);
	}

	/**
	 * Created during construction of the activity on the UI thread, so handleMessage runs there
	 * and may update views; each message that is not "end" refreshes the count and shows the last
	 * path.
	 */
	Handler messageHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String path = msg.getData().getString("path");
			if (path != "end") {
				countView.setText(getString(R.string.scan_found) + " " + foundCount + 
						" "+ getString(R.string.scan_music));
				infoView.setText(path);
			} else {
				scanState = 2;
				scanButton.setText(R.string.scan_done);
				infoView.setText("");
				doneView.setVisibility(View.VISIBLE);
			}
		}
	};

	Runnable scanTask = new Runnable() {
		
		public void run() {
			// Each scan runs on a new thread, so this is called once per thread; a second call on
			// the same thread would throw.
			Looper.prepare();
			foundCount = 0;
			
			// Clear database
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.delete("MusicID3", null, null);
			} catch(Exception e) {
			} finally {
				if (db != null) {
					db.close();
				}
			}
			
			LinkedList<ScanDirectory> todo = findScanRoots();
			if (todo != null) {
				// Excluded folders are matched against the full absolute path of each
				// subdirectory.
				HashMap<Integer, String> excludeDirs = EmailSender.getExcludedFolders(ScanMusic.this);
				while (!todo.isEmpty() && !cancelled) {
					ScanDirectory entry = todo.getFirst();
					File dir = entry.directory;
					boolean noMedia = entry.noMedia;
					todo.remove(entry);
					File[] listFile = dir.listFiles();

					if (listFile == null)
						continue;

					// Detect if exist ".nomedia" file in directory
					int i, len;
					// A subdirectory of a .nomedia folder inherits the flag and skips this search.
					if (!noMedia) {
						for (i = 0, len = listFile.length; i < len; ++i) {
							if (cancelled) break;
							// Any entry whose path contains ".nomedia" sets the flag, not only an
							// exact file of that name.
							if (listFile[i].getAbsolutePath().contains(".nomedia")) {
								noMedia = true;
								break;
							}
						}
					}

					for (i = 0, len = listFile.length; i < len; ++i) {
						if (cancelled) break;
						File file = listFile[i];
						String pathName = file.getAbsolutePath();
						// A directory is skipped when its path has a hidden segment or contains
						// "cache" or "image" anywhere; for example, /sdcard/imagery is never
						// entered.
						if (file.isDirectory()) {
							// hidden directory or filter out directory
							if (pathName.contains("/.")
									|| pathName.contains("cache")
									|| pathName.contains("image")
									|| excludeDirs.containsValue(pathName)) {
								continue;
							}
							todo.add(new ScanDirectory(file, noMedia)); // record entry
																			// that has not
																			// searched
						} else {
							reportPath(pathName); // display searched path
							if (!noMedia) {	//Outside .nomedia folders the media scanner indexes the file
								// This path takes more extensions than the .nomedia path; for
								// example, ring.amr is counted here but ignored inside a .nomedia
								// tree.
								Pattern pattern = Pattern.compile(".*\\.(mp3|wav|aac|m4a|3gp|3gpp|amr|flac|ogg)$");
								Matcher matcher = pattern.matcher(pathName);
								if (matcher.find()) {
									foundCount++;
									Uri uri = Uri.fromFile(file);
									// This file gets no MusicID3 row; only the system media
									// scanner is asked to index it.
									Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
									sendBroadcast(intent);
								}
							} else {
								Pattern pattern = Pattern.compile(".*\\.(mp3|wav|m4a|flac|ogg)$");
								Matcher matcher = pattern.matcher(pathName);
								if (matcher.find()) {
									foundCount++;
									queueTrack(file);
								}
							}
						}
					}
				}
				
				// Rows reach the database only after the walk, so a cancelled scan still keeps
				// what it queued.
				if (scanResults.size() > 0) {
					insertScannedTracks();
				}
			}

			// Sent even when no roots were found, so the button always leaves the scanning state.
			reportPath("end");
		}
	};
}
