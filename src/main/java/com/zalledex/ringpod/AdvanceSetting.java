/*
 * Lets the user pick which sound role (music, ringtone, notification or alarm) an audio item
 * should take, then applies it through AppConfig and closes. onCreate reads the item's URI, a
 * title and a type hint from the launching intent, and setupViews shows the title and pre-checks
 * the matching radio button. The OK button runs save: on API 23 and up it first needs
 * write-settings permission, and if that is missing it opens the system settings page for this
 * package while the screen stays open. If applying throws RecoverableSecurityException, the
 * system's consent prompt is started with request code 0, and onActivityResult applies the choice
 * again once the user allows it.
 */
package com.zalledex.ringpod;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalledex.ringpod.util.AppConfig;

public class AdvanceSetting extends Activity {

	/**
	 * Set in onCreate before setupViews runs; both are reused by save and onActivityResult.
	 */
	String title;
	String dataUri;
	TextView titleView;
	/**
	 * Assigned in setupViews, so save and onActivityResult rely on onCreate having run first.
	 */
	RadioButton musicRadio;
	RadioButton ringtoneRadio;
	RadioButton notificationRadio;
	RadioButton alarmRadio;

	private void setupViews(int type, String dataUri) {
		titleView = findViewById(R.id.tvTitle);
		musicRadio = findViewById(R.id.rbMusic);
		ringtoneRadio = findViewById(R.id.rbRingtone);
		notificationRadio = findViewById(R.id.rbNotification);
		alarmRadio = findViewById(R.id.rbAlarm);

		titleView.setText(title);

		// 0 is the default when the intent has no "type" extra, so a missing hint pre-selects
		// music. A value outside 1–4 checks no button; save then applies nothing but still
		// finishes.
		if (type == 0) {
			type = 1;
		}

		// type: 1 music, 2 ringtone, 3 notification, 4 alarm
		switch (type) {
			case 1:
				musicRadio.setChecked(true);
				break;
			case 2:
				ringtoneRadio.setChecked(true);
				break;
			case 3:
				notificationRadio.setChecked(true);
				break;
			case 4:
				alarmRadio.setChecked(true);
				break;
		}
	}

	private void cancel() {
		finish();
	}

	private void save() {
		// Settings.System.canWrite only exists from API 23, so older devices go straight to
		// applying the choice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Check whether we have the necessary permission that allows us to set the ringtone
			if (Settings.System.canWrite(this)) {
				try {
					if (musicRadio.isChecked()) {
						AppConfig.setAsMusic(dataUri, this, true);
					}
					else if (ringtoneRadio.isChecked()) {
						AppConfig.setAsRingtone(dataUri, this, true);
					}
					else if (notificationRadio.isChecked()) {
						AppConfig.setAsNotification(dataUri, this, true);
					}
					else if (alarmRadio.isChecked()) {
						AppConfig.setAsAlarm(dataUri, this, true);
					}
					// Reached only when no exception was thrown, so the screen stays open while
					// the consent prompt is pending.
					finish();
				} catch (RecoverableSecurityException e) {
					PendingIntent pendingIntent = e.getUserAction().getActionIntent();
					IntentSender intentSender = pendingIntent.getIntentSender();
					try {
						// Request code 0 is the value onActivityResult checks before applying the
						// choice again.
						startIntentSenderForResult(intentSender, 0, null, 0, 0, 0, null);
					} catch (IntentSender.SendIntentException ex) {
						ex.printStackTrace();
					}
				}
			} else {
				//Ask the user to change the permission to true.
				Intent manageSetting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				manageSetting.setData(Uri.parse("package:" + getPackageName()));
				// After granting in settings the user comes back to this still-open screen and
				// must press OK again.
				manageSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(manageSetting);
				}
				catch (Exception e) {
					Log.e("AdvanceSetting", "error starting permission intent", e);
				}
			}
		}
		else {
			try {
				if (musicRadio.isChecked()) {
					AppConfig.setAsMusic(dataUri, this, true);
				}
				else if (ringtoneRadio.isChecked()) {
					AppConfig.setAsRingtone(dataUri, this, true);
				}
				else if (notificationRadio.isChecked()) {
					AppConfig.setAsNotification(dataUri, this, true);
				}
				else if (alarmRadio.isChecked()) {
					AppConfig.setAsAlarm(dataUri, this, true);
				}
				finish();
			} catch (RecoverableSecurityException e) {
				PendingIntent pendingIntent = e.getUserAction().getActionIntent();
				IntentSender intentSender = pendingIntent.getIntentSender();
				try {
					startIntentSenderForResult(intentSender, 0, null, 0, 0, 0, null);
				} catch (IntentSender.SendIntentException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK means the user allowed the change, so the checked option is applied again.
		// Any other result closes the screen without setting anything.
		if ((resultCode == RESULT_OK) && (requestCode == 0)) {
			if (musicRadio.isChecked()) {
				AppConfig.setAsMusic(dataUri, this, true);
			}
			else if (ringtoneRadio.isChecked()) {
				AppConfig.setAsRingtone(dataUri, this, true);
			}
			else if (notificationRadio.isChecked()) {
				AppConfig.setAsNotification(dataUri, this, true);
			}
			else if (alarmRadio.isChecked()) {
				AppConfig.setAsAlarm(dataUri, this, true);
			}
			finish();
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advance_setting);

		Intent intent = getIntent();
		// Defaults to 0, which setupViews maps to music.
		int type = intent.getIntExtra("type", 0);

		Uri data = intent.getData();
		// The launching intent must carry a data URI and extras holding "title"; without them
		// these calls throw and the screen does not open.
		dataUri = data.toString();

		Bundle e = intent.getExtras();
		title = e.getString("title");

		setupViews(type, dataUri);

		Button okBtn = findViewById(R.id.btOK);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		Button cancelBtn = findViewById(R.id.btCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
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
	public void onStop()
	{
		super.onStop();
	}
}
