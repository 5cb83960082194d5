/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * handleActionLoad, handleActionExpand or handleActionSave. Each step records a LoadStatus both in
 * a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * queries can read it without the service. The static lastLoadedPlaylist carries a load or expand
 * result into later EXPAND and SAVE requests, so those have nothing to work on until a LOAD
 * succeeds or setLastLoadedPlaylist is called. Cancellation arrives through onStartCommand on the
 * main thread, which sets a flag and cancels the loader or expander the worker thread is using.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for
 * handling asynchronous task requests in a service on a separate handler thread.
 */
public class Podcast27426_PlaylistManager extends IntentService {

    /**
     * Actions of the local broadcasts sent back: loaded, expanded and saved on success, plus the
     * not-loaded and general error actions below.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.action.CANCEL";
    private static final String ERROR_ACTION_PLAYLIST_NOT_LOADED = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by requests and broadcasts; being protected, other classes in the package
     * can read them from the broadcasts.
     */
    protected static final String EXTRA_PLAYLIST_ID = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_FILENAME = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.FILENAME";
    /**
     * Extras carried only by request intents: resource ids of the string arrays used for
     * expansion, the staleness limit for a load, and whether to save after expanding.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives any one service instance and is reachable by other classes through
     * the getter and setter below.
     */
    private static Playlist lastLoadedPlaylist = null; // used to pass the last loaded/saved/expanded playlist around
    private volatile Playlist.PlaylistLoader loader; // hold onto a single instance of the PlaylistLoader so we can access it from onDestroy() and onStartCommand()
    private volatile LoadStatus loadStatus = LoadStatus.UNKNOWN; // hold onto the last loading status so we can report it in broadcasts
    private volatile Playlist.PlaylistExpander expander; // hold onto a single instance of the PlaylistExpander so we can access it from onDestroy() and onStartCommand()
    /**
     * Never cleared once set, so later LOAD and EXPAND requests handled by this same instance are
     * also treated as cancelled.
     */
    private volatile boolean cancelRequested; // set by the cancel action; checked after load() and expand()
    private static final String EXTRA_TITLES_RES_ID = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.TITLES_RES_ID";
    private LocalBroadcastManager broadcastManager; // hold onto the LocalBroadcastManager so we only create 1 instance of it

