/*
 * Shows one podcast episode from the last loaded playlist and lets the user play, pause, seek,
 * rewind, stop, download, cancel, delete or share it. onStart binds to the audio playback service
 * and the audio cache service and registers three local broadcast receivers, and onStop undoes all
 * of this, so the service references are only usable between those two callbacks. showTrack fills
 * the detail views for the index it stores in trackIndex, and most other methods work from that
 * index and the URL of its playlist item, which is also the key the cache service uses. Broadcasts
 * from the services drive the seek bar, play/pause buttons, status text and download menu items.
 * User actions reach the services by direct calls while bound, or otherwise by startService
 * intents.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27426_Episode extends AndromoActivity {

    // Makes the current time text blink while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The blinker calls this repeatedly while playback is paused. The null check is needed
            // because currentTimeView is only found lazily by setCurrentTimeText.
            if (currentTimeView != null) {
                // Shows the view when the flag is set and then flips the flag, so successive ticks
                // alternate between visible and invisible. stopBlinking forces the view back to
                // visible, whichever phase the blinker stopped on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * These view references are looked up lazily with findViewById and kept. onStop clears
     * statusView and seekBar, so both are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView statusView;

    /**
     * Position of Podcast27426 in the parent class list, found in onCreate, or -1 if no entry
     * matches. showTrack passes it to TitleHelper.getActivityName.
     */
    int activityIndex = -1;

    /**
     * Taken from Podcast27426_PlaylistManager's last loaded playlist or adopted from the audio
     * service when it connects. It can stay null, so every reader checks it first.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 until showTrack accepts an index.
     * onSaveInstanceState stores it under "Track" so a recreated activity shows the same episode.
     */
    private int trackIndex = -1;
    /**
     * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShare = false;

    /**
     * Set in onCreateOptionsMenu and null before the menu exists, so every method that toggles
     * their visibility checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * cacheService is non-null only while connected. cacheStarting is set from bindService until
     * onStop, and stops onStart from binding a second time before the connection arrives.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static, so it is shared by all instances of this screen. onStart refreshes it from the
     * external storage state each time.
     */
    private static boolean downloadEnabled;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Used only to delay restoring the status text after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * textColor starts at a fixed default and is replaced when the toolbar theme or a palette
     * swatch supplies a color.
     */
    private int toolbarColor;
    private int textColor = 0xdfffffff;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    @SuppressWarnings("UnusedDeclaration")
    public String[] getParentClassNamesArray() {
        // Returns the same class list that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is left to the shared ParentChecker, keyed by
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27426_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which runs after onCreate, registers all three
        // receivers through it, and onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27426_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of View.NO_ID keeps the inflated layout's own root id.
            // onToolbarSwatchReady finds it as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the stub is hidden instead of leaving an empty
            // placeholder.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up once. Tapping play or pause calls playTrack or pausePlayback,
        // and a long press on either button or the buttons area opens onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find this activity's position in its parent's class list.
        if (activityIndex == -1) {
            // Compares each short class name, prefixed with the package name and a dot, against
            // Podcast27426's full name. If the second entry matches, activityIndex becomes 1; if
            // none matches it stays -1. The break only leaves the inner loop, and there is a
            // single array here.
            int[] parentArrayIds = { R.array.activity_000_classes };
            for (int parentArrayId : parentArrayIds) {
                String[] classes = getResources().getStringArray(parentArrayId);
                String packagePrefix = getPackageName() + ".";
                int position = 0;
                for (String cls : classes) {
                    String className = packagePrefix + cls;
                    if (Podcast27426.class.getName().equals(className)) {
                        activityIndex = position;
                        break;
                    }
                    ++position;
                }
            }
        }

        // The restored index is shown at once only if a playlist is already present; otherwise
        // onStart shows it, because trackIndex is no longer -1 by then.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Runs only when a playlist exists but no track has been restored. It then takes the
        // TRACK_INDEX extra from the launching intent and reloads the playlist before showing that
        // track.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27426_PlaylistManager.getLastLoadedPlaylist();
                showTrack(track);
            }
        }

        // The ad is placed into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to resolve the text color from the toolbar theme before any
        // palette swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 means no swatch color, in which case the control and header backgrounds
        // are left unchanged and only the text color is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * Passing -1 resolves the color from the toolbar_theme attribute. If that attribute does not
     * resolve (id 0), the previously stored color is kept, so the default field value or an
     * earlier swatch still applies. Any other value is stored as the new color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.textColor(ThemeAttrs.themedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // From here on the stored color is used, so the tint is the same whether it came from the
        // argument, the theme or the previous value.
        textColor = this.textColor;

        ImageView p;
        p = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces the icon's pixels with the color while keeping the icon's shape, so the
        // play and pause glyphs take the text color.
        if (p != null)
            p.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.pause);
        if (p != null)
            p.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(textColor);

        if ((t = (TextView) findViewById(R.id.status_text)) != null)
            t.setTextColor(textColor);

        if ((t = (TextView) findViewById(R.id.time_total)) != null)
            t.setTextColor(textColor);

        if ((t = (TextView) findViewById(R.id.track_text)) != null)
            t.setTextColor(textColor);

        if ((t = (TextView) findViewById(R.id.date_text)) != null)
            t.setTextColor(textColor);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cache state is saved before unbinding, while cacheService may still point at the bound
        // service.
        AudioCacheService.saveCache(this, cacheService);
        // Unbinds only when a bind is done or pending, because unbindService throws
        // IllegalArgumentException for a connection that was never bound. Resetting both flags
        // lets the next onStart bind again.
        if (audioBound || audioStarting) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarting = false;
            audioService = null;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }

        // Each receiver is unregistered and set to null so that onStart creates and registers it
        // exactly once more. This keeps registrations paired with onStart and onStop.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing seekBar also stops progressUpdater, which returns when seekBar is null. Both
        // views are found again on demand.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A playlist is fetched only if none is held yet. The stored trackIndex wins over the
        // intent's TRACK_INDEX extra, and an extra of -1 shows nothing.
        if (playlist == null)
            playlist = Podcast27426_PlaylistManager.getLastLoadedPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // This preference decides what a tap on play does in playTrack: stream directly or
        // download first.
        playerType = PodcastPreferences.getPlayerType(this);
        // Downloads go to external storage, so they are offered while it is mounted.
        downloadEnabled = StorageUtils.isExternalStorageAvailable();

        // Binds only when neither bound nor already binding. The START action and player type
        // extra go with the bind intent, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!audioBound && !audioStarting) {
            audioStarting = true;
            Intent intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarting) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it. A started service lives until it is stopped.
            cacheStarting = true;
            Intent intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            // When the connection survived, the same file switch and merge that onServiceConnected
            // performs is repeated here, because no new connection callback will arrive.
            if (cacheService != null) {
                cacheService.switchToFile("audio_cache.dat");
                cacheService.mergeCache("Podcast27426_cache.dat");
            }
        }

        // Listens for playback state, position, track change and error broadcasts from the audio
        // service. These are local broadcasts, so only this app's components can deliver them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfyasserdosari.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for progress, completion, cancel and error broadcasts from the file downloader.
        // Each handler acts only on events for the current file.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Listens for cache events. onReceive compares the action against each name it handles and
        // ignores all others.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // If the audio service is not bound yet this returns at once, and audioConnection calls
        // updateSeekBar again once the service connects.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart see the new extras. The newest
            // loaded playlist replaces the current one only if it exists, and a TRACK_INDEX of -1
            // leaves the shown track unchanged.
            setIntent(intent);
            Playlist newPlaylist = Podcast27426_PlaylistManager.getLastLoadedPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-current is offered only when this playlist is the one loaded in the audio
                // service, it has a current track, and that track is not the one shown. Example:
                // service on index 4 while index 2 is shown shows the item.
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(
                        activePlaylist &&
                        curTrack != -1 &&
                        curTrack != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String current = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote tracks not yet in the cache. Download also
            // needs a status other than queued, downloading, downloaded or playing; cancel needs
            // queued or downloading.
            boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(current);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(current));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(current));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFileName()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so that updateCacheMenuItems and updateGotoItem can toggle
        // visibility later without the Menu object.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                //noinspection deprecation
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Hands off to the base class overload that takes the inflater and a flag, after this
        // screen's items are in place.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String title;
        String extraText;

        int id = item.getItemId();

        switch (id) {
            default:
                return super.onOptionsItemSelected(item);

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index, which is the track the service is on
                    // when this playlist is active. A toast explains when there is no current
                    // track or no playlist.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.download:
                // When bound, the download is started by a direct call. Otherwise a DOWNLOAD
                // intent with the URL and autoplay false starts the cache service, which then
                // downloads without playing.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                }
                else {
                    intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound service. With no binding nothing happens, though the
                // item is still consumed.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileName());
                }
                else {
                    intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Seeks only when this playlist is the active one. The saved progress of the
                // playlist's current item is reset to 0, while the seek bar moves only if the
                // shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            cacheService.setProgress(track.url, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // STOP goes to the audio service by intent, and only when this playlist is the one
                // it has loaded.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share: {
                String shareText = "";
                title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String episodeTitle = track.title;
                        String episodeNumber = track.episodeNumber;
                        String episodeSeason = track.season;
                        String episodeDate = track.pubDate;
                        // Optional number, season and publication date are joined into a
                        // parenthesised suffix after the title, separated by commas. Example:
                        // title "Ep", number "12" and season "2" with no date give "Ep (12, 2)",
                        // and the track URL is appended after a space.
                        boolean haveNumber = episodeNumber != null && episodeNumber.length() > 0;
                        boolean haveSeason = episodeSeason != null && episodeSeason.length() > 0;
                        boolean haveDate = episodeDate != null && episodeDate.length() > 0;
                        if (haveNumber || haveSeason || haveDate) {
                            String text = episodeTitle + " (";
                            if (haveNumber) {
                                text += episodeNumber;
                                if (haveSeason) {
                                    text += ", " + episodeSeason;
                                }
                                if (haveDate) {
                                    Date d = DateParser.parse(episodeDate);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveSeason) {
                                text += episodeSeason;
                                if (haveDate) {
                                    Date d = DateParser.parse(episodeDate);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date d = DateParser.parse(episodeDate);
                                if (d != null) {
                                    text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeTitle = text + ")";
                        }
                        shareText = episodeTitle + " " + track.url;
                    }
                    // With a playlist present, the composed text replaces the activity title.
                    // Without one, the share text falls back to the window title.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final text is the listening_to string formatted with that title, sent as
                // plain text to any app that accepts ACTION_SEND.
                extraText = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                return true;
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and serviceRef.get() can yield null,
            // which is why cacheService is checked again below. cacheBound is set even in that
            // case.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it. onStart repeats the same pair when the connection is already up.
                cacheService.switchToFile("audio_cache.dat");
                cacheService.mergeCache("Podcast27426_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Shows the cached status of the shown episode before deciding whether to
                        // restore its saved position.
                        updateCacheStatus(track.url);

                        /* If we're in the middle of playback and we are really
                         * playing audio from this track, we should leave it
                         * alone. Otherwise, restore the saved position in the
                         * cache metadata. */
                        boolean alreadyPlaying = audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!alreadyPlaying)
                            restoreProgress(track.url);
                    }
                    // The menu can only reflect cache state now that the service is bound, so the
                    // menu items are refreshed here.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private CacheItem.Status getCacheStatus(String fileName) {
        // Returns NONE when the cache service is not bound, so callers treat an unbound cache the
        // same as an unknown file.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null)
            status = cacheService.getStatus(fileName);
        return status;
    }

    private void restoreProgress(String fileName) {
        if (cacheService != null) {
            // Only positive saved positions are applied. A position of 0 or less leaves the seek
            // bar as it is, for example at 0 after resetSeekBar.
            int position = cacheService.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.formatMillis(position));
            }
        }
    }

    private boolean isCurrentFile(String fileName) {
        // A null or empty name never matches, so broadcasts without a file name are ignored even
        // when no track is shown and getCurrentFileName returns an empty string.
        return !(fileName == null || fileName.length() <= 0) && fileName.equals(getCurrentFileName());
    }

    private String getCurrentFileName() {
        // Returns an empty string when there is no playlist or no item at trackIndex. Otherwise
        // the track URL is returned, which is the key the cache and downloader services use for
        // the file.
        String fileName = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                fileName = track.url;
        }
        return fileName;
    }

    private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getStatus(fileName);
            setStatusView(status);
        }
    }

    private SeekBar getSeekBar() {
        // Callers check this result for null and then use the seekBar field directly, relying on
        // this call having filled it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar. playTrack sends this value as SEEK_TO, so playback
        // starts where the seek bar is.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five audio service actions registered in onStart. Each branch checks
            // that the event concerns the shown track before it touches the UI.
            String action = intent.getAction();

            if ("com.ralsator.souratalkahfyasserdosari.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralsator.souratalkahfyasserdosari.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.ralsator.souratalkahfyasserdosari.extra.CURRENT_ITEM");

                // Acts only when the broadcast comes from player type 2, the playlist's current
                // index is the shown track, and the broadcast item equals the playlist's current
                // item. Enum.valueOf throws for a null or unknown state name.
                if (playerTypeId == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    AudioService.State newState = AudioService.State.valueOf(state);
                    setPlayPauseVisible(newState == AudioService.State.Playing);

                    if (newState == AudioService.State.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // When playing, the cache status such as DOWNLOADED is shown if the cache
                        // knows the file, otherwise PLAYING.
                        setStatusView(getStatusOrDefault(getCurrentFileName(), CacheItem.Status.PLAYING));
                    }
                    else if (newState == AudioService.State.Paused) {
                        startBlinking();
                        setStatusView(CacheItem.Status.PAUSED);
                    }
                    else if (newState == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusView(getStatusOrDefault(getCurrentFileName(), CacheItem.Status.STOPPED));
                    }
                    else if (newState == AudioService.State.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            // "Buffering" is shown only for a remote track that is not cached,
                            // since a local or cached file needs no network.
                            if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isCached(currentTrack.url))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    // Any state change for another track or player resets the seek bar, shows the
                    // play button and stops blinking. Example: the service moves to track 3 while
                    // track 2 is shown.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            }
            else if ("com.ralsator.souratalkahfyasserdosari.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralsator.souratalkahfyasserdosari.extra.FILE");
                // Moves the seek bar and time text to the reported position and also stores it in
                // the cache. This stored position is what restoreProgress and updateSeekBar use
                // when the episode is shown again.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.ralsator.souratalkahfyasserdosari.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatMillis(position));
                    }

                    if (cacheService != null)
                        cacheService.setProgress(fileName, position);
                }
            }
            else if ("com.ralsator.souratalkahfyasserdosari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Unused.
            }
            else if ("com.ralsator.souratalkahfyasserdosari.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", -1);
                // Follows the service to its new track. A missing extra gives -1, and showTrack
                // then returns without changing anything when the playlist has no item there.
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            }
            else if ("com.ralsator.souratalkahfyasserdosari.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while bound to the audio service.
                    setStatusView(CacheItem.Status.ERROR);
                }
            }
        }
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service's track index.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // True only when the service is bound, has this playlist loaded, and is on the shown
        // index.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.Status status = cacheService.getStatus(filename);
        return status == CacheItem.Status.DOWNLOADING;
    }

    private boolean isDownloadable(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.Status status = cacheService.getStatus(filename);
        // Any other status, NONE included, allows a download. An unbound cache service never does.
        return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.Status status = cacheService.getStatus(filename);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    private void stopBlinking() {
        // Visibility is restored because the blinker may stop in its hidden phase. Nothing happens
        // until the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Exactly one of the two buttons is shown. The buttons area forwards taps to pause while
     * playing and to play otherwise, so it always does the opposite of the current state.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pauses only if the service is playing the shown track of this playlist. The cache
            // status becomes PAUSED first, and then the PAUSE intent is sent.
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (alreadyPlaying) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFileName(), CacheItem.Status.PAUSED);
                startService(new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private void playTrack(PlayerType playerType) {
        // Nothing happens without a playlist or when selectTrack refuses the index.
        if (playlist == null || !playlist.selectTrack(trackIndex))
            return;

        if (audioService != null) {
            // Gives the service this playlist with player type 2 before the PLAY intent, marking
            // it as updated.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistUpdated(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;

        // Local files and assets play at once. Remote tracks go through the cache, while content
        // URIs and other non-remote items return without playing.
        if (!track.isLocalFile() && !track.isAsset()) {
            if (track.isContentUri() || !track.isRemote())
                return;

            // A remote track cannot be played or downloaded without the bound cache service, so a
            // toast explains and nothing else happens.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // A cached remote track plays from the cache. Its progress entry is first set to the
            // seek bar position so that cache and player agree on where playback starts.
            if (cacheService.isCached(track.url)) {
                Intent intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.SEEK_TO", position);
                cacheService.setProgress(track.url, position);
                // Shows STREAMING when the service is already streaming this same file, otherwise
                // PLAYING.
                setStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                startAudioService(intent);
            }
            else if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.SEEK_TO", position);
                cacheService.setProgress(track.url, position);
                setStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal()
                        ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                startAudioService(intent);
            }
            else if (isDownloadable(track.url)) {
                String fileName = track.url;
                if (fileName != null && fileName.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        cacheService.setProgress(track.url, getSeekPosition());
                        // A false result from download means the download could not start, and a
                        // toast reports it.
                        if (!cacheService.download(fileName, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else {
            Intent intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.SEEK_TO", position);
            if (cacheService != null)
                cacheService.setProgress(track.url, position);
            setStatusView(CacheItem.Status.PLAYING);
            startAudioService(intent);
        }
    }

    @SuppressWarnings("deprecation")
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps use the player type read from preferences in onStart. The stream context item
            // instead forces STREAM.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    };

    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the seek bar is cleared in onStop or the service
            // disconnects.
            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                // Only the seek bar of the track the service is on is updated; other tracks keep
                // their restored position.
                boolean isCurrentTrack = activePlaylist && audioService.trackIndex == trackIndex;

                if (isCurrentTrack) {
                    int seek = audioService.getPosition();
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormat.formatMillis(seek));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Reposts itself one second later only while playing, so a pause or stop ends the
                // loop until updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setStatusView(CacheItem.Status status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY show as an empty status line; any other status shows its display
            // text.
            if (status != CacheItem.Status.STOPPED && status != CacheItem.Status.READY) {
                statusView.setText(status.getDisplayText(this));
            }
            else {
                statusView.setText("");
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void updateCacheMenuItems() {
        // Only items whose visibility actually changes are touched. The menu is invalidated once
        // at the end, and only if something changed, so onPrepareOptionsMenu runs again.
        boolean changed = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        else {
            String current = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote tracks that are not fully cached, delete
            // only to remote tracks that are.
            boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(current);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = downloadable && isDownloadable(current);
                if (visible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while the status is DOWNLOADING.
                boolean show = downloadable && isDownloading(current);
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = item != null && item.isRemote() && cacheService.isCached(getCurrentFileName());
                if (visible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            // Visible when a track is shown, the service has this playlist, and the playlist's
            // current index differs from trackIndex.
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private CacheItem.Status getStatusOrDefault(String fileName, CacheItem.Status defaultStatus) {
        // Returns the cache status when the cache knows the file, else the given default. Example:
        // a downloaded file that starts playing shows DOWNLOADED rather than PLAYING.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null)
            status = cacheService.getStatus(fileName);
        return status != CacheItem.Status.NONE ? status : defaultStatus;
    }

    private void updatePlaybackUi() {
        // Only the track the service is on takes its state; another keeps its restored position.
        if (isPlayingCurrentTrack()) {
            // Mirrors the same state handling as the STATE_CHANGED broadcast, but reads the state
            // straight from the service.
            setPlayPauseVisible(audioService.isPlaying());

            AudioService.State state = audioService.getState();
            if (state == AudioService.State.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusView(getStatusOrDefault(getCurrentFileName(), CacheItem.Status.PLAYING));
            }
            else if (state == AudioService.State.Paused) {
                startBlinking();
                setStatusView(CacheItem.Status.PAUSED);
            }
            else if (state == AudioService.State.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusView(getStatusOrDefault(getCurrentFileName(), CacheItem.Status.STOPPED));
            }
            else if (state == AudioService.State.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isCached(currentTrack.url))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateSeekBar() {
        // Always looks the seek bar up again, which refills the field after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrentTrack = activePlaylist && audioService.trackIndex == trackIndex;

        // When the service has prepared the shown track, the bar's maximum, position and total
        // time come from the player. The one-second progress loop starts if it is playing.
        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int seek = audioService.getPosition();
            if (seek > 0) {
                seekBar.setProgress(seek);
                setCurrentTimeText(TimeFormat.formatMillis(seek));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0)
                setTotalTimeText(TimeFormat.formatMillis(duration));
            else
                setTotalTimeText("0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Otherwise the position saved in the cache for the shown track is used, or 0 if
            // nothing positive is saved.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                int position = cacheService.getProgress(item.url);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on each call. A drag by the user seeks the service only if it
        // is on the shown track, but the position is always stored in the cache, so a later play
        // starts there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean byUser) {
                if (byUser && audioService != null) {
                    boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = activePlaylist && audioService.trackIndex == trackIndex;

                    if (isCurrentTrack) {
                        audioService.seekTo(position);
                    }

                    setCurrentTimeText(TimeFormat.formatMillis(position));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileName(), position);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Ends with the play/pause buttons matching whether the shown track is the one playing.
        boolean inPlayingState = audioService.isPlaying() && isCurrentTrack;
        setPlayPauseVisible(inPlayingState);
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time text is reset even when the seek bar cannot be found.
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String textToDisplay) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(textToDisplay);
    }

    private void setTotalTimeText(String textToDisplay) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(textToDisplay);
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
    private void showTrack(int index) {
        // Returns without changing trackIndex when there is no playlist or no item at the index,
        // so the previously shown track stays.
        if (playlist == null)
            return;

        AudioItem track = playlist.getItem(index);
        if (track == null)
            return;

        trackIndex = index;

        String trackTitle = track.title;
        String trackDescription = track.description;
        String trackDate = "";
        if (track.pubDate != null && track.pubDate.length() > 0) {
            Date published = DateParser.parse(track.pubDate);
            Date now = new Date();
            if (published != null) {
                // A parseable date is shown relative to now with minute resolution and abbreviated
                // months. An unparseable one is shown as the raw string.
                trackDate = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
            else {
                trackDate = track.pubDate;
            }
        }

        TextView t = null;

        if ((t = (TextView) findViewById(R.id.title_text)) != null)
            t.setText(trackTitle);

        t = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shows the position one-based. Example: index 0 of a 10-item playlist is formatted
            // with 1 and 10.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.getCount());
            if (t != null) {
                t.setText(trackString);
                t.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (t != null)
                t.setVisibility(View.GONE);
        }

        t = (TextView) findViewById(R.id.date_text);
        if (trackDate != null && trackDate.length() > 0) {
            if (t != null) {
                t.setText(trackDate);
                t.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (t != null)
                t.setVisibility(View.GONE);
        }

        t = (TextView) findViewById(R.id.description_text);
        if (t != null)
            t.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        String artistName = "";
        if (artistName.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }


        updateCacheStatus(track.url);

        CacheItem.Status status = getCacheStatus(track.url);
        // The download progress bar stays only while the file is downloading. PROGRESS broadcasts
        // make it visible again.
        if (status != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(track.url);
        // track.duration is in seconds while the seek bar works in milliseconds. Example: 125
        // gives a maximum of 125000. updateSeekBar later uses the player's duration if the track
        // is prepared.
        if (track.duration > 0) {
            setTotalTimeText(TimeFormat.formatSeconds(track.duration));
            if (getSeekBar() != null)
                seekBar.setMax(track.duration * 1000);
        }

        // These run after trackIndex is set because each reads it to decide what to show.
        updateGotoItem();
        updateCacheMenuItems();
        updatePlaybackUi();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(TitleHelper.getActivityName(this, activityIndex)).append(")");
    }

    private void hideDownloadProgress() {
        // The bar is looked up once and kept. The downloader receiver shows it while progress is
        // below the total.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Non-null only while the audio service is connected. onStop and onServiceDisconnected clear
     * it.
     */
    private AudioService audioService;

    /**
     * Same handshake as the cache flags: audioStarting covers the time from bindService until
     * onStop, and audioBound is set once a live service arrives.
     */
    private boolean audioBound;
    private boolean audioStarting;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the reference yields no service, the method returns with audioBound still false
            // and audioStarting still true, so onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null)
                return;

            audioBound = true;

            // The seek bar can now read the player's position and duration, which the earlier call
            // from onStart could not.
            updateSeekBar();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.getCount() != 0) {
                    // If the service already holds a non-empty copy of this playlist, its instance
                    // is adopted so that the current index and state come from the player.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                    } else {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused, so audio from another playlist is never cut off just
                        // by opening this screen.
                        if (newPlaylist.state != AudioService.State.Preparing &&
                            newPlaylist.state != AudioService.State.Playing &&
                            newPlaylist.state != AudioService.State.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, blinking resumes, because the
                // paused state broadcast may have arrived while this screen was stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    AudioService.State state = audioService.state;
                    if (state == AudioService.State.Paused) {
                        AudioItem playlistTrack = playlist.getCurrentItem();
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (playlistTrack != null && playlistTrack.isSameAs(serviceTrack)) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, this screen adopts the service's playlist only
                // for player type 2 when its owner matches this class. It then shows the
                // playlist's current track.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.getCount() > 0 &&
                    audioService.getPlayerType() == 2) {
                    String contextClassName = Podcast27426_Episode.this.getClass().getName();
                    if (contextClassName.equals(newPlaylist.ownerClassName) || contextClassName.contains(newPlaylist.ownerName)) {
                        playlist = newPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Defaults to streaming until onStart reads the preference.
     */
    @SuppressWarnings("deprecation")
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        // The header is set before the early return, so without the cache service or a playlist
        // the menu has only its title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        // For a remote track not yet cached, the menu offers download choices, cancel, stream,
        // pause and stop, depending on the cache status and on whether this track is playing.
        if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileName())) {
            if (downloadEnabled && isDownloadable(getCurrentFileName())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileName())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean allowStreaming = false;
            String fileName = getCurrentFileName();
            if (cacheService != null) {
                CacheItem.Status status = cacheService.getStatus(fileName);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                allowStreaming = status != CacheItem.Status.STREAMING &&
                                 status != CacheItem.Status.DOWNLOADING &&
                                 status != CacheItem.Status.DOWNLOADED &&
                                 status != CacheItem.Status.PLAYING &&
                                 status != CacheItem.Status.PAUSED;

            }
            if (allowStreaming)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null) {
            // With no service, isPlayingCurrentTrack is false, so the check ends before
            // audioService is used and play is offered.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }
        else {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind needs a seek bar with a position above zero; delete needs the file in the cache.
        // Both apply whatever branch ran above.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (cacheService.isCached(getCurrentFileName())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    private static void addMenuItem(ContextMenu menu, int whichMenu, int title) {
        // An id already in the menu is not added again, so repeated calls never create duplicates.
        // Each item is added with group 0 and order 0.
        MenuItem item = menu.findItem(whichMenu);
        boolean mustAdd = item == null;
        if (mustAdd)
            menu.add(0, whichMenu, 0, title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids handled here are the ones addMenuItem adds in onCreateContextMenu. Any other id
        // goes to the base class.
        int whichItem = item.getItemId();
        switch (whichItem) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since PendingIntents with the same request code and equal intents
                        // are treated as the same. The intent is handed to the cache service to
                        // start playback once the download finishes.
                        int requestCode = RequestCodes.next();
                        String title = trackItem.title;
                        PendingIntent pendingIntent = Podcast27426.buildServiceIntent(this, playlist, trackIndex, title, requestCode);
                        if (cacheService != null)
                            cacheService.downloadFile(getCurrentFileName(), false, true, pendingIntent);
                        else {
                            Intent intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", true);
                            intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12: // download only
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                }
                else {
                    Intent intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileName());
                }
                else {
                    Intent intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;

            case 15: // play
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 14: // stream
                // Forces streaming, whatever the saved player type is.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 17: // stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            cacheService.setProgress(track.url, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

        }

        return super.onContextItemSelected(item);
    }

    private LocalBroadcastManager localBroadcastManager;

    private void startAudioService(Intent intent) {
        // Starting the service keeps playback alive after this screen unbinds. If not yet bound,
        // it also binds, and onServiceConnected then refreshes the seek bar; otherwise the seek
        // bar is refreshed at once.
        startService(intent);
        if (!audioBound) {
            audioStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch ignores events for any file other than the shown one.
            String action = intent.getAction();
            if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.examplestudio.souratalkahfyasserdosari.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.examplestudio.souratalkahfyasserdosari.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows downloaded and total sizes. The bar
                    // uses both values converted to progress units and hides once progress reaches
                    // the total. An unknown total of 0 shows only the downloaded size.
                    if (total > 0) {
                        String size = TimeFormat.formatBytes(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(size);
                        int progressUnits = TimeFormat.toProgressUnits(progress);
                        int totalUnits = TimeFormat.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String size = TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(size);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    // Cancel and error both hide the progress bar and refresh the menu, so
                    // download becomes available again.
                    setStatusView(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String message = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty error message from the downloader is shown in full;
                        // otherwise the generic error status is shown.
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusView(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Refreshes the menu when either of the two cache files selected in onServiceConnected
            // has been loaded.
            if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27426_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    // A finished or already cached download hides the bar, updates the menu and
                    // shows DOWNLOADED. The cache entry is then updated below.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusView(CacheItem.Status.DOWNLOADED);

                    if (fileName != null && cacheService != null && playlist != null) {
                        // -1 means no player position is known for this track. In that case only
                        // the status becomes DOWNLOADED and any saved progress is left as it was.
                        int position = -1;
                        if (isPlayingCurrentTrack())
                            position = audioService.getPosition();
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fileName, position, CacheItem.Status.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fileName, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedFileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (deletedFileName != null && deletedFileName.length() > 0 && deletedFileName.equals(getCurrentFileName())) {
                    // The deleted notice is shown for 4500 ms. After that the status is rebuilt
                    // from the player state when bound, otherwise from the cache, and the menu is
                    // refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusView(CacheItem.Status.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusView(CacheItem.Status.PAUSED);
                                    }
                                    else {
                                        if (cacheService != null) {
                                            CacheItem.Status status = cacheService.getStatus(getCurrentFileName());
                                            setStatusView(status);
                                        }
                                    }
                                }
                                else if (cacheService != null) {
                                    CacheItem.Status status = cacheService.getStatus(getCurrentFileName());
                                    setStatusView(status);
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast27426_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    setStatusView(CacheItem.Status.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String message = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusView(CacheItem.Status.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String status = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.STATUS");
                    if (status != null) {
                        // Enum.valueOf throws for a name that CacheItem.Status does not define. A
                        // null status is skipped before this call.
                        CacheItem.Status itemStatus = CacheItem.Status.valueOf(status);
                        setStatusView(itemStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
