/*
 * Shows the podcast preferences from XML and keeps each list preference's summary equal to its
 * chosen entry while the screen is visible. The change listener is registered in onResume and
 * removed in onPause, so edits made while paused reach no listener; onResume refreshes only the
 * play-mode summary.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Inflates the preferences screen and then looks up the play-mode list.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        defaultPlayModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    private ListPreference defaultPlayModePreference;

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume because changes made while paused were not heard.
        defaultPlayModePreference.setSummary( defaultPlayModePreference.getEntry().toString() );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only ListPreference keys get their summary updated; other changed keys are ignored.
        Preference p = findPreference(key);
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            listPref.setSummary(listPref.getEntry());
        }
    }
}
