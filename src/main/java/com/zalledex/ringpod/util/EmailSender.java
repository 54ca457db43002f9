/*
 * Turns e-mail and share requests into ACTION_SEND intents opened through a system chooser. Every
 * e-mail variant funnels into send, which looks up an attachment through AppConfig.findRow. The
 * excluded-folder lookup opens the app's database through MusicDatabaseHelper, reads the Folder
 * table and closes the database before returning.
 */
package com.zalledex.ringpod.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

/**
 * Builds the app's send intents (e-mail with an optional attached track, shared link) and reads
 * the folders the user excluded from scanning.
 */
public class EmailSender {

	/** Where feedback and problem reports go when no recipient is given. */
	static final String AUTHOR_EMAIL = "feedback@mail.example";

	/** E-mail without attachment; with no recipient given it goes to the author (feedback). */
	public static void sendEmail(Context context, String to, String cc, String subject, String body) {
		sendAuthorEmail(context, to, cc, subject, body, null);
	}

	/** Reports a problem with the track at path to the author, the track attached if path is given. */
	public static void sendAuthorEmail(Context context, String to, String cc, String subject, String body, String path) {
		// An empty recipient becomes AUTHOR_EMAIL, so a report always carries an address; a
		// non-empty one is passed through unchanged.
		send(context, to.isEmpty() ? AUTHOR_EMAIL : to, cc, subject, body, path);
	}

	/** E-mails the track at path; the user picks the recipient when none is given. */
	public static void sendRingtoneEmail(Context context, String to, String cc, String subject, String body, String path) {
		// There is no default recipient here: an empty to leaves EXTRA_EMAIL unset, and the chosen
		// mail app asks for one.
		send(context, to, cc, subject, body, path);
	}

	/**
	 * Opens the chooser for a send intent. The file at path, if any, is attached through its
	 * media-store row; a file the media store does not hold is left out.
	 */
	public static void send(Context context, String to, String cc, String subject, String body, String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (!to.isEmpty()) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		if (!cc.isEmpty()) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Uri stream = AppConfig.findRow(context, path);
		if (stream != null) {
			intent.setType("audio/*");
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			// The read grant lets the receiving app open the content URI without holding its own
			// storage permission.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startChooser(context, intent);
	}

	/** Shares the link as plain text. */
	public static void shareLink(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		startChooser(context, intent);
	}

	private static void startChooser(Context context, Intent intent) {
		Intent chooser = Intent.createChooser(intent, null);
		// NEW_TASK is required because context may not be an Activity; starting an activity from
		// another context without this flag throws.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** The excluded folders of the Folder table, path by row id. */
	public static HashMap<Integer, String> getExcludedFolders(Context context) {
		HashMap<Integer, String> folders = new HashMap<Integer, String>();
		SQLiteDatabase db = new MusicDatabaseHelper(context).getReadableDatabase();
		try {
			Cursor c = db.query("Folder", new String[]{"_id", "path"}, null, null, null, null, null);
			// Rows are keyed by _id, so duplicate paths stay as separate entries. An empty table
			// gives an empty map.
			while (c.moveToNext()) {
				folders.put(c.getInt(0), c.getString(1));
			}
			c.close();
		} finally {
			// The database is closed even if the query throws.
			db.close();
		}
		return folders;
	}
}
