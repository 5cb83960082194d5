/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an Up button, plus a
 * static helper that reads the default play mode.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    public final static String PREF_KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    /**
     * Returns STREAM when the preference is unset; a stored string that is not a PlayerType name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context c) {
        PlayerType type = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        if (prefs != null) {
            String s = prefs.getString(PREF_KEY_DEFAULT_PLAY_MODE, PlayerType.STREAM.name());
            type = PlayerType.valueOf(s);
        }
        return type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment replaces whatever is in podcast_pref_content, so the layout must provide
        // that container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the Up and title settings below go to the theme's own
        // action bar, if there is one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);

            actionbar.setDisplayShowTitleEnabled(true);

            actionbar.setTitle(R.string.options_menu_preferences);

        }
    }

    protected Toolbar toolbar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen rather than navigating to a parent, and the item still
                // goes on to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets AdHelper react each time this screen stops.
        AdHelper.onActivityStop( this );
    }
}
