/*
 * Builds the recorder's settings screen in code: one list for the sample rate, stored in the
 * default shared preferences under the key SoundRecorder defines.
 */
package com.zalledex.ringpod.myrecorder;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.zalledex.ringpod.R;

/**
 * Settings of SoundRecorder, built in code and kept in the default preferences: the sample rate
 * of the next recording.
 */
public class SoundRecorderPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.recorder_title);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        ListPreference rateList = new ListPreference(this);
        // Entries are the labels shown and entry values the strings stored; the two arrays are
        // matched by index, so they must keep the same length and order.
        rateList.setEntries(R.array.recorderSampleRate);
        rateList.setEntryValues(R.array.recorderSampleRateValues);
        rateList.setDialogTitle(R.string.title_sample_rate_preference);
        rateList.setKey(SoundRecorder.SAMPLE_RATE_KEY);
        rateList.setTitle(R.string.title_sample_rate_preference);
        // "%s" in the summary shows the chosen entry.
        rateList.setSummary(R.string.summary_sample_rate_preference);
        // Until a rate is picked, the stored value is DEFAULT_SAMPLE_RATE.
        rateList.setDefaultValue(SoundRecorder.DEFAULT_SAMPLE_RATE);
        root.addPreference(rateList);

        setPreferenceScreen(root);
    }
}
