/*
 * Builds a settings screen in code: one About category with feedback, rate, share, tutorial and
 * about entries, and handles taps on them in onPreferenceTreeClick. Clicks are matched by
 * comparing the clicked object with the stored fields, so buildPreferences must set the fields
 * before any click arrives. Feedback and share go through EmailSender. Rate records in shared
 * preferences that the user rated, then opens the store page. Tutorial opens a web page, and about
 * shows the dialog from RingdroidEditActivity.
 */
package com.zalledex.ringpod.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.zalledex.ringpod.R;
import com.zalledex.ringpod.RingdroidEditActivity;

public class SettingsActivity extends PreferenceActivity {
	PreferenceScreen marketPreference;
	Intent marketIntent;
	PreferenceScreen feedbackPreference;
	Intent feedbackIntent;
	PreferenceScreen ratePreference;
	Intent rateIntent;
	PreferenceScreen sharePreference;
	Intent shareIntent;
	PreferenceScreen tutorialPreference;
	Intent tutorialIntent;
	PreferenceScreen aboutPreference;
	Intent aboutIntent;

	/**
	 * The category is added to the root before its entries are added to it. The intents on share,
	 * tutorial and about point back at this activity, and the click handler does the real work.
	 */
	private PreferenceScreen buildPreferences() {
		PreferenceScreen root = this.getPreferenceManager()
				.createPreferenceScreen(this);
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.menu_about);
		root.addPreference(category);

		feedbackPreference = this.getPreferenceManager()
				.createPreferenceScreen(this);
		feedbackIntent = new Intent();
		feedbackPreference.setIntent(feedbackIntent);
		feedbackPreference.setKey("feedback_preference");
		feedbackPreference.setTitle(R.string.menu_feedback);
		feedbackPreference.setSummary(EmailSender.AUTHOR_EMAIL);
		category.addPreference(feedbackPreference);

		ratePreference = this.getPreferenceManager().createPreferenceScreen(
				this);
		rateIntent = new Intent();
		rateIntent.setAction(Intent.ACTION_VIEW);
		// The market: scheme opens this app's page in an installed store app; without one, the
		// click handler shows a toast.
		rateIntent.setData(Uri.parse("market://details?id="
				+ "com.zalledex.ringpod"));
		ratePreference.setIntent(rateIntent);
		ratePreference.setKey("rate_preference");
		ratePreference.setTitle(R.string.rate_title);
		category.addPreference(ratePreference);

		sharePreference = this.getPreferenceManager()
				.createPreferenceScreen(this);
		shareIntent = new Intent();
		shareIntent.setClass(this, SettingsActivity.class);
		sharePreference.setIntent(shareIntent);
		sharePreference.setKey("share_preference");
		sharePreference.setTitle(R.string.invitation_title);
		category.addPreference(sharePreference);

		tutorialPreference = this.getPreferenceManager()
				.createPreferenceScreen(this);
		tutorialIntent = new Intent();
		tutorialIntent.setClass(this, SettingsActivity.class);
		tutorialPreference.setIntent(tutorialIntent);
		tutorialPreference.setKey("tutorial_preference");
		tutorialPreference.setTitle(R.string.tutorial_title);
		category.addPreference(tutorialPreference);

		aboutPreference = this.getPreferenceManager()
				.createPreferenceScreen(this);
		aboutIntent = new Intent();
		aboutIntent.setClass(this, SettingsActivity.class);
		aboutPreference.setIntent(aboutIntent);
		aboutPreference.setKey("about_preference");
		aboutPreference.setTitle(R.string.about_title);
		category.addPreference(aboutPreference);

		return root;
	}

	/**
	 * Fills a mail body with the platform release and the app's versionName on separate CRLF
	 * lines, then the feedback label as a prompt. The version stays "unknown" when the package
	 * lookup throws either caught exception.
	 */
	private void sendFeedback() {
		String version = "unknown";
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					getPackageName(), -1);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (SecurityException e) {
		}
		EmailSender
				.sendEmail(SettingsActivity.this, "", "", "Ringpod feedback", "Android : "
						+ android.os.Build.VERSION.RELEASE
						+ "\r\nRingpod : "
						+ version
						+ "\r\n\r\n"
						+ SettingsActivity.this.getText(R.string.menu_feedback)
						+ ":\r\n");
	}

	/**
	 * Passes the store link to EmailSender.shareLink, then sets AppConfig.isShared right after
	 * that call returns.
	 */
	private void shareApp() {
		EmailSender
				.shareLink(SettingsActivity.this,
						"https://play.google.com/store/apps/details?id=com.zalledex.ringpod&rdid=com.zalledex.ringpod");
		AppConfig.isShared = true;
	}

	private void openTutorial() {
		Intent intent = new Intent(Intent.ACTION_VIEW);   
		intent.setData(Uri.parse("http://www.tutorial.example/tutorial.html"));    
		// With no app for web links there is nothing to open.
		try {
			// Without a catch, a device lacking any app for web links would crash on this call.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(buildPreferences());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Returning true for every click marks it as handled, so the framework never starts the
	 * attached intents itself. Each branch runs its own action, and a click on any other
	 * preference is also consumed.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference == feedbackPreference) {
			sendFeedback();
		} else if (preference == marketPreference) {
			try {
				startActivityForResult(marketIntent, 1);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.visit_android_market_text,
						Toast.LENGTH_SHORT).show();
			}
		} else if (preference == ratePreference) {
			try {
				// The rated flag is saved before the store opens, so it stays true even when no
				// store app exists and the toast appears instead.
				AppConfig.isRated = true;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
				prefs.edit().putBoolean("is_rated_preference", AppConfig.isRated).apply();
				startActivityForResult(rateIntent, 2);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.visit_android_market_text,
						Toast.LENGTH_SHORT).show();
			}
		} else if (preference == sharePreference) {
			shareApp();
		} else if (preference == aboutPreference) {
			RingdroidEditActivity.showAboutDialog(SettingsActivity.this);
		} else if (preference == tutorialPreference) {
			openTutorial();
		}
		return true;
	}

	@Override
	protected void onResume() {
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
