/*
 * Builds a settings screen in code and keeps the static fields of AppConfig in step with what the
 * user picks. createPreferenceHierarchy creates every preference, and it must run before onCreate
 * looks preferences up by key and attaches listeners. A tap on one of the four folder entries goes
 * through onPreferenceTreeClick to either the system document-tree picker or BrowseFolder, with
 * request codes 0 to 3. onActivityResult takes the answer for the same code and updates AppConfig,
 * the entry's summary and the stored string. setFolderSummary turns each stored form of a folder
 * (plain path, file URI or encoded URI) into readable summary text.
 */
package com.zalledex.ringpod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.zalledex.ringpod.filebrowser.BrowseFolder;
import com.zalledex.ringpod.myrecorder.SoundRecorderPreferenceActivity;
import com.zalledex.ringpod.util.AppConfig;
import com.zalledex.ringpod.util.DocumentTreeHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Settings activity whose preference screen is built in code. The settings
 * contain the following options:
 * <br>
 * <ul>
 * <li>Default action</li>
 * <li>Sound recorder settings</li>
 * <li>Folder browsing and hidden default options</li>
 * <li>Use of the Storage Access Framework</li>
 * <li>Folders for music, ringtones, alarms and notifications</li>
 * </ul>
 */
public class PreferencesFromCode extends PreferenceActivity {
    /**
     * Kept as fields so onPreferenceTreeClick can match a tapped preference by identity, and so
     * the SAF listener and onActivityResult can rewrite summaries after the hierarchy is built.
     */
    PreferenceScreen musicFolderScreen, ringtoneFolderScreen, alarmFolderScreen, notificationFolderScreen,
            extraFolderScreen, soundRecorderScreen;

    /**
     * Kept so onPreferenceTreeClick can launch them with startActivityForResult instead of letting
     * the framework start them without a result.
     */
    Intent musicFolderIntent, ringtoneFolderIntent, alarmFolderIntent, notificationFolderIntent, extraFolderIntent,
            soundRecorderIntent;

