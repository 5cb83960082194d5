/*
 * Owns one MediaPlayer at a time for the current playlist: each play releases the old player,
 * builds a new one from an asset, a local path, a cached download or the remote url, and prepares
 * it asynchronously; onPrepared starts it, onCompletion advances the list and onError retries
 * streams. Every state change passes through setState, which mirrors it into the playlist, runs a
 * once-a-second position broadcast while playing and announces it. A static instance lets playlist
 * managers hand reloaded copies over on the main thread, and a play request for another playlist
 * id waits until a copy with that id arrives.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist, started with the actions below and bound by the
 * screens through ServiceBinder. Its state goes out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ralsator.souratalkahfyasserdosari.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /** The cache file both screens keep their downloads in. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * A failing stream is replayed at most this many times; onPrepared resets the count.
     */
    private static final int MAX_RETRIES = 3;

    /** The running instance, which takes up reloaded copies of its playlist. */
    private static AudioService instance;

    public int retryCount;
    /** The track being prepared, played or paused, or -1. */
    public int trackIndex = -1;
    /**
     * Taken from play and start requests and echoed in every state broadcast; nothing else here
     * reads it.
     */
    public int playerType;
    public State state = State.Stopped;

    /**
     * Bound to the main looper, so position updates and takeUp's hand-overs run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared by releasePlayer; position, duration and seeking depend
     * on it.
     */
    private boolean prepared;
    /**
     * True while a remote track plays from its url rather than a cached file; only then does
     * onError retry.
     */
    private boolean streaming;
    private boolean resumeRequested;
    private boolean playlistUpdated;
    private int startPosition;
    /**
     * Id of a playlist asked for by a play request and not yet received, with pendingTrackIndex
     * the track to play from it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second only while playing; setState cancels it on every
            // change.
            if (state == State.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        takeUp(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takeUp(playlist);
    }

    /** Called on a manager's worker thread; the running service takes the copy on its own. */
    private static void takeUp(final Playlist playlist) {
        if (playlist == null) return;
        // Posted to the main looper, so instance is read on the same thread that sets and clears
        // it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) instance.onNewCopy(playlist);
            }
        });
    }

    private void onNewCopy(Playlist copy) {
        // A waiting request wins: the copy becomes the playlist and the waiting track starts from
        // the beginning.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(copy.id)) {
            pendingPlaylistId = null;
            setPlaylist(copy);
            play(pendingTrackIndex, 0);
        } else if (playlist != null && playlist.isSameAs(copy) && copy != playlist) {
            AudioItem current = getCurrentItem();
            int index = (current != null) ? copy.indexOfUri(current.url) : -1;
            if (index != -1) {
                copy.setCurrentIndex(index);
                // A stopped service keeps trackIndex at -1, as setState requires.
                if (state != State.Stopped) trackIndex = index;
            }
            // The copy takes over the current state so it stays in step as setState keeps the old
            // one.
            copy.state = state;
            playlist = copy;
        }
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item the playlist is on: the one playing, or the one chosen to play next. */
    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    /**
     * Both checks matter: prepared is cleared in releasePlayer before the player is released and
     * nulled.
     */
    public boolean isPrepared() { return prepared && player != null; }
    public boolean isStreaming() { return streaming && state != State.Stopped; }
    public boolean isPlayingLocal() { return !streaming && state != State.Stopped; }

    /** The position in milliseconds, or -1 when nothing is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == State.Stopped) return "";
        return (item.title != null && item.title.length() > 0) ? item.title : item.url;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public void setPlaylistUpdated(boolean playlistUpdated) {
        this.playlistUpdated = playlistUpdated;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        } else {
            // Before preparation the position is kept, and onPrepared seeks to it.
            startPosition = position;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Makes this the service takeUp forwards copies to; onDestroy clears it only if it still
        // points here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: play once its manager has loaded it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The caller's PendingIntent asks for the list to be loaded, and playback starts
                // when a copy with that id reaches onNewCopy; a cancelled intent drops the
                // request, while a missing one leaves it waiting.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && (index == -1 || index == trackIndex) && intent.getIntExtra(EXTRA_SEEK_TO, -1) == -1) {
                resume();
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The track at the playlist's current index after previous() plays from the start.
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Plays only when next reports true; otherwise the current playback carries on
                // untouched.
                if (playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // The system does not restart this service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Plays the track at index, or the list's current or first track for an invalid index. */
    private void play(int index, int position) {
        // An absent or empty playlist leaves the current player untouched.
        if (playlist == null || playlist.getCount() == 0) return;
        // Index -1 with the list on track 2 plays track 2; if the list's own index is also
        // invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // The old player goes first, and changed is worked out before trackIndex is overwritten so
        // TRACK_CHANGED is sent only for a new track.
        releasePlayer();
        boolean changed = index != trackIndex;
        trackIndex = index;
        playlist.setCurrentIndex(index);
        startPosition = position;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Reset for each source, so only a remote track without a usable cached copy counts as
            // streaming.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset urls are relative to the playlist's audio folder: folder "audio" and url
                // "a.mp3" open "audio/a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (item.isLocalFile()) {
                player.setDataSource(item.url);
            } else {
                String cached = getCachedPath(item.url);
                // A cached copy is used only when the cache marks the url downloaded and its file
                // still exists; otherwise the url is streamed.
                streaming = cached == null;
                player.setDataSource(streaming ? item.url : cached);
            }
            // Preparing is announced before prepareAsync, so listeners see it before Playing.
            setState(State.Preparing);
            if (changed) broadcastTrackChanged();
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The downloaded copy of a remote file, if the cache holds one. */
    private String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        if (cache != null && cache.isCached(url)) {
            String path = cache.getFilePath(url);
            if (new File(path).exists()) return path;
        }
        return null;
    }

    private void resume() {
        if (isPrepared()) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (state == State.Playing && isPrepared()) {
            player.pause();
            setState(State.Paused);
            // Sends the paused position once, since the periodic updates end with the state
            // change.
            broadcastPosition();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        // Stops the periodic broadcasts before the player they query is released.
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by a later play are ignored.
        if (mp != player) return;
        prepared = true;
        retryCount = 0;
        // A pending seek from play or seekTo is applied before start, then cleared so the next
        // prepare starts at 0 unless set again.
        if (startPosition > 0) player.seekTo(startPosition);
        startPosition = 0;
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        if (playlist != null) {
            // When next reports another track the list goes on; otherwise the service stops.
            if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                play(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        stop();
    }

    /** A stream that fails is tried again MAX_RETRIES times before the error is reported. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        // A stream failing four times in a row is replayed three times (retryCount 1, 2, 3) and
        // the fourth failure is reported; each retry starts again from 0.
        if (item != null && streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            play(trackIndex, 0);
            return true;
        }
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, (item != null) ? item.title : ""));
        broadcastManager.sendBroadcast(intent);
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // A stopped service is on no track; its playlist still knows the one it was on.
        if (newState == State.Stopped) trackIndex = -1;
        if (playlist != null) playlist.state = newState;
        handler.removeCallbacks(positionUpdater);
        // Any earlier schedule is cancelled first, so at most one position loop runs; it starts
        // one second after entering Playing.
        if (newState == State.Playing) handler.postDelayed(positionUpdater, 1000L);
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item goes as a Parcelable AudioItem extra; it is null when there is no
        // playlist.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        AudioItem item = getCurrentItem();
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        intent.putExtra(PREFIX + "extra.FILE", (item != null) ? item.url : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(intent);
    }
}
