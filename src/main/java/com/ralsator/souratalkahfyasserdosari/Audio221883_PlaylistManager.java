/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the work from the intent's
 * action. loadPlaylist and savePlaylist go through a PlaylistLoader, and expansion builds a new
 * playlist with a PlaylistExpander from four string-array resources. The resulting playlist goes
 * into the static currentPlaylist, which later expand and save requests read, and is also handed
 * to AudioService. setStatus mirrors progress into shared preferences so other components can poll
 * it with readStatus and the is* helpers, while a cancel request sets flags from onStartCommand
 * that the worker checks once its current step ends.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ralsator.souratalkahfyasserdosari.Playlist.PlaylistExpander;
import com.ralsator.souratalkahfyasserdosari.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221883_PlaylistManager extends IntentService {
    /**
     * All four action strings share ACTION_BASE. The extras below are built from a separate
     * prefix, so action names and extra keys do not overlap.
     */
    private static final String ACTION_PREFIX = "com.example.souratalkahfyasserdosari.Audio221883.";
    private static final String ACTION_BASE = ACTION_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE +"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE +"action.CANCEL";
    
    private static final String EXTRA_PREFIX = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These are sent only through the LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must register with that manager in the same process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * One key in this preferences file holds the name of the most recent LoadStatus.
     */
    private static final String PREFS_NAME = "com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. It is written by successful loads and expands
     * and read by later expand and save requests and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are written from onStartCommand and onDestroy on the main thread and read by
     * the worker thread in onHandleIntent, hence volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Returns the base shared by every action string rather than the shorter ACTION_PREFIX, so
     * callers can match this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * The service writes the status to shared preferences, and other components read it here, so
     * they see the service's progress without binding to it. The status name is parsed with
     * valueOf, so a stored string that is not a LoadStatus name throws
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Until the service has stored a status, the key is absent and UNKNOWN is returned.
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * An expand request counts as loading here and as saving in isSaving, because it may end by
     * saving when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio221883_PlaylistManager() {
        super("Audio221883_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A load intent built without
     * this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio221883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares the loader's timestamp with the allowed age, and reads only when
     * fresh. It returns null for stale, missing, unreadable, failed or cancelled files, and sets
     * the matching status except on the failed or cancelled paths, where the caller's status is
     * kept.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000,
                    // which exceeds the limit, so STALE is set and null is returned. A timestamp
                    // in the future gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                    }
                }
            }

            catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * Saves playlist in a file at filename.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        // A null playlist, null filename or empty filename is reported as ERROR_SAVING without
        // touching the loader.
        if(playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }

        else {
            setStatus(LoadStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.write(this, filename);
                    // Status becomes SAVED before the broadcast, so a receiver that calls
                    // readStatus sees the final state.
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if(error) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status, which the broadcasts read, and the stored status, which other
     * components poll, in step.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * The status extra comes from the current field, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the worker thread waits until the status is
                // stored before it continues.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //tell the loader to stop
        if(status != LoadStatus.SAVING) {
            // While status is SAVING the loader is left alone; otherwise a loader that is still
            // reading or writing is marked cancelled.
            if(loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        //tell the expander to stop
        if(expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so pollers see progress even when the filename check
                // below fails.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Load intents without the extra default to a one-day maximum age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading ends, so a cancel that arrives mid-read
                // wins over any playlist already returned. In that case currentPlaylist and
                // AudioService are left unchanged and only an error is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        //notify that currentPlaylist has changed

                        if(loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist and AudioService are updated before the broadcast is
                            // sent, so receivers that call getCurrentPlaylist get the new
                            // playlist.
                            Audio221883_PlaylistManager.currentPlaylist = loadedPlaylist;
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                    else {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final String playlistId;

                setStatus(LoadStatus.EXPANDING);
                // Takes a local copy of the static field, so the whole expansion works on one
                // source playlist even if currentPlaylist changes meanwhile.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = srcPlaylist.id;
                // Each id defaults to 0. Resources.getStringArray throws NotFoundException for an
                // id that does not exist, so callers must supply all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off even when the flag is set. A null filename
                // still lets the flag through, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent was handled stops expansion before any
                // resources are read.
                if(cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    if(srcPlaylist != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            expander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = srcPlaylist.artist;
                                expander.genre = srcPlaylist.genre;
                                expander.album = srcPlaylist.album;
                                expander.artwork= srcPlaylist.artwork;
                                // The new playlist keeps the source's id, title, artist, genre,
                                // album and artwork, and takes its tracks from the four parallel
                                // arrays.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that reaches the expander while it is building wins over any playlist
                // it returned, leaving currentPlaylist unchanged.
                if(expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast all get the newly built one.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio221883_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the expanded broadcast. A save failure is
                        // reported separately as ERROR_SAVING and does not undo the expansion.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here first covers the path
                // where savePlaylist rejects its input and goes straight to ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                //DO THIS IN onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel sets these flags while the worker
        // thread is still busy with an earlier intent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the cancel intent, so it also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
