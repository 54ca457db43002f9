/*
 * Lists contacts that have a phone number and, when one is tapped, stores the launching intent's
 * data URI as that contact's custom ringtone, shows a toast and closes. onCreate keeps that URI
 * and starts the permission flow: once READ_CONTACTS is granted, either at once or through
 * onRequestPermissionsResult with request code 4, loadContactList builds a cursor-backed adapter,
 * and on API 26 and up WRITE_CONTACTS is asked for next with the same code. The options menu's
 * search view swaps the adapter's cursor for a name-filtered query on every text change. onDestroy
 * closes whichever cursor the adapter holds last.
 */
package com.zalledex.ringpod;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ChooseContactActivity extends ListActivity
{
	private final String tag = "ChooseContactActivity";
	/**
	 * Set in onCreateOptionsMenu; the query listeners read the current text from it.
	 */
	private SearchView searchView;
	/**
	 * Stays null until read permission is granted; the search listeners and onDestroy check for
	 * that.
	 */
	private SimpleCursorAdapter cursorAdapter;
	/**
	 * The intent's data; if it is null, every tap only shows the failure toast.
	 */
	private Uri ringtoneUri;

	private void updateContactRingtone(final int position) {
		// The Handler binds to the thread that creates it, here the UI thread running the click
		// listener, so the update runs on that thread once the click handling returns.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Cursor contact = cursorAdapter.getCursor();
				// The adapter's cursor sits on the last bound row; move it to the clicked one
				contact.moveToPosition(position);

				String id = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String name = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				// Appends the row id to the contacts URI, e.g. id "42" gives …/contacts/42, so the
				// update touches only that contact.
				Uri contactUri = Uri.withAppendedPath(getContactsUri(), id);

				ContentValues values = new ContentValues();
				Toast toast;
				String failureToast = getResources().getText(R.string.failure_contact_ringtone) + " ";

				if (ringtoneUri == null) {
					toast = Toast.makeText(ChooseContactActivity.this, failureToast, Toast.LENGTH_SHORT);
				}
				else {
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
					try {
						// Needs WRITE_CONTACTS; without it the call throws SecurityException and
						// the failure toast is shown instead.
						getContentResolver().update(contactUri, values, null, null);
						String successToast = getResources().getText(R.string.success_contact_ringtone) + " " + name;
						toast = Toast.makeText(ChooseContactActivity.this, successToast, Toast.LENGTH_SHORT);
					}
					catch (SecurityException e) {
						// Write permission was refused: the contact keeps its ringtone.
						toast = Toast.makeText(ChooseContactActivity.this, failureToast, Toast.LENGTH_SHORT);
					}
				}
				toast.show();
				// Runs on success and on failure alike, so the screen always closes after a single
				// tap.
				finish();
			}
		});
	}

	private void requestContactsPermission() {
		// Handle permission check for contacts access
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only from the dialog's OK button;
			// cancelling the dialog leaves the list empty.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				new AlertDialog.Builder(this).
						setTitle(R.string.permission_title).
						setMessage(R.string.permission_read_contact).
						setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(ChooseContactActivity.this, new String[]{
										Manifest.permission.READ_CONTACTS
								}, 4);
							}
						}).
						setCancelable(true).
						show();
			} else {
				ActivityCompat.requestPermissions(ChooseContactActivity.this, new String[] {
						Manifest.permission.READ_CONTACTS
				}, 4);
			}
		} else {
			// Permission is already held, so the list loads now rather than waiting for
			// onRequestPermissionsResult.
			loadContactList();

			// Check permission for write contacts access (to change ringtone)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				requestWriteContactsPermission();
			}
		}
	}

	private void requestWriteContactsPermission() {
		// Handle permission check for write contacts access
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Follows the same rationale-then-request pattern as the read request; its result also
			// arrives under code 4.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
				new AlertDialog.Builder(this).
						setTitle(R.string.permission_title).
						setMessage(R.string.permission_read_contact).
						setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(ChooseContactActivity.this, new String[]{
										Manifest.permission.WRITE_CONTACTS
								}, 4);
							}
						}).
						setCancelable(true).
						show();
			} else {
				ActivityCompat.requestPermissions(ChooseContactActivity.this, new String[]{
						Manifest.permission.WRITE_CONTACTS
				}, 4);
			}
		}
	}

	private Cursor queryContacts(String query) {
		// Every query keeps only contacts with at least one phone number.
		String inputFilter = "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0)";

		if (query != null && query.length() > 0) {
			// The search text goes in as a selection argument wrapped in %, so "an" matches any
			// name containing "an", and the text never enters the SQL string itself.
			inputFilter = inputFilter + " AND (" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)";
			return getContentResolver().query(getContactsUri(), new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.CUSTOM_RINGTONE, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.HAS_PHONE_NUMBER }, inputFilter, new String[]{ "%" + query + "%" }, ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		} else {
			// Null and empty queries both take this branch and get the unfiltered list, starred
			// contacts first, then by name.
			return getContentResolver().query(getContactsUri(), new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.CUSTOM_RINGTONE, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.HAS_PHONE_NUMBER }, inputFilter, null, ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		}
	}

	private Uri getContactsUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	private void loadContactList() {
		try {
			// A reload (a write grant shares request code 4) closes the previous adapter's cursor.
			if (cursorAdapter != null)
				cursorAdapter.changeCursor(null);
			// The adapter takes ownership of the cursor from queryContacts(""); changeCursor
			// closes it later.
			cursorAdapter = new SimpleCursorAdapter(this,
					R.layout.contact_row,
					queryContacts(""),
					new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.DISPLAY_NAME },
					new int[] { R.id.row_ringtone, R.id.row_starred, R.id.row_display_name }, 0);

			cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					String columnName = cursor.getColumnName(columnIndex);
					String contactValue = cursor.getString(columnIndex);

					// The ringtone icon is visible only when the contact has a non-empty custom
					// ringtone; INVISIBLE keeps the row layout from shifting.
					if (columnName.equals(ContactsContract.Contacts.CUSTOM_RINGTONE))
					{
						if ((contactValue != null) && (contactValue.length() > 0))
							view.setVisibility(View.VISIBLE);
						else
							view.setVisibility(View.INVISIBLE);
						// Returning true tells SimpleCursorAdapter this view is already bound, so
						// it skips its default text binding.
						return true;
					}
					else if (columnName.equals(ContactsContract.Contacts.STARRED))
					{
						// STARRED is read as a string, so only "1" shows the star icon.
						if ((contactValue != null) && contactValue.equals("1"))
							view.setVisibility(View.VISIBLE);
						else
							view.setVisibility(View.INVISIBLE);
						return true;
					}
					// Returning false leaves the display name to the adapter's default text
					// binding.
					return false;
				}
			});

			setListAdapter(cursorAdapter);

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int pos, long id) {
					updateContactRingtone(pos);
				}
			});
		}
		catch (SecurityException e) {
			// A failed load is only logged; the list stays empty and no tap handler is set.
			Log.e(tag, e.toString());
		}
		catch (NullPointerException e) {
			Log.e(tag, e.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.choose_contact_title);

		Intent intent = getIntent();
		ringtoneUri = intent.getData();

		setContentView(R.layout.choose_contact);
		requestContactsPermission();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_options, menu);

		MenuItem searchViewItem = menu.findItem(R.id.action_search_filter);
		// If the menu item has no action view, no listener is attached and the search does
		// nothing.
		searchView = (SearchView) searchViewItem.getActionView();
		if (searchView != null)
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					String query = searchView.getQuery().toString();

					// changeCursor closes the previous cursor, so each query change keeps only the
					// newest one open. Without read permission there is no adapter and no list to
					// filter.
					if (cursorAdapter != null)
						cursorAdapter.changeCursor(queryContacts(query));

					return true;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					// Requeries on every keystroke, so clearing the text restores the full list
					// through the empty-query branch.
					String query = searchView.getQuery().toString();

					if (cursorAdapter != null)
						cursorAdapter.changeCursor(queryContacts(query));

					return true;
				}
			});

		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (cursorAdapter != null) {
			// Earlier cursors were closed by changeCursor, so only the adapter's current one can
			// still be open here.
			Cursor cursor = cursorAdapter.getCursor();
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Both the read and the write request use code 4, so either grant reloads the list and
			// may ask for write access again.
			case 4: {
				// Only the first result is checked, because each request asks for one permission;
				// a denial does nothing and the list stays empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadContactList();

					// Check permission for write contacts access (to change ringtone)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						requestWriteContactsPermission();
					}
				}
			}
		}
	}
}