    /**
     * Creates the root screen with a single category holding every entry. Folder entries take
     * their default value and first summary from the current AppConfig fields, so AppConfig must
     * already be loaded when this runs.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory defaultSettingCat = new PreferenceCategory(this);
        defaultSettingCat.setTitle(R.string.default_setting_text);
        root.addPreference(defaultSettingCat);

        // Default action
        ListPreference actionList = new ListPreference(this);
        actionList.setEntries(R.array.defaultAction);
        actionList.setEntryValues(R.array.defaultActionValues);
        actionList.setDialogTitle(R.string.action_title_text_preferences);
        actionList.setKey("action_list_preference");
        actionList.setTitle(R.string.title_action_text_preferences);
        actionList.setSummary(R.string.summary_action_text_preferences);
        // The default only applies while no value is stored under this key.
        actionList.setDefaultValue(AppConfig.clickAction);
        defaultSettingCat.addPreference(actionList);

        // PreferenceScreen to open Sound Recorder Configuration Activity
        soundRecorderScreen = getPreferenceManager().createPreferenceScreen(this);
        soundRecorderIntent = new Intent();
        soundRecorderIntent.setClass(this, SoundRecorderPreferenceActivity.class);
        // The "type" extra tells the launched activity which setting it serves; the same key is
        // used for the folder intents below.
        soundRecorderIntent.putExtra("type", 3);
        soundRecorderScreen.setIntent(soundRecorderIntent);
        soundRecorderScreen.setKey("sound_recorder_preference");
        soundRecorderScreen.setTitle(R.string.recorder_title);
        soundRecorderScreen.setSummary(R.string.recorder_setting_summary);
        defaultSettingCat.addPreference(soundRecorderScreen);

        // Browse folder option
        CheckBoxPreference browseFolderPreference = new CheckBoxPreference(this);
        browseFolderPreference.setKey("is_folder_preference");
        browseFolderPreference.setTitle(R.string.title_browse_folder_preference);
        browseFolderPreference.setSummary(R.string.summary_browse_folder_preference);
        browseFolderPreference.setDefaultValue(AppConfig.browseFolderEnabled);
        defaultSettingCat.addPreference(browseFolderPreference);
        // Hidden default option
        CheckBoxPreference hiddenDefaultPreference = new CheckBoxPreference(this);
        // The key comes from AppConfig so that onCreate can find this box with the same constant.
        hiddenDefaultPreference.setKey(AppConfig.externalOnlyKey);
        hiddenDefaultPreference.setTitle(R.string.title_hidden_default_preference);
        hiddenDefaultPreference.setSummary(R.string.summary_hidden_default_preference);
        hiddenDefaultPreference.setDefaultValue(AppConfig.externalOnly);
        defaultSettingCat.addPreference(hiddenDefaultPreference);

        // To use Storage Access Framework.
        SwitchPreference safSwitch = new SwitchPreference(this);
        // This switch has no key, so the framework does not persist it. Its checked state is set
        // from AppConfig, and the listener below writes the value itself under
        // "is_saf_in_use_preference".
        safSwitch.setTitle(R.string.title_saf_check_box_preference);
        safSwitch.setSummary(R.string.summary_saf_check_box_preference);
        safSwitch.setChecked(AppConfig.safInUse);
        safSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch sends a Boolean, so the cast holds. Returning true lets the switch
                // show the new state.
                AppConfig.safInUse = (Boolean) newValue;
                SharedPreferences configPrefs = PreferenceManager.
                        getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor configPrefsEditor = configPrefs.edit();
                configPrefsEditor.putBoolean("is_saf_in_use_preference", AppConfig.safInUse);
                // Turning SAF off drops any tree URIs. Each of the four folders goes back to its
                // default path in AppConfig, in its summary and in storage. Turning SAF on leaves
                // the current folders alone until a new tree is picked.
                if (!AppConfig.safInUse) {
                    String defaultPath = AppConfig.musicFolderDefault;
                    AppConfig.musicFolder = defaultPath;
                    // The same value is passed as path and default, so the summary shows it
                    // whether or not it is empty.
                    setFolderSummary(defaultPath, defaultPath, musicFolderScreen);
                    // Update other summaries with default path.
                    defaultPath = AppConfig.ringtoneFolderDefault;
                    AppConfig.ringtoneFolder = defaultPath;
                    setFolderSummary(defaultPath, defaultPath, ringtoneFolderScreen);
                    defaultPath = AppConfig.alarmFolderDefault;
                    AppConfig.alarmFolder = defaultPath;
                    setFolderSummary(defaultPath, defaultPath, alarmFolderScreen);
                    defaultPath = AppConfig.notificationFolderDefault;
                    AppConfig.notificationFolder = defaultPath;
                    setFolderSummary(defaultPath, defaultPath, notificationFolderScreen);
                    // Store the default paths.
                    configPrefsEditor.putString("music_folder_preference", AppConfig.musicFolder);
                    configPrefsEditor.putString("ringtone_folder_preference", AppConfig.ringtoneFolder);
                    configPrefsEditor.putString("alarm_folder_preference", AppConfig.alarmFolder);
                    configPrefsEditor.putString("notification_folder_preference", AppConfig.notificationFolder);

                }
                // All puts go out in one asynchronous apply. The SAF flag and the reset paths are
                // committed together.
                configPrefsEditor.apply();
                return true;
            }
        });
        // The document-tree picker needs API 21 (LOLLIPOP), so older devices never see the switch.
        // There the folder entries always open BrowseFolder, because useSAF is false in
        // onPreferenceTreeClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            defaultSettingCat.addPreference(safSwitch);
        }

        // Music: PreferenceScreen to open the folder browser
        musicFolderScreen = getPreferenceManager().createPreferenceScreen(this);
        musicFolderIntent = new Intent();
        musicFolderIntent.setClass(this, BrowseFolder.class);
        // The same type number is also handed to BrowseFolder for the other folders: 2 ringtone, 4
        // alarm, 3 notification.
        musicFolderIntent.putExtra("type", 1);
        musicFolderScreen.setIntent(musicFolderIntent);
        musicFolderScreen.setKey("music_folder_preference");
        musicFolderScreen.setTitle(R.string.title_music_intent_preference);
        // Only used while nothing is stored under "music_folder_preference".
        musicFolderScreen.setDefaultValue(AppConfig.musicFolder);
        defaultSettingCat.addPreference(musicFolderScreen);
        setFolderSummary(AppConfig.musicFolder, AppConfig.musicFolderDefault, musicFolderScreen);

        // Ringtone: PreferenceScreen to open the folder browser
        ringtoneFolderScreen = getPreferenceManager().createPreferenceScreen(this);
        ringtoneFolderIntent = new Intent();
        ringtoneFolderIntent.setClass(this, BrowseFolder.class);
        ringtoneFolderIntent.putExtra("type", 2);
        ringtoneFolderScreen.setIntent(ringtoneFolderIntent);
        ringtoneFolderScreen.setKey("ringtone_folder_preference");
        ringtoneFolderScreen.setTitle(R.string.title_ringtone_intent_preference);
        ringtoneFolderScreen.setDefaultValue(AppConfig.ringtoneFolder);
        defaultSettingCat.addPreference(ringtoneFolderScreen);
        setFolderSummary(AppConfig.ringtoneFolder, AppConfig.ringtoneFolderDefault, ringtoneFolderScreen);

        // Alarm: PreferenceScreen to open the folder browser
        alarmFolderScreen = getPreferenceManager().createPreferenceScreen(this);
        alarmFolderIntent = new Intent();
        alarmFolderIntent.setClass(this, BrowseFolder.class);
        alarmFolderIntent.putExtra("type", 4);
        alarmFolderScreen.setIntent(alarmFolderIntent);
        alarmFolderScreen.setKey("alarm_folder_preference");
        alarmFolderScreen.setTitle(R.string.title_alarm_intent_preference);
        alarmFolderScreen.setDefaultValue(AppConfig.alarmFolder);
        defaultSettingCat.addPreference(alarmFolderScreen);
        setFolderSummary(AppConfig.alarmFolder, AppConfig.alarmFolderDefault, alarmFolderScreen);

        // Notification: PreferenceScreen to open the folder browser
        notificationFolderScreen = getPreferenceManager().createPreferenceScreen(this);
        notificationFolderIntent = new Intent();
        notificationFolderIntent.setClass(this, BrowseFolder.class);
        notificationFolderIntent.putExtra("type", 3);
        notificationFolderScreen.setIntent(notificationFolderIntent);
        notificationFolderScreen.setKey("notification_folder_preference");
        notificationFolderScreen.setTitle(R.string.title_notification_intent_preference);
        notificationFolderScreen.setDefaultValue(AppConfig.notificationFolder);
        defaultSettingCat.addPreference(notificationFolderScreen);
        setFolderSummary(AppConfig.notificationFolder, AppConfig.notificationFolderDefault, notificationFolderScreen);

        return root;
    }

    private void setFolderSummary(String path, String defaultPath, PreferenceScreen folderScreen) {
        if (path == null || path.isEmpty()) {
            folderScreen.setSummary(defaultPath);
        } else if (path.charAt(0) == File.separatorChar) {
            folderScreen.setSummary(path);
        } else if (path.startsWith("file")) {
            // URI.create and the File(URI) constructor throw IllegalArgumentException unless the
            // text is a valid absolute URI with the file scheme, and nothing here catches it.
            File file = new File(URI.create(path));
            path = file.getPath();
            folderScreen.setSummary(path);
        } else {
            try {
                // URLDecoder also turns "+" into a space. UTF-8 is always supported, so the empty
                // catch only meets the checked-exception rule and path keeps its encoded form only
                // in that case.
                path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException ignored) {
            }
            folderScreen.setSummary(path);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker leaves the folder, its summary and storage unchanged.
        if (resultCode == RESULT_CANCELED) return;
        Uri uri;
        // Codes 0 to 3 match the codes sent by onPreferenceTreeClick: music, ringtone, alarm,
        // notification. The four branches do the same steps on different fields and keys. Results
        // for codes 4 and 5 fall through with no effect.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // This test must match the one onPreferenceTreeClick used to pick the intent,
                // because the SAF path reads the tree URI from getData while the BrowseFolder path
                // reads the chosen folder from getAction.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppConfig.safInUse) {
                    uri = intent.getData();
                    if (uri == null) return;
                    Context context = getApplicationContext();
                    if (context == null) throw new NullPointerException("getContext()");
                    try {
                        // Grants read and write on the picked tree to this app's own package
                        // before DocumentTreeHelper opens it.
                        context.grantUriPermission(context.getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        DocumentTreeHelper tree =
                                new DocumentTreeHelper(context, uri, null);
                        Log.i("PreferencesFromCode", "Acquiring tree success from " + uri.toString());
                        // A tree that cannot be written is reported through the same IOException
                        // path. The method then returns after logging, so neither AppConfig nor
                        // storage takes an unwritable folder.
                        if (!tree.hasWritePermission()) {
                            throw new IOException("No write permissions on " + uri.toString());
                        }
                    } catch (IOException e) {
                        Log.e("PreferencesFromCode", "Error acquiring tree from " + uri.toString(), e);
                        return;
                    }
                    AppConfig.musicFolder = uri.toString();
                    // The URI string is stored as is and decoded only for display by
                    // setFolderSummary.
                    setFolderSummary(uri.toString(), AppConfig.musicFolderDefault, musicFolderScreen);
                } else {
                    AppConfig.musicFolder = intent.getAction();
                    // Passing null makes setFolderSummary show its second argument, here the
                    // folder that BrowseFolder just returned.
                    setFolderSummary(null, AppConfig.musicFolder, musicFolderScreen);
                }
                // The screen's editor writes to the same default preferences file. The key equals
                // the screen's key, so the stored value backs the screen's default on the next
                // build.
                SharedPreferences.Editor editor = musicFolderScreen.getEditor();
                editor.putString("music_folder_preference", AppConfig.musicFolder);
                editor.apply();
            }
        } else if (requestCode == 1) {
            // Same steps as the music branch, on the ringtone field, screen and key.
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppConfig.safInUse) {
                    uri = intent.getData();
                    if (uri == null) return;
                    Context context = getApplicationContext();
                    if (context == null) throw new NullPointerException("getContext()");
                    try {
                        context.grantUriPermission(context.getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        DocumentTreeHelper tree =
                                new DocumentTreeHelper(context, uri, null);
                        Log.i("PreferencesFromCode", "Acquiring tree success from " + uri.toString());
                        if (!tree.hasWritePermission()) {
                            throw new IOException("No write permissions on " + uri.toString());
                        }
                    } catch (IOException e) {
                        Log.e("PreferencesFromCode", "Error acquiring tree from " + uri.toString(), e);
                        return;
                    }
                    AppConfig.ringtoneFolder = uri.toString();
                    setFolderSummary(uri.toString(), AppConfig.ringtoneFolderDefault, ringtoneFolderScreen);
                } else {
                    AppConfig.ringtoneFolder = intent.getAction();
                    setFolderSummary(null, AppConfig.ringtoneFolder, ringtoneFolderScreen);
                }
                SharedPreferences.Editor editor = ringtoneFolderScreen.getEditor();
                editor.putString("ringtone_folder_preference", AppConfig.ringtoneFolder);
                editor.apply();
            }
        } else if (requestCode == 2) {
            // Same steps as the music branch, on the alarm field, screen and key.
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppConfig.safInUse) {
                    uri = intent.getData();
                    if (uri == null) return;
                    Context context = getApplicationContext();
                    if (context == null) throw new NullPointerException("getContext()");
                    try {
                        context.grantUriPermission(context.getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        DocumentTreeHelper tree =
                                new DocumentTreeHelper(context, uri, null);
                        Log.i("PreferencesFromCode", "Acquiring tree success from " + uri.toString());
                        if (!tree.hasWritePermission()) {
                            throw new IOException("No write permissions on " + uri.toString());
                        }
                    } catch (IOException e) {
                        Log.e("PreferencesFromCode", "Error acquiring tree from " + uri.toString(), e);
                        return;
                    }
                    AppConfig.alarmFolder = uri.toString();
                    setFolderSummary(uri.toString(), AppConfig.alarmFolderDefault, alarmFolderScreen);
                } else {
                    AppConfig.alarmFolder = intent.getAction();
                    setFolderSummary(null, AppConfig.alarmFolder, alarmFolderScreen);
                }
                SharedPreferences.Editor editor = alarmFolderScreen.getEditor();
                editor.putString("alarm_folder_preference", AppConfig.alarmFolder);
                editor.apply();
            }
        } else if (requestCode == 3) {
            // Same steps as the music branch, on the notification field, screen and key.
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppConfig.safInUse) {
                    uri = intent.getData();
                    if (uri == null) return;
                    Context context = getApplicationContext();
                    if (context == null) throw new NullPointerException("getContext()");
                    try {
                        context.grantUriPermission(context.getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        DocumentTreeHelper tree =
                                new DocumentTreeHelper(context, uri, null);
                        Log.i("PreferencesFromCode", "Acquiring tree success from " + uri.toString());
                        if (!tree.hasWritePermission()) {
                            throw new IOException("No write permissions on " + uri.toString());
                        }
                    } catch (IOException e) {
                        Log.e("PreferencesFromCode", "Error acquiring tree from " + uri.toString(), e);
                        return;
                    }
                    AppConfig.notificationFolder = uri.toString();
                    setFolderSummary(uri.toString(), AppConfig.notificationFolderDefault, notificationFolderScreen);
                } else {
                    AppConfig.notificationFolder = intent.getAction();
                    setFolderSummary(null, AppConfig.notificationFolder, notificationFolderScreen);
                }
                SharedPreferences.Editor editor = notificationFolderScreen.getEditor();
                editor.putString("notification_folder_preference", AppConfig.notificationFolder);
                editor.apply();
            }
        }
    }

    /**
     * Builds the preference screen and registers change listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hierarchy must be set before the findPreference calls below, because they look up
        // entries by the keys it assigned. A missing key would yield null and fail at
        // setOnPreferenceChangeListener.
        super.onCreate(savedInstanceState);
        setPreferenceScreen(createPreferenceHierarchy());

        ListPreference action = (ListPreference) this.findPreference("action_list_preference");
        action.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Only the in-memory AppConfig value is updated here. Returning true lets the list
                // save the chosen entry value under its own key.
                AppConfig.clickAction = o.toString();
                return true;
            }
        });
        CheckBoxPreference browseFolderBox = (CheckBoxPreference) this.findPreference("is_folder_preference");
        browseFolderBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The box sends a Boolean. equals(true) compares it with a boxed true, so the
                // field follows the new checked state, and returning true lets the box persist it.
                AppConfig.browseFolderEnabled = o.equals(true);
                return true;
            }
        });
        CheckBoxPreference hiddenDefaultBox = (CheckBoxPreference) this.findPreference(AppConfig.externalOnlyKey);
        hiddenDefaultBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                AppConfig.externalOnly = o.equals(true);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shown on every destroy, including when the system recreates the activity after a
        // configuration change.
        Toast toast = Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onPause() {
        // Only calls super; nothing is saved here because each change is stored when it is made.
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        preference.getKey();
        // The flags ask for read, write and persistable grants on the tree the user chooses. One
        // intent serves all four folders, because the request code alone tells onActivityResult
        // which folder the result is for.
        Intent safIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Same condition as in onActivityResult, computed once per click.
        boolean useSAF = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppConfig.safInUse;
        if (preference == musicFolderScreen) {
            // The request code is what routes the result back to the matching branch of
            // onActivityResult.
            startActivityForResult(useSAF ? safIntent : musicFolderIntent, 0);
        } else if (preference == ringtoneFolderScreen) {
            startActivityForResult(useSAF ? safIntent : ringtoneFolderIntent, 1);
        } else if (preference == alarmFolderScreen) {
            startActivityForResult(useSAF ? safIntent : alarmFolderIntent, 2);
        } else if (preference == notificationFolderScreen) {
            startActivityForResult(useSAF ? safIntent : notificationFolderIntent, 3);
        } else if (preference == extraFolderScreen) {
            startActivityForResult(extraFolderIntent, 4);
        } else if (preference == soundRecorderScreen) {
            // Code 5 has no branch in onActivityResult, so the recorder settings return nothing
            // this screen acts on.
            startActivityForResult(soundRecorderIntent, 5);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Only calls super; summaries are already set when the hierarchy is built and when results
        // arrive.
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
