/*
 * Opens the app's SQLite database Ringpod.db at schema version 2, and on first use creates the
 * MusicID3 track table and the Folder path table. Any version change, up or down, drops both
 * tables and builds them again, so stored tracks and folders are lost.
 */
package com.zalledex.ringpod.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseHelper extends SQLiteOpenHelper {
	
	public MusicDatabaseHelper(Context context) {
		super(context, "Ringpod.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Most column names match the MediaStore audio column constants that ScanMusic uses as
		// ContentValues keys, plus a plain uri column; inserts only succeed while the two stay in
		// step.
		String sql = "CREATE TABLE MusicID3 (_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "title_key TEXT,"
                + "_data TEXT,"
                + "album TEXT,"
                + "album_key TEXT,"
                + "artist TEXT,"
                + "artist_id INTEGER,"
                + "artist_key TEXT,"
                + "duration INTEGER,"
                + "track TEXT,"
                + "is_ringtone INTEGER,"
                + "is_alarm INTEGER,"
                + "is_notification INTEGER,"
                + "is_music INTEGER,"
                + "_size INTEGER,"
                + "uri TEXT"
                + " )";
		db.execSQL(sql);
		
		sql = "CREATE TABLE Folder (_id INTEGER PRIMARY KEY,"
				+ "path TEXT"
				+ " )";
		db.execSQL(sql);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper throws on a version downgrade by default; routing it to onUpgrade
		// rebuilds the tables instead.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS MusicID3");
		db.execSQL("DROP TABLE IF EXISTS Folder");
		onCreate(db);
	}
}
