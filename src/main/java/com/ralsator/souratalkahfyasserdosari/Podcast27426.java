/*
 * Shows the podcast's episode list and talks to a playlist manager service through local
 * broadcasts. When no playlist is loaded and no load is running, onCreate asks the manager to load
 * the saved file, accepting it only up to a day old. While the screen is started, a failed load
 * starts an expansion from the resource arrays that is saved to the same file, and a loaded or
 * expanded list is pushed into the adapter. buildServiceIntent builds the playback request for one
 * track.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;

/**
 * The podcast's episode list: loads the saved list, at most a day old, else expands it from the
 * feed and saves it; a tap opens the episode.
 */
public class Podcast27426 extends AndromoActivity implements ItemListeners.PlaylistItemListener {
    /**
     * Key prefix for the extras the playlist manager service reads; the LOAD and EXPAND requests
     * build every extra name from it.
     */
    private static final String EXTRA_PREFIX = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.";
    /**
     * The load request, the expand-and-save request and the load intent inside buildServiceIntent
     * all use this name, so they read and write the same file.
     */
    private static final String PLAYLIST_FILE = "Podcast27426_playlist.json";
    private static final String PREFIX = "com.ralsator.souratalkahfyasserdosari.";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matching on the suffix leaves out the manager's action prefix; PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED both take the else branch and redisplay the last loaded list.
            if (action.endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    /** The request that plays the episode once its download ends, loading the list if needed. */
    public static PendingIntent buildServiceIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast27426_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) playIntent.putExtra(PREFIX + "extra.TITLE", title);
        Intent loadIntent = Podcast27426_PlaylistManager.getActionLoadIntent(context, PLAYLIST_FILE);
        // The load request is embedded in the play request under a fresh code from RequestCodes,
        // so it is not merged with an earlier pending load intent.
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // With flags 0, a pending intent that matches an existing one with the same requestCode is
        // returned with the earlier extras, so callers need distinct codes for different tracks.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast27426_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with whatever playlist was last loaded, possibly null; showPlaylist
        // swaps in a newer list later.
        recyclerView.setAdapter(new ItemListeners(this, this, null, Podcast27426_PlaylistManager.getLastLoadedPlaylist()));
        // Skipping this while a load is already running avoids queueing a second load of the same
        // file.
        if (Podcast27426_PlaylistManager.getLastLoadedPlaylist() == null && !Podcast27426_PlaylistManager.isLoading(this)) {
            Intent intent = new Intent(Podcast27426_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Podcast27426_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    private void expandPlaylist() {
        // A new playlist with a fixed id and the screen title becomes the current one before the
        // manager fills it.
        Podcast27426_PlaylistManager.setLastLoadedPlaylist(
                new Playlist.PlaylistExpander("Podcast27426/playlist_0", getString(R.string.Podcast27426_activity_title)).build());
        Intent intent = new Intent(Podcast27426_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Podcast27426_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Podcast27426_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Podcast27426_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast27426_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast27426_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Saving writes the expanded list to PLAYLIST_FILE, so a later LOAD of that file can use
        // it.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        ((ItemListeners) recyclerView.getAdapter()).setPlaylist(Podcast27426_PlaylistManager.getLastLoadedPlaylist());
    }

    @Override
    public void onStart() {
        super.onStart();
        String broadcast = Podcast27426_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The receiver is unregistered in onStop, so broadcasts sent while the screen was stopped
        // are missed; the adapter is refreshed here from the last loaded playlist.
        showPlaylist();
    }

    @Override
    public void onStop() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    @Override
    public void onTrackSelected(int position) {
        // The position goes out under the unprefixed key TRACK_INDEX.
        startActivity(new Intent(this, Podcast27426_Episode.class).putExtra("TRACK_INDEX", position));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.list_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