    public Podcast27426_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast27426_PlaylistManager");
    }

    /**
     * Shared leading part of the ACTION_ and BROADCAST_ action strings above; the EXTRA_ keys use
     * a different prefix.
     */
    public static String getActionPrefix() { return "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager."; }

    /**
     * Builds an explicit LOAD request for this service; onHandleIntent rejects it if the filename
     * is null or empty.
     */
    static Intent getActionLoadIntent(Context context, String fileNameToOpen) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileNameToOpen);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // passing max_age_millisecs of 0 means we always load it from the raw file, regardless of whether we've loaded it before
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get instance of localbroadcastmanager so we only create it once per instance of the service
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Reads the persisted status so callers without a reference to the service can query it; an
     * absent key gives UNKNOWN, and a stored string that is not a LoadStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static LoadStatus getLoadStatus(ContextWrapper c) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences( "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager", c.MODE_PRIVATE );
        if (prefs != null && prefs.contains("STATUS"))
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Updates both the in-memory copy used in broadcasts and the persisted copy read by
     * getLoadStatus; going through this keeps the two in agreement.
     */
    private void setLoadStatus(LoadStatus status) {
        this.loadStatus = status;
        setLoadStatus( "STATUS", status );
    }

    private void setLoadStatus( String key, LoadStatus status ) {
        SharedPreferences prefs = this.getSharedPreferences( "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager", this.MODE_PRIVATE );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is already stored when the
                // broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * True while a LOAD or an EXPAND request is in progress.
     */
    static boolean isLoading(ContextWrapper c) {
        LoadStatus status = getLoadStatus(c);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, since an EXPAND request may end by saving its result.
     */
    static boolean isSaving(ContextWrapper c) {
        LoadStatus status = getLoadStatus(c);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getLoadStatus(c) == LoadStatus.EXPANDING;
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    /**
     * Lets other classes place a playlist for a later EXPAND or SAVE request to use.
     */
    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // don't interrupt the saving thread -- if it's running let it run so the file is saved
        if (this.loadStatus != LoadStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled the same way onStartCommand does it, but only while it is
        // still expanding or building.
        if (expander != null) {
            if (expander.isExpanding() || expander.isBuilding())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so requests queued after a LOAD see its
     * result in lastLoadedPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status stays LOADING until handleActionLoad replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING.
                setLoadStatus(LoadStatus.LOADING);
                final String fileNameToOpen = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a one-day limit applies; getActionLoadIntent always passes 0,
                // which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default max age is one day
                if (fileNameToOpen != null && !"".equals(fileNameToOpen)) {
                    Playlist newPlaylist = handleActionLoad(fileNameToOpen, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back; a cancel flag on this
                    // service, the loader or the expander each counts.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) { // loading or expanding was cancelled
                        setLoadStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileNameToOpen, null);
                    } else if (newPlaylist != null) {// successfully loaded!
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so getLastLoadedPlaylist already returns
                            // this playlist when the id goes out.
                            lastLoadedPlaylist = newPlaylist;
                            AudioService.onPlaylistLoaded(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileNameToOpen);
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING if the loader failed without throwing.
                        broadcastIntent.setAction(ERROR_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra( EXTRA_STATUS, this.loadStatus.name() );
                        broadcastIntent.putExtra( EXTRA_FILENAME, fileNameToOpen );
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // no file name was given
                    // A null filename is left out of the error broadcast, because broadcastError
                    // skips null values.
                    setLoadStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileNameToOpen, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setLoadStatus(LoadStatus.EXPANDING);
                Playlist playlistToExpand = getLastLoadedPlaylist();
                if (playlistToExpand != null) { // there was an existing playlist in memory
                    String playlistId = playlistToExpand.id;
                    // A missing resource id reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; handleActionSave then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileNameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // Checked before expanding, so a cancel that arrived while this request was
                    // queued skips the work.
                    if (cancelRequested) { // the user pressed the stop button
                        setLoadStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        expandedPlaylist = handleActionExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancel during expansion is reported even if build() still returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setLoadStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {// successfully expanded the playlist
                        setLoadStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            lastLoadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving after the EXPANDED broadcast moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            handleActionSave(expandedPlaylist,fileNameToSave);
                        }
                    } else {
                        setLoadStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // there was no existing playlist in memory
                    // No playlist in memory, so the error broadcast carries only the status.
                    setLoadStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setLoadStatus(LoadStatus.SAVING);
                // Saves whatever the last LOAD or EXPAND produced; if that is null,
                // handleActionSave reports ERROR_SAVING.
                handleActionSave(getLastLoadedPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Opens the file, checks its age against maxAgeMillisecs and only then reads the playlist;
     * returns null on cancel, failure, staleness or exception, leaving the reason in loadStatus.
     */
    private Playlist handleActionLoad(String fileNameToOpen, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while open or read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long curTimeMillisecs = 0;
            try {
                curTimeMillisecs = System.currentTimeMillis();
                loader.open(this, fileNameToOpen);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // the load was interrupted, so return no playlist
                } else {
                    // With the default limit of 86,400,000 ms, a file stamped 172,800,000 ms ago
                    // is STALE and not read; a timestamp in the future gives a negative age and is
                    // STALE too; a limit of 0 skips the check.
                    long playlistAgeMillisecs = curTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setLoadStatus(LoadStatus.STALE);
                        return playlist; // return null
                    } else {
                        playlist = loader.read(this);
                        setLoadStatus(LoadStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e1) {
                setLoadStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setLoadStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist from the last loaded one's id, title and metadata plus tracks from
     * four string-array resources; returns null if there is no playlist or no Resources.
     */
    private Playlist handleActionExpand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlistToExpand = getLastLoadedPlaylist();
        Resources r = this.getResources();
        if (playlistToExpand != null && r != null) {
            // Kept in the field so a cancel from onStartCommand or onDestroy can reach it during
            // addTracks or build.
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (expander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                // Metadata is copied over so the expanded playlist keeps the loaded one's
                // description, image, author and link.
                expander.description = playlistToExpand.description;
                expander.imageUri = playlistToExpand.imageUri;
                expander.author = playlistToExpand.author;
                expander.link = playlistToExpand.link;
                return expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return null;
    }

    /**
     * Writes the playlist to the named file; success returns early after SAVED, while a null
     * playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void handleActionSave( Playlist playlist, String fileNameToSave ) {
        if (playlist != null && fileNameToSave != null && !"".equals(fileNameToSave)) {
            setLoadStatus(LoadStatus.SAVING);
            // Replacing the loader field lets onDestroy see the writer, and onDestroy leaves it
            // running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this,fileNameToSave);
                setLoadStatus(LoadStatus.SAVED);
                broadcastSavedPlaylist( fileNameToSave );
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setLoadStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileNameToSave, null);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set first so the worker's checks after load and expand see the cancel even if
                // the loader or expander has already finished.
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Ends the service; onDestroy then cancels any loader or expander still reading,
                // writing, expanding or building.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tells receivers which file was written.
     */
    private void broadcastSavedPlaylist( String fileNameToSave ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_FILENAME, fileNameToSave );
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when given, so a cancelled EXPAND sends just the status and the playlist id.
     */
    private void broadcastError( String fileName, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ACTION_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_STATUS, this.loadStatus.name() );
        if (fileName != null) {
            broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
