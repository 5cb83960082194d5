package com.ralsator.souratalkahfyasserdosari;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Installs the inflated screen as the root, schedules a bind only when the root has changed,
     * and then looks up the play-mode list.
     */
    @Override
    public final void a() {
        if (a == null)
            throw new RuntimeException("This should be called after super.onCreate.");
        final PreferenceScreen preferenceScreen = a.a(d_3, b());
        boolean newRootSet = false;
        if (preferenceScreen != a.c) {
            if (a.c != null) {
                a.c.l();
            }

            a.c = preferenceScreen;
            newRootSet = true;
        }

        if (newRootSet && preferenceScreen != null) {
            // schedule the bind message on the handler
            b = true;
            // Only one bind message (code 1) is queued, however many times the root changes.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }

        }

        defaultPlayModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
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

        // Shows the current entry as the summary when the screen resumes, before change events
        // start arriving.
        defaultPlayModePreference.a( (CharSequence) defaultPlayModePreference.f().toString() );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Listening is limited to the resumed period and paired with the unregister call in
        // onPause.
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference p = a(key);
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // Any list preference that changes shows its new entry as its summary.
            listPref.a(listPref.f());
        }
    }
}
