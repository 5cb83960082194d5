/*
 * Runs the playlist screen for a set of audio tracks, with play, pause, seek, previous, next,
 * shuffle and repeat controls. It binds to AudioService for playback and listens for local
 * broadcasts from the audio service, the playlist manager and the ringtone service, turning them
 * into seek bar, time, status text and list updates. The playlist comes from
 * Audio221883_PlaylistManager, which loads a saved JSON file or expands the bundled resource
 * arrays and reports back by broadcast, or, when the tracks cannot be expanded, it is built at
 * once from the resource arrays. The `playlist` and `audioService` fields are the shared state
 * nearly every method reads: binding and receiver registration happen in onStart and are undone in
 * onStop. Setting a track as ringtone, notification or alarm sound first asks for the
 * write-settings grant and then the storage permission, holding the request in pendingRequestCode
 * and pendingTrackIndex between the steps.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control bar buttons and as the row and row-menu listener
 * for the list adapter, so list rows and buttons all funnel into the same playTrack,
 * setShuffleMode and setRepeatMode paths.
 */
public class Audio221883 extends AndromoActivity
	implements View.OnClickListener, ItemListeners.PlaylistItemListener, ItemListeners.PlaylistItemMenuListener,
	PlaybackCallbacks.PlaybackListener, PlaybackCallbacks.PlaybackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Receives broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Constructs a new AudioServiceReceiver.
		 */
		public AudioServiceReceiver() {
			super();
		}

		/**
		 * Every action is ignored unless the shown playlist is the one the service holds, so
		 * broadcasts about another playlist never move this screen's seek bar, times or buttons.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// isCurrentPlaylistPlaying also returns false while audioService is null, so nothing
			// is updated before the binding completes.
			if (!isCurrentPlaylistPlaying()) {

				//This is an old broadcast - ignore it

				return;
			}

			if ("com.ralsator.souratalkahfyasserdosari.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra(
					"com.ralsator.souratalkahfyasserdosari.extra.STATE");

				intent.getIntExtra(
					"com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE",
					0);

				// Enum.valueOf throws if the state extra is missing (null) or is not a State name,
				// so every STATE_CHANGED sender must include a valid name.
				AudioService.State state = AudioService.State.valueOf(stateName);

				switch (state) {

					// A new track is being prepared: show the Pause button, reset progress and
					// current time to zero so the previous track's position does not linger, and
					// take the now-playing text from the service.
					case Preparing :

						if (audioService != null) {

							setStatusText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTitleBlink();

						if (progressBar != null) {

							progressBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					// On stop the status is blanked unless it is the no-track message, which is
					// left visible.
					case Stopped:

						resetSeekBar();

						updatePlayPauseButtons(false);

						stopTitleBlink();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {

							setStatusText("");
						}

						break;

					// updateSeekBar reloads the duration as the seek bar maximum and, while
					// playing, schedules progressUpdater to tick once a second.
					case Playing:

						updateSeekBar();

						updatePlayPauseButtons(true);

						stopTitleBlink();

						break;

					// Paused playback shows the Play button and starts the blinker, which toggles
					// the current time field on and off until stopTitleBlink is called.
					case Paused:

						updatePlayPauseButtons(false);

						if (titleBlinker != null) {

							titleBlinker.start();
						}

						break;

					default:

						break;
				}

				// Any state change rebinds the visible rows so per-row play state is redrawn;
				// recyclerView is set in onCreate and is assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}

			} else if ("com.ralsator.souratalkahfyasserdosari.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek position extra is in milliseconds; it drives both the seek bar and the
				// formatted current time, and is skipped when no seek bar is known.
				if (progressBar != null) {

					int seekPosition = intent.getIntExtra(
						"com.ralsator.souratalkahfyasserdosari.extra.SEEK_POSITION",
						0);

					progressBar.setProgress(seekPosition);

					setCurrentTime(TimeFormat.formatMillis(seekPosition));
				}

			} else if ("com.ralsator.souratalkahfyasserdosari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// The local statusText shadows the field; the field is reached through
				// Audio221883.this. An empty or missing text becomes the no-track message; when
				// the service is stopped the text is blanked, unless the field already holds the
				// no-track message.
				String statusText = intent.getStringExtra(
					"com.ralsator.souratalkahfyasserdosari.extra.NOW_PLAYING_TEXT");

				if ((statusText == null) || (statusText.length() == 0)) {

					statusText = getString(R.string.no_track);
				}
				else if (audioService != null
				   && audioService.getState() == AudioService.State.Stopped) {

					if ((Audio221883.this.statusText != null)
					   && !Audio221883.this.statusText.equals(getString(R.string.no_track))) {

						statusText = "";
					}
				}

				setStatusText(statusText);

			} else if ("com.ralsator.souratalkahfyasserdosari.broadcast.TRACK_CHANGED".equals(action)) {

				//Nothing to do

			} else if ("com.ralsator.souratalkahfyasserdosari.broadcast.ERROR".equals(action)) {

				// Errors replace the status line; a broadcast without a message leaves the status
				// unchanged.
				String errorMessage = intent.getStringExtra(
					"com.ralsator.souratalkahfyasserdosari.extra.ERROR_MESSAGE");

				if (errorMessage != null) {

					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Constructs a new PlaylistManagerReceiver.
		 */
		public PlaylistManagerReceiver() {
			super();
		}

		/**
		 * Handles the manager's results: a loaded or expanded playlist replaces `playlist`, a
		 * failed load triggers an expansion from resources, and an expansion error stops the
		 * Refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Was the playlist in use playing?

				boolean wasPlaying = (audioService != null)
					&& ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameAs(playlist));

				// Get the list and its state from the manager.

				Playlist.RepeatMode repeatMode     = getRepeatMode();
				// Both modes are read before `playlist` is replaced. They come from shared
				// preferences (defaulting to OFF and SEQUENTIAL), and wasPlaying above is likewise
				// judged against the old playlist object, so the new object must not be assigned
				// before these reads.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static field, not through the
				// broadcast; when it is null the whole update is skipped.
				Playlist newPlaylist = Audio221883_PlaylistManager.getCurrentPlaylist();

				// Sync to new playlist.

				if (newPlaylist != null) {

					// From here on, the activity, the adapter and (after syncToService) the
					// service all refer to this one object.
					playlist = newPlaylist;

					//Playlist and repeat modes are stored in shared preferences
					//and must be applied on every load.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync to the service.

					syncToService(playlist);

					// refreshList swaps the adapter's playlist, restores the saved scroll position
					// and may auto-play a requested track.
					refreshList();

					//Update indicators

					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					//Save the new playlist

					savePlaylist();

					//Update the service if the playlist was playing

					if (wasPlaying) {

						// wasPlaying is only true when audioService was non-null, so this
						// dereference is covered; retryCount is reset so the service's retry
						// budget starts over with the new list.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					//Update the seek bar because things may have changed

					updateSeekBar();

					// When the reloaded playlist is the one the service has paused, the blink is
					// started again so the paused state stays visible.
					if ((audioService != null)
					   && (isCurrentPlaylistPlaying())
					   && (audioService.getState() == AudioService.State.Paused)) {

						if (titleBlinker != null) {

							titleBlinker.start();
						}
					}
				}

			} else if ("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist could not be loaded, so expand it now.

				expandPlaylist();

			} else if ("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Was the playlist in use playing?

				boolean wasPlaying = (audioService != null)
					&& ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameAs(playlist));

				// Get the list and its state from the manager.

				Playlist.RepeatMode repeatMode     = getRepeatMode();
				// As in the loaded case, modes and wasPlaying are captured before the playlist
				// reference changes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The expanded playlist is published by the manager through the same static
				// accessor as a loaded one.
				Playlist newPlaylist = Audio221883_PlaylistManager.getCurrentPlaylist();

				// Sync to new playlist.

				if (newPlaylist != null) {

					// The new object becomes the shared playlist; it is not saved here, because
					// expandPlaylist asks the manager to save after expanding.
					playlist = newPlaylist;

					//Playlist and repeat modes are stored in shared preferences
					//and must be applied on every load.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync to the service.

					syncToService(playlist);

					// Rebinds the list to the expanded playlist and handles any pending auto-play.
					refreshList();

					//Update indicators

					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					//Update the service in case the playlist was playing

					if (wasPlaying) {

						// Only reached when audioService was non-null while wasPlaying was
						// computed.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs whether or not a playlist arrived, ending the spinner that expandPlaylist
				// started.
				stopRefreshAnimation();

			} else if ("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				//Nothing to do

			} else if ("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra names a LoadStatus constant; a missing extra means no action.
				String statusString = intent.getStringExtra(
					"com.example.souratalkahfyasserdosari.PlaylistManager.extra.STATUS");

				if (statusString != null) {

					// valueOf throws on a name that is not a LoadStatus constant, so the manager
					// must send exact names.
					LoadStatus status = LoadStatus.valueOf(statusString);

					switch (status) {

						// Only an expansion failure needs a response here: it ends the Refresh
						// spinner; other failures leave the screen as it is.
						case ERROR_EXPANDING:

							stopRefreshAnimation();

							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Constructs a new SetRingtoneReceiver.
		 */
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.example.souratalkahfyasserdosari.SetRingtoneService.RINGTONE_SET".equals(action)) {

				"com.example.souratalkahfyasserdosari.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Task to find which cache items are downloaded and those that are not
	 * and update the cache states so that they reflect the truth
	 * on disk.
	 */
	final class CacheSyncTask extends AsyncTask {

		/** The instance of the <code>Audio</code> to be synchronized. */

		Audio221883 audio;

		/**
		 * Brings each playlist entry's cache record in line with the files on disk and the
		 * service's playback state, and returns a Boolean that is true if any record changed. The
		 * `audio` field must be set before execute. With a bound audio service it also starts
		 * queued downloads and marks the current item as playing, streaming or paused; without one
		 * it only checks download states.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = audio.playlist;

			boolean isChanged = false;

			// Without a playlist or a cache service there is nothing to reconcile, and the task
			// reports no change.
			if ((playlist != null) && (audio.audioCacheService != null)) {

				// The connectivity checks are made once per run, so every entry is judged under
				// the same conditions even if connectivity changes mid-loop.
				boolean allowCache    = ConnectivityUtils.canUseCache(),
						  allowDownload = ConnectivityUtils.canDownload();

				if (audio.audioService != null) {

					// The current item is only meaningful when the service is playing this same
					// playlist; otherwise a placeholder from AudioItem.none() is used for the
					// comparisons below.
					boolean isCurrentPlaylist
											= audio.playlist.isSameAs(audio.audioService.getPlaylist());

					//current item for the playlist

					AudioItem currentItem = isCurrentPlaylist
											? audio.audioService.getCurrentItem()
											: AudioItem.none();

					int n = audio.playlist.getCount();

					isChanged = false;

					// The loop also stops early once the task is cancelled, as onStop does.
					for (int i = 0; (i < n) && (! isCancelled()); i++) {

						AudioItem newItem = audio.playlist.getItem(i);

						if (newItem == null) {

							continue;
						}

						String fromUri = newItem.url;

						// isCurrent marks the entry the service is on, which the state rules below
						// treat specially.
						boolean isCurrent = newItem.matches(currentItem);

						if (audio.audioCacheService.hasEntry(fromUri)) {

							CacheItem cacheItem
												= audio.audioCacheService.getCacheItem(fromUri);

							// A record that claims a download is demoted to not ready when the
							// cache may not be used or the file is gone.
							if (cacheItem.downloaded) {

								if (! (allowCache && audio.isCacheFilePresent(cacheItem.fileName))) {

									audio.audioCacheService.setReady(fromUri, false);

									isChanged = true;
								}

							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

								// A DOWNLOADED status without the downloaded flag is confirmed
								// against disk: present files are marked ready, missing ones drop
								// back to NONE; either way the record counts as changed.
								if (allowCache && audio.isCacheFilePresent(cacheItem.fileName)) {

									//file exists in cache

									audio.audioCacheService.setReady(fromUri, true);

								} else {

									//not in cache

									audio.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
								}

								isChanged = true;
							}

							// The status is read from the record fetched above, after any setReady
							// or setStatus calls made for it.
							CacheItem.Status cacheState = cacheItem.state;

							// Queued entries start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream; other queued entries
							// stay queued.
							if (allowDownload
											&& (cacheState == CacheItem.Status.QUEUED)) {

								if (newItem.isDownloadable()
											&& (! newItem.type.isLiveStream())) {

									audio.audioCacheService.download(newItem.url, false);
								}

							} else if (((cacheState == CacheItem.Status.PLAYING)
											|| (cacheState == CacheItem.Status.STREAMING))
											&& ((! isCurrentPlaylist) || (! isCurrent))) {

								// An entry still marked PLAYING or STREAMING that is not the
								// service's current item is reset to STOPPED, so at most the
								// current row shows as active.
								audio.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);

								isChanged = true;
							}
						}

						// The service's current item gets its state from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other state (for
						// example stopped or preparing) the record is left as it is.
						if (isCurrentPlaylist && isCurrent) {

							CacheItem.Status state;

							if (audio.audioService.isPlaying()) {

								if (audio.audioService.isStreaming()) {

									state = CacheItem.Status.STREAMING;

								} else {

									state = CacheItem.Status.PLAYING;
								}

							} else {

								if (! audio.audioService.isPaused()) {

									continue;
								}

								state = CacheItem.Status.PAUSED;
							}

							audio.audioCacheService.setStatus(fromUri, state);

							isChanged = true;
						}
					}

				} else {

					//No service, so only the download states are checked

					int n = audio.playlist.getCount();

					// Without a service only download states are checked; playback states are left
					// as they are.
					isChanged = false;

					for (int i = 0; (i < n) && (! isCancelled()); i++) {

						AudioItem newItem = audio.playlist.getItem(i);

						if (newItem == null) {

							continue;
						}

						String fromUri = newItem.url;

						if (audio.audioCacheService.hasEntry(fromUri)) {

							CacheItem cacheItem
												= audio.audioCacheService.getCacheItem(fromUri);

							// A downloaded entry whose file is still usable is skipped without
							// counting as a change; otherwise it is marked not ready.
							if (cacheItem.downloaded) {

								if (allowCache && audio.isCacheFilePresent(cacheItem.fileName)) {

									continue;
								}

								audio.audioCacheService.setReady(fromUri, false);

							} else {

								// Entries neither flagged downloaded nor in DOWNLOADED status are
								// skipped, so they never set isChanged.
								if (cacheItem.state != CacheItem.Status.DOWNLOADED) {

									continue;
								}

								if (allowCache && audio.isCacheFilePresent(cacheItem.fileName)) {

									audio.audioCacheService.setReady(fromUri, true);

								} else {

									audio.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
								}
							}

							// Reached only when a record was actually updated in one of the
							// branches above.
							isChanged = true;
						}
					}
				}

			} else if (audio.playlist != null) {

				AudioCacheService service = audio.audioCacheService;
			}

			// The boolean is boxed to a Boolean, which onPostExecute casts back.
			return isChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * The list is only rebound when the task finished uncancelled and something changed, and
		 * only while the activity still has a list view.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean) result;

			if ((! isCancelled()) && (changed) && (audio.recyclerView != null)) {

				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The three PERMISSION_REQUEST codes serve both as the runtime permission request code and as
	 * pendingRequestCode, which selects whether setAsRingtone applies a ringtone, notification
	 * sound or alarm sound.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Matched in onActivityResult when the system write-settings screen returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog and removeDialog; they share values with the permission codes, but
	 * the two kinds of code are passed to separate calls and are never compared with each other.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean autoStart = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker
										= new AndromoActivity.ParentChecker();

	/** Used to store the title ID for sharing. */
	int titleId = -1;

	/**
	 * Taken from the binder in onServiceConnected and set back to null in onDestroy; callers check
	 * it for null, since it is missing until the binding completes.
	 */
	private AudioService audioService;

	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * keep each from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set by cacheConnection when the cache service connects or disconnects.
	 */
	private boolean cacheBound;

	/**
	 * Set when cacheConnection connects. When it is null, the download, delete and
	 * download-and-play actions start AudioCacheService with intents instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created in onCreate before onStart registers receivers; local broadcasts reach only
	 * receivers in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop so a running sync cannot touch the list after the screen
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Saves the currently active request code when asking for permission. */
	private int pendingRequestCode = -1;

	/** Saves the track index whose ringtone is pending while asking for permission. */
	private int pendingTrackIndex = -1;

	/** Indicates which player the user last requested to start. */
	private PlayerType playerType = PlayerType.STREAM;

	/** The last toast displayed by the app. */
	private Toast toast = null;

	/** The color applied to the music controls. */
	private int accentColor = 0xdfffffff;

	/** The last color applied by the app to the icons. */
	private int iconColor = 0xdfffffff;

	/** Indicates whether the service is connected. */
	private boolean serviceBound = false;

	/** Indicates whether binding is pending. */
	private boolean bindPending = false;

	/** Indicates whether the ringtone feature is allowed. */
	private boolean ringtoneAllowed    = true;

	/** Indicates whether the notification sound feature is allowed. */
	private boolean notificationAllowed = true;

	/** Indicates whether the alarm sound feature is allowed. */
	private boolean alarmAllowed       = true;

	/** Indicates whether the Share context menu action is allowed. */
	private boolean shareAllowed       = true;

	/** Indicates whether the toolbar Share icon button is allowed. */
	private boolean showShareAction    = true;

	/** Indicates whether the blinking text is currently visible. */
	private boolean blinkVisible = false;

	/** Handler used to post work to the UI thread. */
	private final Handler handler = new Handler();

	/** Indicates that the playlist can be expanded by the PlaylistManager. */
	private boolean playlistExpandable;

	/** Indicates that item 0 should be auto-played when autostart functionality
	 *   is requested.
	 */
	private boolean autoPlayPending;

	/** Set while the activity instance is retained across a configuration change. */
	private boolean retainedInstance;

	/**
	 * Rotation of the default display as read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/** The last text displayed in the NowPlaying status area. */
	private String statusText;

	/** Track to play automatically, if there is one. */
	private int autoPlayTrack = -1;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog, to fill the fields, and by
	 * onSaveInstanceState, to save the scroll position.
	 */
	private View trackInfoView;

	/** Indicates whether the Track Info dialog is currently being shown. */
	boolean showingTrackInfo;

	/** The Track Info title field population text. */
	String trackInfoTitle;

	/** The Track Info album field population text. */
	String trackInfoAlbum;

	/** The Track Info artist field population text. */
	String trackInfoArtist;

	/** The Track Info year field population text. */
	String trackInfoYear;

	/** The Track Info Shoutcast field population text. */
	String trackInfoShoutcast;

	/** The Track Info description field population text. */
	String trackInfoDescription;

	/** The Track Info scroll position. */
	int trackInfoScrollY;

	/** The AudioItem whose information popup is being prepared. */
	AudioItem pendingItem;

	/** The task working on the popup info. */
	MetadataTask trackInfoTask;

	/** The last address that caused a metadata error. If equal, metadata is not fetched
	 *   from it again.
	 */
	volatile String lastErrorHtml;

	/** The primary Playlist supplied to the service. */
	private Playlist playlist;

	private CacheControl cacheLoader;

	/**
	 * Looked up again in updateSeekBar and resetSeekBar and cleared in onStop, so the reference
	 * always belongs to the current layout.
	 */
	private SeekBar progressBar;

	/** Timer field for current position. */
	private TextView currentTimeView;

	/** Timer field for total time. */
	private TextView totalTimeView;

	/** Visible status text field. */
	private TextView titleView;

	/** Clickable Play button. */
	private ImageButton playButton;

	/** Clickable Pause button. */
	private ImageButton pauseButton;

	/** Connection to the AudioService. */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// After binding, the seek bar is refreshed from the service, the blink restarts if this
		// playlist is paused, the two playlists are reconciled, and any requested auto-play is
		// started.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder carries a reference to the service object, which is valid because the
			// service runs in the same process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			if ((audioService != null)
					&& isCurrentPlaylistPlaying()
					&& (audioService.getState() == AudioService.State.Paused)) {

				if (titleBlinker != null) {

					titleBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// A service already holding a non-empty playlist keeps it. When it is the same
				// playlist, the activity adopts the service's object so both work on one instance;
				// when it is a different one, the service keeps playing it untouched. An empty or
				// missing service playlist is replaced by this activity's.
				if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0)) {

					//Use the service's playlist if it is the same one

					if (playlist.isSameAs(servicePlaylist)) {

						playlist = servicePlaylist;

						audioService.retryCount = 0;

						audioService.setResumeRequested(false);

						ItemListeners adapter = (ItemListeners) recyclerView.getAdapter();

						if (adapter != null) {

							adapter.setPlaylist(servicePlaylist);
						}
					}

				} else {

					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;

					audioService.setResumeRequested(false);
				}

				// A specific track from the AutoPlayTrack intent extra takes priority over
				// autoPlayPending, which plays track 0; both are cleared so a later reconnect does
				// not restart playback.
				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);

					autoPlayTrack = -1;

					autoPlayPending = false;

				} else if (autoPlayPending) {

					playTrack(0);

					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	/** Connection to the AudioCacheService. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The shared cache file is selected before mergeCache is called with this activity's own
		// cache file name; reversing the calls would apply the merge before the shared file is in
		// place.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");

			audioCacheService.mergeCache("Audio221883_cache.dat");
		}

		// Clears the bound flag and drops cacheLoader when the cache service goes away.
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;

			cacheLoader = null;
		}
	};

	/**
	 * Blinks the current time field while playback is paused.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {

		// Each tick shows or hides the time field and then flips blinkVisible. Starting from
		// false, the first tick hides the field, the second shows it, and so on.
		@Override
		public final void run() {

			if (currentTimeView != null) {

				currentTimeView.setVisibility((blinkVisible)
												? View.VISIBLE
												: View.INVISIBLE);

				blinkVisible = ! blinkVisible;
			}
		}
	});

	/** Timeout task to update the seek bar and current play position time field. */
	private Runnable progressUpdater = new Runnable() {

		// Reschedules itself every 1000 ms only while the service is playing, so pausing or
		// stopping ends the loop without an explicit cancel. A position of -1 means none is known,
		// and the time then reads 0:00.
		@Override
		public final void run() {

			if (audioService != null) {

				if (progressBar != null) {

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {

						progressBar.setProgress(seekPosition);

						setCurrentTime(TimeFormat.formatMillis(seekPosition));

					} else {

						progressBar.setProgress(seekPosition);

						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {

						progressBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Assigned in onCreate; several methods call getAdapter on it without a null check and so rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/** The Refresh control. */
	private MenuItem refreshItem;

	/**
	 * True if the Refresh progress should be set to active when the
	 * Refresh option is ready, false if not.
	 */
	private boolean startProgressPending;

	/**
	 * True if the Refresh option should be displayed, false if not.
	 */
	private boolean needRefresh;

	/**
	 * The color used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Describes the item in words.
	 *
	 * @param item the item to describe
	 *
	 * @return the description of the item
	 */
	private String describeItem(AudioItem item) {

		// With a null item, or one with neither title nor url, the result is the listening_to
		// string formatted with an empty message.
		String nowPlayingMessage = "";

		if (item != null) {

			String title = item.title;

			if ((title != null) && (title.length() > 0)) {

				String album = item.album,
					  artist = item.artist,
					  year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0)),
						hasArtist = ((artist != null) && (artist.length() > 0)),
						hasYear = ((year != null) && (year.length() > 0));

				// Only present parts go inside the parentheses, comma separated. Example: title
				// "Intro", no album, artist "A", year "2001" gives "Intro (A, 2001)"; with album
				// "B" as well it gives "Intro (B, A, 2001)".
				if (hasAlbum || hasArtist || hasYear) {

					String details = title + " (";

					if (hasAlbum) {

						details += album;

						if (hasArtist) {

							details += ", " + artist;
						}

						if (hasYear) {

							details += ", " + year;
						}

					} else if (hasArtist) {

						details += artist;

						if (hasYear) {

							details += ", " + year;
						}

					} else if (hasYear) {

						details += year;
					}

					title = details + ")";
				}

				// Link items add their url after a space, so the shared text carries the address
				// as well as the title.
				if (item.isLink()) {

					nowPlayingMessage = ((title.length() > 0) ? title + " " : title) + item.url;

				} else {

					nowPlayingMessage = title;
				}

			} else if ((item.url != null) && (item.url.length() > 0)) {

				nowPlayingMessage = item.url;
			}
		}

		// The result is always wrapped in the listening_to resource, which both sharing paths
		// place in the share text.
		return getString(R.string.listening_to, nowPlayingMessage);
	}

	/**
	 * Gets the system permission to set a ringtone and tries the request if not already
	 * granted.
	 *
	 * @param requestCode the controlling request code
	 * @param trackIndex the track to set when the permission is granted
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {

		// The values are stored first because the answer may arrive later in the dialog listeners
		// or in onRequestPermissionsResult, which read them back.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Setting a track as a ringtone needs external storage write access; when it is already
		// granted, the switch below applies the type at once.
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				//Show an explanation asynchronously

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:

								// The stored pendingRequestCode is passed, not the parameter; both
								// hold the same value unless another request has replaced it while
								// the dialog was open.
								ActivityCompat.requestPermissions(Audio221883.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);

								break;

							default:

								// The negative button and any other choice abandon the request, so
								// a later permission result cannot apply a stale track.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
					clickListener, cancelListener);

				// The answer arrives later in onRequestPermissionsResult, which clears the pending
				// values itself.
				return;
            }

			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);

			return;
		}

		// Permission is already available.

		switch (requestCode) {

			// Maps each request code to its RingtoneManager type for setAsRingtone.
			case PERMISSION_REQUEST_RINGTONE :

				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND :

				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case PERMISSION_REQUEST_ALARM_SOUND :

				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

				break;

			default:

				break;
		}

		// Cleared once the type has been applied at once, leaving nothing pending.
		pendingRequestCode = -1;

		pendingTrackIndex = -1;
	}

	/**
	 * Asks the PlaylistManager to load the saved playlist.
	 *
	 * @param maxAgeMillis the maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent pmIntent = new Intent("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.action.LOAD",
			null, this, Audio221883_PlaylistManager.class);

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.FILENAME",
			"Audio221883_playlist.json");

		// onCreate passes one day in milliseconds on a fresh start and 0 while track info state is
		// being restored; onRestart passes one day.
		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(pmIntent);
	}

	/**
	 * Fills the Track Info fields from the item and its stream info.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {

		String shoutcast;

		// The empty marker is compared by reference, so only the exact StreamInfo.empty() instance
		// counts as no information.
		if ((info != null) && (info != StreamInfo.empty())) {

			String lineSeparator = System.getProperty("line.separator");

			// A current song title from the stream is added after a blank line below the item
			// title.
			trackInfoTitle = (info.getSongTitle().length() > 0)
				? item.title + lineSeparator + lineSeparator + info.getSongTitle()
				: item.title;

			// Builds five lines of stream statistics: online or offline status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = new StringBuilder()
				.append(getString((info.onlineStatus != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					info.bitrate)).toString();

		} else {

			trackInfoTitle = item.title;

			shoutcast = "";
		}

		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
		// only title, stream statistics and description can show.
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the Track Info dialog for the given item on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {

		// Clearing the task and pendingItem means onSaveInstanceState no longer saves a pending
		// fetch, so a restart does not begin the fetch again.
		trackInfoTask = null;

		pendingItem = null;

		if (handler != null) {

			// Posting keeps the dialog work on the UI thread, whatever thread the metadata
			// callback runs on.
			handler.post(new Runnable() {

				@Override
				public final void run() {

					// The progress dialog is removed rather than dismissed, so the next showDialog
					// recreates it and onPrepareDialog starts a fresh fetch.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, info);

					// A newly shown dialog starts at the top; the saved offset only applies when
					// the dialog is restored.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					// A stream whose fetch gave nothing is marked, so its address is not fetched again.
					if (item.type.isLiveStream() && (info == StreamInfo.empty())) lastErrorHtml = item.url;
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator for the given mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		// SEQUENTIAL shows the shuffle icon tinted with iconColor and SHUFFLE tints it with
		// accentColor; other values reset the icon and tint and return before the shared tint
		// below.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {

			int color;

			switch (mode) {

				case SEQUENTIAL:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					color = iconColor;

					break;

				case SHUFFLE:

					color = accentColor;

					break;

				default:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode for the activity's and the service's playlists.
	 *
	 * @param mode the new shuffle mode
	 * @param message the message to show, or null for none
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Each switch to SHUFFLE draws a new shuffle order for the activity's playlist.
		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {

			servicePlaylist = audioService.getPlaylist();

		} else {

			servicePlaylist = null;
		}

		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = mode;

			// The service's playlist reuses the activity's shuffle order when the sizes match or
			// the service list is empty, so both play in one order. Example: an order of 18
			// entries is copied to an 18-item service list, while a 20-item list shuffles itself.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				boolean copied = false;

				//Reuse the activity's shuffle order if it fits the service's playlist

				if ((playlist != null) && (playlist.shuffleOrder != null)
						&& ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
							|| (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {

					// A copy is made so a later reshuffle of either playlist does not reorder the
					// other.
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);

					copied = true;
				}

				if (! copied) {

					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE, which loadSavedShuffleMode reads; commit writes synchronously
		// before the toast.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {

			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator for the given mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {

			int color;

			// OFF uses the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in
			// accentColor, ALL_TRACKS the plain icon in accentColor; other values reset icon and
			// tint and return early.
			switch (mode) {

				case OFF:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					color = iconColor;

					break;

				case ONE_TRACK:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					color = accentColor;

					break;

				case ALL_TRACKS:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));

					color = accentColor;

					break;

				default:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode for the service and the playlist.
	 *
	 * @param mode the new repeat mode
	 * @param message the message to show, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// The service takes the mode through its setter, while the activity's playlist field is
		// set directly; both are updated so either side can be asked for the mode.
		if (audioService != null) {

			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {

			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				// Saved under REPEAT_MODE, which loadSavedRepeatMode reads back on every
				// getRepeatMode call.
				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {

			showToast(message);
		}
	}

	/**
	 * Gets the analytics event prefix.
	 */
	private static String getEventPrefix() {

		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets a string description of the type.
	 *
	 * @param type the ringtone type to describe
	 *
	 * @return the string description of the given type
	 */
	private String getRingtoneTypeName(int type) {

		int id = 0;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, and every caller in this class passes one of the three.
		switch (type) {

			case RingtoneManager.TYPE_ALARM :

				id = R.string.alarm_sound;

				break;

			case RingtoneManager.TYPE_NOTIFICATION :

				id = R.string.notification_sound;

				break;

			case RingtoneManager.TYPE_RINGTONE :

				id = R.string.ringtone;

				break;

			default :

				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * The text is stored even when the view cannot be found, so it can be compared later and saved
	 * in onSaveInstanceState. titleView is looked up lazily because playTrack and onStop clear it.
	 */
	private void setStatusText(String s) {

		statusText = s;

		if (titleView == null) {

			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {

			titleView.setText(s);
		}
	}

	/**
	 * Expands the playlist from the baseline in the bundled resource files.
	 */
	private void expandPlaylist() {

		// The request goes through the application context, and the manager replies with
		// PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING.
		Intent pmIntent = new Intent("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio221883_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio221883/playlist_0";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// The manager reads the playlist to fill from a static field, so it must be set before
		// startService sends the request.
		Audio221883_PlaylistManager.setCurrentPlaylist(expander.build());

		// The resource array ids for files, titles, descriptions and track types are sent so the
		// manager can build the tracks itself, and it is asked to save the result to the JSON
		// file.
		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221883_track_files);

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221883_track_titles);

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221883_track_descriptions);

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221883_track_types);

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.FILENAME", "Audio221883_playlist.json");

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(pmIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * Refresh the list after the Playlist object reference changed.
	 */
	private void refreshList() {

		// Runs after any change of the playlist reference: the adapter is created once, then only
		// its playlist is swapped.
		if (recyclerView == null) {

			return;
		}

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new ItemListeners(this, this, this, playlist));

		} else {

			ItemListeners adapter = (ItemListeners) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		//Now play track if we are auto-starting

		if ((playlist != null) && (audioService != null)) {

			// Auto-play starts only if the service is stopped, or paused on a different playlist,
			// so returning to the screen neither restarts nor takes over playback. A requested
			// track number is cleared either way.
			if (autoPlayTrack >= 0) {

				//An actual track number has been requested

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (! samePlaylist))) {

					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if (autoPlayPending) {

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (! samePlaylist))) {

					playTrack(0);
				}

			} else {

				// Nothing was requested, so the flag is left as it is.
				return;
			}

			// Cleared after handling a pending request, whether or not playback started.
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes; separate from getPreferences, which keeps the list
	 * position.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.example.souratalkahfyasserdosari.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: saved setting, activity playlist, service, OFF. loadSavedRepeatMode
	 * returns null only when no preferences object is available, so the saved value (defaulting to
	 * OFF) usually decides.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = loadSavedRepeatMode();

		if (mode == null) {

			if (playlist != null) {

				mode = playlist.repeatMode;

			} else {

				if (audioService != null) {

					mode = audioService.getRepeatMode();

				} else {

					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved setting, activity playlist, service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		if (mode == null) {

			if (playlist != null) {

				mode = playlist.shuffleMode;

			} else {

				if (audioService != null) {

					mode = audioService.getShuffleMode();

				} else {

					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Load the saved repeat mode.
	 *
	 * @return the repeat mode if it can be read and determined or null if not
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences storage = getPrefs();

		if (storage != null) {

			String value = storage.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());

			// valueOf throws if the stored name is not a RepeatMode constant; a missing key yields
			// OFF.
			mode = Playlist.RepeatMode.valueOf(value);
		}

		return mode;
	}

	/**
	 * Load the saved shuffle mode.
	 *
	 * @return the shuffle mode if it can be read and determined or null if not
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences storage = getPrefs();

		if (storage != null) {

			String value = storage.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());

			// valueOf throws if the stored name is not a ShuffleMode constant; a missing key
			// yields SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		return mode;
	}

	/**
	 * Restores the scroll position of the list.
	 */
	private void restoreListPosition() {

		// Reads the activity-private preferences written by saveListPosition; with no saved value
		// the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {

			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the scroll position of the list.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {

			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {

				listIndex = 0;
			}

			//Save the active list position

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {

					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {

						// The playlist's state name and current index are saved alongside the list
						// position.
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Resets the seek bar and the current time field.
	 */
	private void resetSeekBar() {

		// Looks the seek bar up again when onStop has cleared it.
		if (progressBar == null) {

			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (progressBar != null) {

			progressBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Indicates that the playlist displayed is the playing playlist.
	 *
	 * @return <code>true</code> if the playlist is playing, <code>false</code> if not
	 */
	private boolean isCurrentPlaylistPlaying() {

		// True means the service holds this same playlist, not that it is playing; callers check
		// the service state separately.
		return ((audioService != null)
					&& (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Indicates whether the app may change the system settings.
	 */
	private boolean canWriteSettings() {

		// Before Android 6.0 no user grant is needed to change system settings.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Indicates whether the device has a phone.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony service is treated as a phone; only an explicit PHONE_TYPE_NONE
		// means no telephony.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the Refresh progress, or marks it pending if the menu is not ready.
	 */
	private void startRefreshAnimation() {

		boolean pending;

		// When the menu has not been created yet, the pending flag makes onCreateOptionsMenu start
		// the spinner once the Refresh item exists.
		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			pending = false;

		} else {

			pending = true;
		}

		startProgressPending = pending;
	}

	/**
	 * Stops the Refresh progress.
	 */
	private void stopRefreshAnimation() {

		// The pending flag is cleared too, so a menu created later does not start the spinner.
		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressPending = false;
	}

	/**
	 * Updates the seek bar, times and buttons from the service state.
	 */
	private void updateSeekBar() {

		// The seek bar is looked up on every call, since onStop clears the reference and the
		// layout may have been recreated.
		progressBar = (SeekBar) findViewById(R.id.seekbar);

		if (progressBar != null) {

			if ((audioService != null) && isCurrentPlaylistPlaying()) {

				progressBar.setEnabled(true);

				if (audioService.isPrepared()) {

					// The maximum is the duration in milliseconds, matching the millisecond
					// positions from the service and the broadcasts.
					progressBar.setMax(audioService.getDuration());

					// The status is taken from the service only when nothing, or the no-track
					// message, is shown, so an error message already in place is kept.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {

						setStatusText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					String currentTime;

					if (seekPosition != -1) {

						progressBar.setProgress(seekPosition);

						currentTime = TimeFormat.formatMillis(seekPosition);

					} else {

						progressBar.setProgress(0);

						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					int duration = audioService.getDuration();

					setTotalTime((duration != -1) ? TimeFormat.formatMillis(duration) : "0:00");

					// Starts the once-a-second updater only while playing; progressUpdater stops
					// rescheduling itself when playback ends.
					if (audioService.isPlaying()) {

						progressBar.postDelayed(progressUpdater, 1000L);
					}

				} else {

					progressBar.setProgress(0);
				}

				// Drags seek the service only while it holds this playlist; the time label follows
				// the thumb either way. Changes made in code, with fromUser false, are ignored.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

						if (fromUser && (audioService != null)) {

							if (isCurrentPlaylistPlaying()) {

								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.formatMillis(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());

				return;
			}

			// When the service does not hold this playlist, the controls are reset to an idle,
			// disabled state and the rows are redrawn.
			progressBar.setEnabled(false);

			progressBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");

			setTotalTime("0:00");

			setStatusText(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the PlaylistManager to save the current playlist.
	 */
	private void savePlaylist() {

		Intent pmIntent = new Intent("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.action.SAVE",
			null, this, Audio221883_PlaylistManager.class);

		pmIntent.putExtra("com.example.souratalkahfyasserdosari.PlaylistManager.extra.FILENAME",
			"Audio221883_playlist.json");

		// The manager reads the playlist to save from this static field, so it must be set before
		// startService.
		Audio221883_PlaylistManager.setCurrentPlaylist(playlist);

		startService(pmIntent);
	}

	/**
	 * Stops the blinking and leaves the current time field visible.
	 */
	private void stopTitleBlink() {

		// Leaves the field visible, since a blink can stop while the field is hidden.
		if ((titleBlinker != null) && (currentTimeView != null)) {

			titleBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the playing track selected.
	 */
	private void syncToService(Playlist newPlaylist) {

		// Before handing over the playlist, a playlist the service already holds is checked
		// against it, so the track the service is playing stays selected in the new one.
		if ((audioService != null) && (newPlaylist != null)) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.syncState();

				// When the service holds an object other than the activity's playlist: if it is a
				// different playlist, the service is left untouched; if it is the same one, the
				// current index is carried over.
				if (! servicePlaylist.isEqualTo(playlist)) {

					if (! servicePlaylist.isSameAs(newPlaylist)) {

						return;
					}

					// The service's own index is trusted when it points at the item the service is
					// playing; otherwise the item is searched for in the new playlist, first as an
					// item, then by url.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
							|| ! AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							index = newPlaylist.indexOfItem(currentItem);

							if (index == -1) {

								index = newPlaylist.indexOfUri(currentItem.url);
							}

						} else {

							index = -1;
						}
					}

					// An index of -1, or one out of range for the new playlist, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {

						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so rows show the right
				// state right away.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);

			audioService.retryCount = 0;
		}
	}

	/**
	 * Starts playing the given track.
	 */
	private void playTrack(int position) {

		// The index is set on the playlist before the service receives it, so the service starts
		// from the chosen position.
		if (playlist != null) {

			playlist.setCurrentIndex(position);
		}

		ItemListeners adapter = (ItemListeners) recyclerView.getAdapter();

		// Does nothing when the adapter has no item at that position or the service is not bound.
		if ((((adapter != null) ? adapter.getItem(position) : null) != null) && (audioService != null)) {

			audioService.setPlaylist(playlist);

			audioService.retryCount = 0;

			audioService.setResumeRequested(false);

			// The play action is sent as a start command with the index as an extra, so playback
			// goes through the service's normal start path.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			serviceIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", position);

			startService(serviceIntent);

			// Cleared so the status field is looked up again on the next setStatusText.
			titleView = null;

			// When the connection has dropped, playback is still started and a new binding is
			// requested; onServiceConnected refreshes the seek bar once it completes.
			if (! serviceBound) {

				bindPending = true;

				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);

				return;
			}

			updateSeekBar();
		}
	}

	/**
	 * Indicates whether the cached file exists.
	 */
	private boolean isCacheFilePresent(String fileName) {

		// Checks the file at the cache service's path; an empty name or an unbound cache service
		// counts as absent.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shows a confirmation dialog.
	 *
	 * @param message the message for the dialog
	 * @param clickListener the listener to use for the confirm buttons
	 * @param cancelListener the listener to use when the dialog is cancelled
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or otherwise).
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Indicates that the address given did not raise an error before.
	 *
	 * @param html the address to check
	 *
	 * @return <code>true</code> if the address hasn't raised an error before,
	 *   <code>false</code> if it has
	 */
	private boolean isNewHtml(String html) {

		// A null url counts as already failed, so no fetch is started and the dialog opens with
		// empty information.
		return ((html != null)&& (! html.equals(lastErrorHtml)));
	}

	/**
	 * Sets the Play and Pause buttons to the correct visibility.
	 *
	 * @param isPlayingCurrentPlaylist <code>true</code> if the service is playing and
	 *   the current playlist is playing, <code>false</code> if not
	 */
	private void updatePlayPauseButtons(boolean isPlayingCurrentPlaylist) {

		// The Pause button shows only when the caller says playback is active and the service
		// holds this playlist; otherwise Play shows. Exactly one of the two is visible.
		boolean isShowingPauseButton = (isPlayingCurrentPlaylist
										&& isCurrentPlaylistPlaying());

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (isShowingPauseButton) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (isShowingPauseButton) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the user to allow changing the system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		// The request is stored because the system settings screen reports back through
		// onActivityResult, which continues with requestRingtonePermission.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {

					switch (which) {

						case DialogInterface.BUTTON_POSITIVE : {

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: uri opens the settings page for this app only.
							intent.setData(Uri.parse("package:" + getPackageName()));

							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

							break;
						}

						default :

							pendingRequestCode = -1;
							pendingTrackIndex = -1;

							break;
					}
				}

			},

			new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {

				  //Stop the request

				  pendingRequestCode = -1;
				  pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Displays a message as a Toast.
	 *
	 * @param message the message to display in the Toast
	 */
	private void showToast(String message) {

		// One Toast is reused, so a rapid series of messages replaces the text instead of queueing
		// several toasts.
		if ((message != null) && (message.length() > 0)) {

			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param s the text describing the current time
	 */
	private void setCurrentTime(String s) {

		// Lazy lookup; a missing view leaves the text unset without error.
		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(s);
		}
	}

	/**
	 * Sets the total time text.
	 *
	 * @param s the text describing the total time
	 */
	private void setTotalTime(String s) {

		// Lazy lookup, as in setCurrentTime.
		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(s);
		}
	}

	/**
	 * Applies the given theme colors.
	 *
	 * @param accentColor the new accent color, or -1 for the toolbar theme's color
	 */
	private void applyThemeColors(int accentColor) {

		// -1 asks for the toolbar theme's text color; if no toolbar theme is set, the current
		// accent color is kept.
		if (accentColor == -1) {

			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {

				accentColor = ThemeAttrs.textColor(
					ThemeAttrs.themedContext(this, toolbarTheme));

				this.accentColor = accentColor;
			}

		} else {

			this.accentColor = accentColor;
		}

		// The icon color starts equal to the accent and, with a toolbar theme, is replaced by that
		// theme's secondary color derived from the accent; the shuffle and repeat indicators use
		// it, while play, pause, previous, next and the texts use the accent.
		iconColor = this.accentColor;

		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {

			iconColor = ThemeAttrs.secondaryColor(
					ThemeAttrs.themedContext(this, toolbarTheme), this.accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {

			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {

			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {

			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {

			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {

			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Starts the SetRingtoneService for the given track.
	 */
	private void setAsRingtone(int position, int type) {

		String errMessage;

		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and a phone for the ringtone type. Each failure shows a long toast and stops.
		if (isExternalStorageMounted()) {

			if (playlist != null) {

				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (selectedItem != null) {

					if (selectedItem.type.isLiveStream()) {

						errMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

						Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();

						return;
					}

					//Does not have a telephony connection, but the type is still "Ringtone"

					if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {

						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

						return;
					}

					// The service receives the item, the playlist's audio folder and the
					// RingtoneManager type, and reports by broadcast to SetRingtoneReceiver.
					Intent srIntent = new Intent(this, SetRingtoneService.class);

					srIntent.putExtra("com.example.souratalkahfyasserdosari.SetRingtoneService.AUDIO_ITEM", selectedItem);

					srIntent.putExtra("com.example.souratalkahfyasserdosari.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);

					srIntent.putExtra("com.example.souratalkahfyasserdosari.SetRingtoneService.RINGTONE_TYPE", type);

					startService(srIntent);

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			errMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

			Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override //ItemListeners.PlaylistItemListener
	public final void onTrackSelected(int position) {

		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {

			return;
		}

		playTrack(position);

		//Analytics hook

		getEventPrefix();

		getActivityTitleForAnalytics();
	}

	@Override //ItemListeners.PlaylistItemMenuListener
	public final void onTrackContextMenu(ContextMenu menu, int position) {

		// Each option's group id picks the action in onContextItemSelected and its item id carries
		// the row position. Example: a long press on row 5 adds items with id 5 in groups 6, 1, 2,
		// 3 and 4, subject to the allow flags.
		if ((playlist != null) && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);

			if (item != null) {

				menu.setHeaderTitle(item.title);

				//Group 6: track info

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//Ringtone option is only allowed on a phone

			if (ringtoneAllowed && hasTelephony()) {

				// The ringtone option also needs telephony, since setAsRingtone refuses that type
				// on devices without a phone.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {

				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {

				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {

				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override //AndromoActivity
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio221883_activity_title);
	}

	@Override //AndromoActivity
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override //AndromoActivity
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override //AndromoActivity
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override //AndromoActivity
	protected boolean isDetailActivity() {

		return false;
	}

	@Override //AndromoActivity
	protected boolean isParentReachable() {

		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override //AndromoActivity
	protected boolean isToolbarEnabled() {

		return true;
	}

	/**
	 * Receives the result of any activity launched from within this component.
	 *
	 * @param requestCode the code that identifies the initiator
	 * @param resultCode the result code identifying status of the operation
	 * @param intent the Intent attached (possibly null)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The system screen gives no useful result code, so the grant is checked again; if it is
		// now allowed, the stored request continues to the storage permission step, otherwise it
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {

			//Check now to see if the write settings permission for this
			//app was granted

			if (canWriteSettings()) {

				// Both values must be set; a request cleared by a dialog cancel does not resume.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {

					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}

			} else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Called for every request code, so the base activity also receives results meant for it.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override //View.OnClickListener
	public void onClick(View view) {

		// All control bar buttons share this handler and are told apart by view id.
		if (view != null) {

			int id = view.getId();

			if (id == R.id.play) {

				// Hands the activity's playlist to the service and starts playback at its current
				// index, or 0 with no playlist; the play intent carries a player type of 0.
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					serviceIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

					serviceIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);

					//Analytics hook

					getEventPrefix();

					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {

				// When the service holds this playlist it moves the track; otherwise only the
				// local cursor moves and the list is redrawn to show it, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {

					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {

					playlist.previous();

					RecyclerView.Adapter adapter
						= recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isCurrentPlaylistPlaying()) {

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {

					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter
						= recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// Toggles between the two shuffle modes, with a toast naming the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
									   getString(R.string.audio_shuffle_is_on));

				} else {

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
									   getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (getRepeatMode()) {

					case OFF :

						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										  getString(R.string.repeating_current_song));

						break;

					case ONE_TRACK :

						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										  getString(R.string.repeating_all_songs));

						break;

					case ALL_TRACKS :

						setRepeatMode(Playlist.RepeatMode.OFF,
										  getString(R.string.repeat_is_off));

						break;

					default :

						break;
				}
			}
		}
	}

	@Override //AndromoActivity
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set in onTrackContextMenu; -1 marks an item not tied to
		// a row and goes to the base class.
		int index = item.getItemId();

		if (index == -1) {

			return super.onContextItemSelected(item);
		}

		boolean isDone = true;

		switch (item.getGroupId()) {

			// Only the progress dialog is shown here; onPrepareDialog starts the metadata fetch
			// for pendingItem.
			case 6 : //Track info

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {

						pendingItem = selectedItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;

			// The write-settings grant is obtained before the storage permission; each path
			// finally reaches setAsRingtone with the same type.
			case 1 : //Set ringtone

				if (ringtoneAllowed) {

					if (canWriteSettings()) {

						requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, index);

					} else {

						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
				}

				break;

			case 2 : //Set notification sound

				if (notificationAllowed) {

					if (canWriteSettings()) {

						requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);

					} else {

						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
					}
				}

				break;

			case 3 : //Set alarm sound

				if (alarmAllowed) {

					if (canWriteSettings()) {

						requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, index);

					} else {

						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
					}
				}

				break;

			case 4 : //Share

				if (shareAllowed) {

					Intent shareIntent
										= null;

					if (playlist != null) {

						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null) {

							String shareText = describeItem(selectedItem);

							// Falls back to the app title when the description is empty.
							if (shareText.length() == 0) {

								shareText = getString(
									R.string.listening_to,
									TitleHelper.getTitle(this, titleId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");

							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {

						startActivity(shareIntent);
					}
				}

				break;

			// Builds a PLAY intent for the track and wraps it in a PendingIntent that the cache
			// service fires when the download finishes, so playback starts on its own. Live
			// streams and items that cannot be downloaded are skipped.
			case 11 : { //Download and play

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(index);

					if ((selectedItem != null) && selectedItem.isDownloadable()
							&& (! selectedItem.type.isLiveStream())) {

						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// autoplay and playlist-load intents do not match and replace one another.
						int autoplayRequestCode = RequestCodes.next();

						String title = selectedItem.title;

						Intent playIntent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.PLAY",
							null, this, AudioService.class);

						playIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TRACK_INDEX", index);

						playIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 0);

						if (playlist != null) {

							playIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYLIST_MANAGER_PREFIX",
							Audio221883_PlaylistManager.getActionPrefix());

						if ((title != null) && (! title.isEmpty())) {

							playIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.TITLE", title);
						}

						// The PLAY intent also carries a PendingIntent that loads the saved
						// playlist JSON.
						Intent loadIntent = Audio221883_PlaylistManager.createLoadIntent(this,
							"Audio221883_playlist.json");

						playIntent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent
											= PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

						if (autoPlayIntent != null) {

							//Start download and autoplay when finished

							if (audioCacheService != null) {

								audioCacheService.downloadFile(selectedItem.url,
									false, true, autoPlayIntent);

							} else {

								Intent cacheIntent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", selectedItem.url);

								cacheIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", true);

								cacheIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(cacheIntent);
							}

							//Analytics hook

							getEventPrefix();

							getActivityTitleForAnalytics();

						} else {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12 : { //Download only

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(index);

					if ((selectedItem != null) && selectedItem.isDownloadable()
							&& (! selectedItem.type.isLiveStream())) {

						//Start download and do not autoplay when finished

						if (audioCacheService == null) {

							Intent cacheIntent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", selectedItem.url);

							cacheIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", false);

							startService(cacheIntent);

						} else {

							audioCacheService.download(selectedItem.url, false);
						}
					}
				}

				break;
			}

			case 13 : //Cancel download

				// Cancelling needs the bound cache service; without it, nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {

					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {

						audioCacheService.cancelDownload(selectedItem.url);
					}
				}

				break;

			// Groups 14 and 15 both play the row through playTrack.
			case 14 :
			case 15 : //Play

				playTrack(index);

				//Analytics hook

				getEventPrefix();

				getActivityTitleForAnalytics();

				break;

			case 16 : //Pause

				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; otherwise they do nothing.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

					audioService.retryCount = 0;

					audioService.setResumeRequested(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			case 17 : //Stop

				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

					audioService.retryCount = 0;

					audioService.setResumeRequested(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			case 18 : { //Restart from the beginning

				if ((audioService != null) && (playlist != null)) {

					boolean changed = false;

					// For the current track the service seeks to 0 and the saved progress is
					// reset; for another row only the saved progress is reset. The rows are
					// redrawn if either happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

						audioService.retryCount = 0;

						audioService.setResumeRequested(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {

							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}

						changed = true;

					} else if (audioCacheService != null) {

						audioCacheService.setProgress(playlist.getItemUri(index), 0);

						changed = true;
					}

					if (changed) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19 : //Delete cached file

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {

						// Sent as a DELETE start intent when the cache service is not bound.
						if (audioCacheService == null) {

							Intent cacheIntent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", selectedItem.url);

							startService(cacheIntent);

						} else {

							audioCacheService.deleteCache(selectedItem.url);
						}
					}
				}

				break;

			default :

				isDone = false;

				break;
		}

		// Unknown groups go to the base class; every handled group returns true even when its
		// checks skipped the action.
		if (! isDone) {

			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override //AndromoActivity
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Created before onStart, which registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		//Change the title

		setToolbarTitle(R.string.Audio221883_activity_title);

		//Show the music controls

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {

			viewStub.setLayoutResource(R.layout.music_controls);

			// NO_ID keeps the id set in the inflated layout rather than giving the view the stub's
			// id.
			viewStub.setInflatedId(View.NO_ID);

			View inflatedView = viewStub.inflate();

			if (inflatedView == null) {

				viewStub.setVisibility(View.GONE);
			}
		}

		//Wire up the Play button

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(this);
		}

		//Wire up the other buttons

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

		if (imageButton != null) {

			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);

		if (imageButton != null) {

			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {

			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (imageButton != null) {

			imageButton.setOnClickListener(this);
		}

		//Standard body controls

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Fixed size lets the RecyclerView skip relayout of itself when its item contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// The title id is resolved once and later used as the fallback text when sharing.
		if (titleId == -1) {

			titleId = TitleHelper.getTitleId(this);
		}

		//True if the Track Info dialog was showing or being prepared

		boolean gettingTrackInfo;

		// Restores the track info dialog state. A saved pendingItem means a fetch was in progress,
		// which counts as getting track info so the saved playlist is loaded with age 0.
		if (savedInstanceState != null) {

			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = gettingTrackInfo;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {

				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {

				setStatusText(statusText);
			}

			//Items associated with the overflow menu

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Menu flags are restored so a recreated menu keeps the Refresh item and any pending
			// spinner.
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			gettingTrackInfo = false;
		}

		Intent activityIntent = getIntent();

		if (activityIntent != null) {

			// -1 means no track was requested; onServiceConnected or refreshList plays it once
			// both the playlist and the service are present.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		//Prepare the content

		if (! Audio221883_PlaylistManager.isLoading(this)) {

			// When the manager is idle, expandable tracks are loaded through it asynchronously;
			// otherwise the playlist is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio221883_track_types,
									   R.array.Audio221883_track_files);

			if (playlistExpandable) {

				needRefresh = true;

				//Load the saved playlist; on a fresh start it may be at most a day old

				loadPlaylist(((! showingTrackInfo) && (! gettingTrackInfo))
									? DateUtils.DAY_IN_MILLIS
									: 0);

			} else {

				// Tracks that cannot be expanded are built directly from the four resource arrays,
				// with the saved modes applied.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio221883/playlist_0";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Audio221883_track_files,
					R.array.Audio221883_track_titles,
					R.array.Audio221883_track_descriptions,
					R.array.Audio221883_track_types);

				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();

				playlist = resourceExpander.build();

				refreshList();
			}

		} else {

			// The manager is already busy and will broadcast its result; the expandable flag is
			// only recomputed on a fresh start, since a restored value already exists.
			if (savedInstanceState == null) {

				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio221883_track_types,
										   R.array.Audio221883_track_files);
			}

			if (Audio221883_PlaylistManager.isExpanding(this)) {

				startRefreshAnimation();
			}
		}

		//Use the same control as the music player for this activity

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {

			displayRotation = display.getRotation();
		}

		//Fall back to the theme color

		applyThemeColors(-1);
	}

	@Override //AndromoActivity
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			// The view is inflated on each creation and kept in trackInfoView, so onPrepareDialog
			// and onSaveInstanceState reach the fields of the dialog being shown.
			case DIALOG_TRACK_INFO :

				trackInfoView
					= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel keeps a closed dialog from being
							// shown again on restore.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			case DIALOG_GETTING_TRACK_INFO : {

				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						// Cancelling stops the fetch and removes the dialog, so the next request
						// builds a new one and onPrepareDialog starts a fresh task.
						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}

			default :

				return super.onCreateDialog(id);
		}
	}

	@Override //AndromoActivity
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		// The Share item is shown as an icon when enabled and removed otherwise; the Refresh item
		// is kept only when needRefresh is set.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {

			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {

			menu.removeItem(R.id.share);
		}

		if (needRefresh) {

			refreshItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was asked for before the menu existed.
			if (startProgressPending) {

				startRefreshAnimation();
			}

		} else {

			//Remove the Refresh option if not needed

			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater,
			menu,
			false);
	}

	@Override //AndromoActivity
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override //AndromoActivity
	public void onDestroy() {

		// The metadata task is cancelled so its callback finds no task.
		if (trackInfoTask != null) {

			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override //AndromoActivity
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isDone;

		switch (item.getItemId()) {

			// Scrolls to the track playing in this list, else shows the no-current-track message.
			case R.id.goto_current_track :

				if (isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {

					layoutManager.scrollToPosition(playlist.getCurrentIndex());

				} else {

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				isDone = true;

				break;

			case R.id.refresh :

				// The list position is saved before expanding, so refreshList can restore it once
				// the new playlist arrives.
				saveListPosition();

				expandPlaylist();

				//Analytics hook

				getEventPrefix();

				getActivityTitleForAnalytics();

				isDone = true;

				break;

			case R.id.repeat_mode_all :

				// Without a playlist, each repeat option reports itself unhandled, so the base
				// class sees it.
				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					isDone = true;

					break;
				}

				isDone = false;

				break;

			case R.id.repeat_mode_off :

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);

					isDone = true;

					break;
				}

				isDone = false;

				break;

			case R.id.repeat_mode_single :

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					isDone = true;

					break;
				}

				isDone = false;

				break;

			case R.id.share : {

				// Share text order: the service's now-playing text plus the url of a link item;
				// otherwise a description of the playlist's current item; otherwise the app title.
				String status = "";

				if ((audioService != null) && audioService.isPrepared()) {

					String serviceTitle = audioService.getNowPlayingText();

					if ((serviceTitle != null) && (serviceTitle.length() > 0)
							&& (! serviceTitle.equals(getString(R.string.no_track)))) {

						status = getString(R.string.listening_to, serviceTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isLink()) {

						if (status.length() > 0) {

							status += " ";
						}

						status += currentItem.url;
					}

				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

					status = describeItem(playlist.getCurrentItem());
				}

				//Fall back on the app title if not playing something

				if (status.length() == 0) {

					status = getString(
						R.string.listening_to, TitleHelper.getTitle(this, titleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, status);

				startActivity(shareIntent);

				isDone = true;

				break;
			}

			// Both shuffle options apply the mode but report the item unhandled, so the base class
			// also receives it.
			case R.id.shuffle_mode_off :

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				isDone = false;

				break;

			case R.id.shuffle_mode_on :

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				isDone = false;

				break;

			case R.id.stop :

				//Stop playback

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				isDone	 = true;

				break;

			default:

				isDone = false;

				break;
		}

		return isDone || super.onOptionsItemSelected(item);
	}

	@Override //AndromoActivity
	public void onPause() {

		super.onPause();

		// Saves the list position and current index whenever the screen leaves the foreground.
		saveListPosition();

		retainedInstance = false;
	}

	@Override //AndromoActivity
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Runs on each show: each section's heading, separator and text are shown when its value
		// is non-empty and hidden otherwise.
		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && (trackInfoView != null)) {

				//Fill in the dialog fields

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {

					textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
										   ? trackInfoTitle
										   : getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);

				View lineView = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

					if (headingView != null) {

						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {

						textView.setText(trackInfoArtist);

						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {

						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {

						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);

				lineView = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

					if (headingView != null) {

						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {

						textView.setText(trackInfoAlbum);

						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {

						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {

						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);

				lineView = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

					if (headingView != null) {

						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {

						textView.setText(trackInfoYear);

						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {

						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {

						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);

				lineView = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

					if (headingView != null) {

						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {

						textView.setText(trackInfoShoutcast);

						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {

						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {

						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);

				lineView = trackInfoView.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

					if (headingView != null) {

						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {

						textView.setText(trackInfoDescription);

						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView
											  = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {

							//Restore the saved scroll position

							scrollView.post(new Runnable() {

								@Override
								public final void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {

					if (headingView != null) {

						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {

						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {

						textView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {

			// Chooses the fetch: live streams use StreamMetadataTask unless their url failed
			// before, asset items read the packaged file, and all other items use
			// RemoteMetadataTask. Each callback ends in showTrackInfo.
			final AudioItem item = pendingItem;

			if (item != null) {

				if (item.type.isLiveStream()) {

					if (isNewHtml(item.url)) {

						pendingItem = item;

						MetadataTask.Callback callback = new MetadataTask.Callback() {

							@Override
							public void onMetadataLoaded(StreamInfo info) {

								showTrackInfo(item, info);
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(callback);

						trackInfoTask = task;

						task.execute(new String[] { item.url });

						return;
					}

					//Skip (don't execute task)

					showTrackInfo(item, StreamInfo.empty());

					return;
				}

				pendingItem = item;

				MetadataTask.Callback callback = new MetadataTask.Callback() {

					@Override
					public void onMetadataLoaded(StreamInfo info) {

						showTrackInfo(item, info);
					}
				};

				if (item.isAsset()) {

					AssetMetadataTask task = new AssetMetadataTask(callback);

					trackInfoTask = task;

					try {

						String filePath = item.url;

						//Prepend the audio folder

						String audioFolder = playlist.audioFolder;

						// Asset paths are prefixed with the playlist's audio folder when one is
						// set. Example: folder "audio" and url "01.mp3" give "audio/01.mp3".
						String assetPath = ((audioFolder != null) && (! "".equals(audioFolder)))
							? audioFolder + "/" + filePath
							: filePath;

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });

						return;

					} catch (IOException ioex) {

						// If the asset cannot be opened, the dialog still opens, with empty
						// information, through a posted call.
						ioex.printStackTrace();

						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {

							handler.post(new Runnable() {

								@Override
								public final void run() {

									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}

						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(callback);

				trackInfoTask = task;

				task.execute(new String[] { item.url });

				return;
			}

			// With no pending item, the progress dialog is removed after the current prepare call
			// returns.
			if (handler != null) {

				handler.post(new Runnable() {

					@Override
					public final void run() {

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override //AndromoActivity
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry matching the current shuffle and repeat modes, so the radio
		// groups reflect saved preferences.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {

			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {

				MenuItem subItem = subMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);

				if (subItem != null) {

					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {

			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode) {

					case ONE_TRACK :

						repeatModeId = R.id.repeat_mode_single;

						break;

					case ALL_TRACKS :

						repeatModeId = R.id.repeat_mode_all;

						break;

					default :

						break;
				}

				MenuItem subItem = subMenu.findItem(repeatModeId);

				if (subItem != null) {

					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override //AndromoActivity
	public void onRequestPermissionsResult(int requestCode,
											   String[] permissions,
											   int[] grantResults) {

		switch (requestCode) {

			case PERMISSION_REQUEST_RINGTONE :

				// An empty result array means the request was interrupted, and nothing is set.
				if ((grantResults.length > 0)
						&& (grantResults[0]
								   == PackageManager.PERMISSION_GRANTED)) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND :

				if ((grantResults.length > 0)
										&& (grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case PERMISSION_REQUEST_ALARM_SOUND :

				if ((grantResults.length > 0)
										&& (grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default :

				super.onRequestPermissionsResult(requestCode,
								   permissions,
								   grantResults);

				break;
		}

		// Cleared for every code, so a later result cannot reuse this track.
		pendingRequestCode = -1;

		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// After returning from the background, the manager's last status decides the next step:
		// EXPANDED starts a new expansion and SAVED reloads the saved playlist.
		if (playlistExpandable) {

			AdHelper.reset();

			LoadStatus managerStatus
												= Audio221883_PlaylistManager.readStatus(this);

			if (managerStatus == LoadStatus.EXPANDED) {

				//Try again

				expandPlaylist();

				return;
			}

			if (managerStatus == LoadStatus.SAVED) {

				//Try again

				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override //AndromoActivity
	protected void onRestoreInstanceState(Bundle inState) {

		super.onRestoreInstanceState(inState);
	}

	@Override //AndromoActivity
	public void onResume() {

		super.onResume();
	}

	@Override //AndromoActivity
	public Object onRetainCustomNonConfigurationInstance() {

		//Set the flag before calling the super first

		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override //AndromoActivity
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The item being fetched is saved as a Parcelable so onCreate can show the progress dialog
		// again.
		if (pendingItem != null) {

			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);

		//Save the Track Info details

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && (trackInfoView != null)) {

			View scrollView
				= trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {

				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);

		outState.putString("TrackInfoArtist", trackInfoArtist);

		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);

		//Save the overflow menu parameters

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);

		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		//Save the status text

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Re-read on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		//Bind to the AudioService

		if ((! serviceBound) && (! bindPending)) {

			bindPending = true;

			Intent intent = new Intent("com.ralsator.souratalkahfyasserdosari.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.ralsator.souratalkahfyasserdosari.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if onStop has cleared it, matching the unregister calls
		// there.
		if (audioReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfyasserdosari.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.NOW_PLAYING_TEXT_CHANGED");

			intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.POSITION_CHANGED");

			intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.TRACK_CHANGED");

			intentFilter.addAction("com.ralsator.souratalkahfyasserdosari.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {

				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.example.souratalkahfyasserdosari.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.example.souratalkahfyasserdosari.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			intentFilter.addAction("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_SAVED");

			intentFilter.addAction("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with whatever happened while the screen was stopped.
		updateSeekBar();
	}

	@Override //AndromoActivity
	public void onStop() {

		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && ! Audio221883_PlaylistManager.isSaving(this)) {

			savePlaylist();
		}

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a binding that is still pending, so no connection outlives the
		// visible screen.
		if (serviceBound || bindPending) {

			unbindService(playbackConnection);

			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {

			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are cleared so the next start looks them up again.
		titleView = null;

		progressBar = null;

		stopRefreshAnimation();
	}

	@Override //AndromoActivity
	protected void onToolbarSwatchReady(int foundColor, int textColor) {

		// -1 means no color was found, and the control bar keeps its background; the text color is
		// applied either way, with -1 falling back to the toolbar theme.
		if (foundColor != -1) {

			toolbarColor = foundColor;

			//Give the music controls the toolbar color

			LinearLayout toolbarLayout
									= (LinearLayout) findViewById(R.id.music_controls);

			if (toolbarLayout != null) {

				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override //AndromoActivity
	protected void onUserLeaveHint() {

	}

	@Override //AndromoActivity
	protected void setContentView() {

		// Sets the content to the audio_main layout.
		setContentView(R.layout.audio_main);
	}

}
