/*
 * Checks the podcast settings screen. The play mode defaults to STREAM, and the list preference
 * shows the chosen mode's label as its summary and stores it where getPlayerType reads it. The
 * home button finishes the activity.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeStoresItAndShowsItAsSummary() throws Exception {
        Host host = new Host();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(host.app));

        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // Runs whatever the setup posted before the fragment is looked up by its container id.
        host.idle();
        PodcastPreferences activity = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference list = (ListPreference) fragment.findPreference(PodcastPreferences.PREF_KEY_DEFAULT_PLAY_MODE);
        assertEquals("Stream", list.getSummary().toString());

        // setValue writes the preference straight away, so the summary and getPlayerType reflect
        // DOWNLOAD with no further idle.
        list.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", list.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
