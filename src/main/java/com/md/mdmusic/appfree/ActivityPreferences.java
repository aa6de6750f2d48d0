package com.md.mdmusic.appfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Util.Utils;

/**
 * The settings screen (drawer: nav_prefs). The service reads its settings only on create and on
 * "activity_read_preferences", so every change is sent to it; MainActivity re-reads its own in
 * onResume.
 */
public class ActivityPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Settings the code reads with getInt. A ListPreference keeps strings, so these lists are not
     * persisted by themselves: their values are stored as ints here.
     */
    private final int[] intPrefs = {R.string.pref_key_rewind_step1, R.string.pref_key_rewind_step2,
            R.string.pref_key_crossfade_timing, R.string.pref_key_battery_level};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(new MyTheme(this).StylePreferences());
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (final int key : intPrefs) {
            ListPreference lp = (ListPreference) findPreference(getString(key));
            // The list holds the XML default until the stored int replaces it.
            lp.setValue("" + prefs.getInt(getString(key), Integer.parseInt(lp.getValue())));
            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Utils.SavePreferenceInt(ActivityPreferences.this, key, Integer.parseInt((String) newValue));
                    return true;
                }
            });
        }

        EditTextPreference etp = (EditTextPreference) findPreference(getString(R.string.pref_key_root_folder));
        if (etp.getText() == null) etp.setText(Environment.getExternalStorageDirectory().getPath());

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Utils.sendServ_readPrefs(this);
    }
}
