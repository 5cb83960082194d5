/*
 * Keeps an index of downloaded audio files, keyed by source URL, and works with the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by starting
 * them with intents and reacting to their local broadcasts. Each result updates the shared
 * currentCache and is passed on as an AudioCache broadcast. Every started download raises
 * activeDownloads and puts the service in the foreground. A matching DOWNLOADED, CANCELLED or
 * ERROR broadcast lowers the count, and at zero the index is saved if it changed and the
 * notification goes away. Saves and loads run one name at a time through savingFileName and
 * loadingFileName. Maps are also held in a static registry by cache file name.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheControl by forwarding queries and status changes to currentCache. Once onDestroy
 * has set currentCache to null, each forwarding method returns a neutral value: NONE, -1, false,
 * "" or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only when its cache file name
     * equals currentFileName or its URL already has an entry in currentCache. The one exception is
     * a DOWNLOADED broadcast for another cache file, which is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUDIO_CACHE_FILENAME");
            // A missing file name extra makes this false, so the entry lookup in currentCache
            // alone decides whether the broadcast is used.
            final boolean fileIsCurrent = (fileName != null)
                    && fileName.equals(currentFileName);

            // Marks the entry as downloading and adds its URL to pendingDownloads, so a later
            // terminal broadcast lowers activeDownloads. Because pendingDownloads is a set,
            // repeated DOWNLOADING broadcasts for one URL add nothing new.
            if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (fileIsCurrent || currentCache.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH");
                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        addPending(fromUrl);
                        broadcastDownloading(fromUrl, toPath);
                    }
                }
            }

            if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (fileIsCurrent || currentCache.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH");
                        // The cached flag is set before the status moves to DOWNLOADED.
                        currentCache.setCached(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", false);
                        // The play request travels with the download as a PendingIntent. A
                        // cancelled one is ignored so that the pending and counter bookkeeping
                        // below still runs.
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is read before the URL is removed from the set, because isPending
                        // would return false afterwards. A download tagged with the current file
                        // counts as pending even if its DOWNLOADING broadcast never arrived.
                        boolean wasPending = fileIsCurrent || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            // The set is dropped when empty. addPending recreates it on demand,
                            // and isPending treats null as empty.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);

                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED makes it 1 and the notification stays. The second makes it 0,
                        // saveIfChanged runs, and stopForeground(true) removes the notification.
                        // The clamp keeps extra terminal broadcasts from driving the count
                        // negative.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged with a different cache file, for example one started
                    // before switchToFile changed currentFileName. The entry is then recorded in
                    // that file by the updater, and only when the file name, URL and target path
                    // are all non-empty.
                    if (!fileIsCurrent) {
                        String toPath = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && fromUrl != null && !fromUrl.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Let the updater record the download in the other cache file
                            Intent updaterIntent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, AUTOPLAY and
                            // AUTOPLAY_INTENT included. The three puts that follow then set the
                            // file name, key and path under the names the updater reads.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on Android O and later,
                            // and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }

                    }
                }
            }

            // Progress only refreshes the notification; the cache entry is not touched.
            if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (fileIsCurrent || currentCache.hasEntry(fromUrl)) {
                        long progress = intent.getLongExtra("com.examplestudio.souratalkahfyasserdosari.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.examplestudio.souratalkahfyasserdosari.extra.TOTAL_BYTES", 0);
                        String toFileName = "";
                        String toPath = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH");
                        // Shows just the last path segment: "/files/audio/018.mp3" gives
                        // "018.mp3". A path with no '/' falls back to the last '\\', and a path
                        // with neither is shown whole. A missing path shows "".
                        if (toPath != null) {
                            toFileName = toPath;
                            int slash = toPath.lastIndexOf("/");
                            if (slash < 0) slash = toPath.lastIndexOf("\\");
                            if (slash >= 0) {
                                toFileName = toPath.substring(slash + 1);
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Byte counts are narrowed to int for setProgress. A missing TOTAL_BYTES
                        // extra gives a maximum of 0.
                        Notification notification = builder
                                .setContentText(toFileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground in showForegroundNotification,
                        // so it updates the existing foreground notification instead of posting a
                        // second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download gets the same pending and counter bookkeeping as a finished
            // one, but the cached flag is left unset and no DOWNLOADED broadcast is sent.
            if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (fileIsCurrent || currentCache.hasEntry(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.Status.CANCELLED);

                        boolean wasPending = fileIsCurrent || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (fileIsCurrent || currentCache.hasEntry(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.Status.ERROR);

                        final String message = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.ERROR_MESSAGE");
                        // When the downloader supplied a message, it goes out in the FILE extra of
                        // an AudioCache ERROR broadcast. Without a message, broadcastError sends
                        // the same action with an empty FILE.
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILE", message);
                            localBroadcast.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // The pending and counter release is the same as for DOWNLOADED and
                        // CANCELLED, so a failed download also gives up its share of the
                        // foreground state.
                        boolean wasPending = fileIsCurrent || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts for two kinds of load. A plain load is started by
     * loadCache and tracked in loadingFileName. A merge-and-delete load is started by mergeCache
     * and is marked with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {

                    // Merge path. The map loaded for fileName is looked up in the registry and
                    // absorbs currentCache. It then becomes current and is registered under
                    // currentFileName. Its own file is deleted, marked not found, and dropped from
                    // the registry. Example: current "a" and merge "b" give map B holding A's
                    // entries, caches["a"] = B, the file "b" deleted, "notfound_b" set, and
                    // caches["b"] removed.
                    final boolean mergeToo = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.MERGE_AND_DELETE", false);
                    if (mergeToo) {
                        boolean success = false;
                        // A merge of the current file itself is skipped. If nothing is registered
                        // under fileName, success stays false and no LOADED broadcast is sent.
                        if ((fileName.length() > 0)
                                && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    // The listeners are reattached so that status changes and
                                    // deletes in the adopted map reach this service.
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }

                                // delete the file:
                                File file = getFileStreamPath(fileName);
                                // The saved index lives in the app's private files directory. It
                                // is deleted in the background, and the callback ignores the
                                // result.
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean deleted) {
                                                }
                                            });
                                    String[] paths = {filePath};
                                    deleter.execute(paths);
                                }

                                // Setting the flag makes mergeCache skip this name from now on,
                                // even when the file was already gone.
                                markNotFound(AudioCacheService.this, fileName);

                                // drop the merged cache map from the registry:
                                if ((fileName.length() > 0)
                                        && (caches != null)) {
                                    caches.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Raising lastChangeTime makes hasChanged true, so the next
                            // saveIfChanged writes the merged map under currentFileName.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // A plain load is applied only for the current file. switchCache then
                        // finds the registered map, merges the entries gathered meanwhile into it,
                        // and makes it current. When the registered map already is currentCache,
                        // the merge is skipped.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing this lets loadCache accept this name again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Stale broadcasts for other
                // names are ignored.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");

                boolean mergeToo = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is remembered so mergeCache won't request it again.
                // For a plain load in flight, it is reported as a generic error.
                if (mergeToo) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");

                boolean mergeToo = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.MERGE_AND_DELETE", false);
                // A merge that failed is not marked not found, so a later mergeCache may try the
                // same name again.
                if (mergeToo) {
                    // nothing to do for merge requests
                }
                else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the save named in savingFileName. Any outcome
     * clears savingFileName and then starts a load waiting in pendingFileName. Only SAVED updates
     * lastSaveTime, so after a cancel or an error hasChanged stays true and a later saveIfChanged
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save counts as done at the moment the broadcast is received, so
                    // hasChanged only reports changes recorded after this time.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The deferred load is started only now, so that loading never begins
                        // while the save of the same index is still running.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. The file
     * name is not checked here; pendingDownloads alone decides whether the foreground count is
     * released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", false);
                    // The play request copied into the updater intent comes back here. A cancelled
                    // PendingIntent just means nothing is played.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no play then.
                            }
                        }
                    }

                    // Only a key still in pendingDownloads releases a count. Either way listeners
                    // hear that the file was downloaded.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast. It only releases the
                    // foreground count when the key was pending.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registry of maps by cache file name, created on first registerCache. Being static, it is
     * shared by every instance in the process and outlives a recreated service.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration depends on it.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * The receivers are registered once in onCreate and unregistered in onDestroy; null means not
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * currentFileName is the name currentCache is saved under, and "" until switchToFile names
     * one. pendingFileName holds a load waiting for the running save to finish.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * These name the save and the load in flight, and are "" when idle. They start as null and
     * become "" once onCreate registers the saver and loader receivers. Each one stops a second
     * identical request.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is attached to every
     * map that becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFinished(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * onCreate attaches statusListener, because deleteListener alone is passed here.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Millisecond timestamps compared by hasChanged. Both start at 0, so nothing counts as changed
     * until a status change, a merge or a load happens.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * pendingDownloads holds the URLs whose download was started and has no terminal broadcast
     * yet, and is null when empty. activeDownloads counts the downloads holding the foreground
     * notification.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * A single builder, created lazily and reused, so content text set for one notification
     * carries over to the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The size passed to every AudioCacheMap created by this service.
     */
    static int getDefaultCacheSize() { return 1024; }


    /**
     * Each call must be matched by exactly one decrement in a receiver. Otherwise the count never
     * reaches zero and the notification stays.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The comparison is strict, so equal timestamps count as saved, and two zeros give false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every status change on the current map bumps lastChangeTime, so the next saveIfChanged
     * writes the map. The change is broadcast as STATUS_CHANGE and forwarded to listener when one
     * is set.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener() {
        @Override
        public void onStatusChanged(final String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id matches the channel created in onCreate. Alerting once
            // keeps repeated progress updates quiet, and the notification is ongoing with no
            // timestamp.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")  // don't show a ticker
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * With a live instance the save happens directly. Otherwise SAVE_CACHE with ONLY_IF_CHANGED
     * starts the service. On a fresh instance both timestamps are 0, so hasChanged is false and
     * nothing is written.
     */
    static void saveCache(Context context, AudioCacheService audioCache) {
        if (audioCache != null) audioCache.saveIfChanged();
        else {
            Intent intent = new Intent("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * An empty name is ignored, and a null map removes the name from the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName == null) || (fileName.length() <= 0)) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) return;
        if (cache != null) caches.put(fileName, cache);
        else caches.remove(fileName);
    }

    /**
     * Flags live in the private preferences "AudioCacheService" under "notfound_" plus the file
     * name. A null or empty name reads as not flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService"
                    , Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * The flag is written in the background through apply. The code here only ever sets it to
     * true.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService"
                    , Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) return null;
        if (caches == null) return null;
        return caches.get(fileName);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name before
     * the saver starts. A request for the name already being saved is dropped. A request for
     * another name replaces savingFileName, so the earlier save's result no longer matches in
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cache == null) return;
        if (fileName.equals(savingFileName)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache); // no caches are removed here
        saverIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    private void saveCurrent(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Called when the last download ends and from onDestroy, so the index is written only when
     * something changed after the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCurrent(currentFileName);
        }
    }

    /**
     * Registers the outgoing map under its name before saving, so it stays reachable through
     * getCache after the switch.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);

        saveCurrent(currentFileName);
    }

    /**
     * When there is no registered map, a new one becomes current at once and a load is started.
     * The LOADED handler later merges it into the loaded map. With merge, entries from the old
     * current map are carried into the new one.
     */
    private void switchCache(String fileName, boolean merge) {
        // If a map is already registered, it is reused and gets the listeners. Otherwise a fresh
        // map becomes current at once, is registered, and a load is started. When the map has been
        // loaded and registered, LOADED merges the fresh map into it.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // With merge, entries gathered in the old map carry over. Without it, the fresh map
            // starts empty.
            if (merge && gathered != null) currentCache.merge(gathered);
            currentCache.statusListener = statusListener;

            registerCache(fileName, currentCache);

            // not ready, need loading!
            loadCache(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (merge && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        }
        // This is set before the load result can arrive, so AudioCacheLoaderReceiver's comparison
        // with currentFileName accepts the LOADED broadcast.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null. The same name does nothing. With no previous name, the unnamed
     * map's entries are merged into the new one. Otherwise the old map is registered and saved
     * first, and the switch happens without a merge. Example: "" with three entries, then
     * switchToFile("a"), gives map "a" with those three and a load of "a" started.
     */
    public void switchToFile(String fileName) {
        if (fileName.length() <= 0) return;

        if (currentCache != null) {
            if (fileName.equals(currentFileName))
                return; // already current

            if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                // if there was no file before, just use it.
                switchCache(fileName, true);
                return;
            }

            // Save the current cache, then switch:

            persistCurrent();
        }

        switchCache(fileName, false);
    }

    /**
     * A repeat request for the name being loaded is ignored. loadingFileName is set before the
     * loader starts, so duplicates are caught even before any result arrives.
     */
    void loadCache(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) return;
        if (fileName.equals(loadingFileName)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME", fileName);
        loadingFileName = fileName;

        startService(loadIntent);

        // A load that was deferred for this name is now running, so it is no longer waiting.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        if (currentCache != null) return currentCache.getStatus(key);
        return CacheItem.Status.NONE;
    }

    @Override
    public int getProgress(String key) {
        if (currentCache != null) return currentCache.getProgress(key);
        return -1;
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(key, status);
    }

    public void setProgress(String key, int progress) {
        if (currentCache != null) currentCache.setProgress(key, progress);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressAndStatus(key, progress, status);
    }

    public void setReady(String key, boolean cached) {
        if (currentCache != null) currentCache.setCached(key, cached);
    }

    /**
     * The set is created on first use. Adding a URL twice leaves one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Never forces a new download, and passes no play intent.
     */
    public boolean download(String path, boolean autoplay) {
        return downloadFile(path, false, autoplay, null);
    }
    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * started. Returns false when there is no map, the path is empty, or the device is offline.
     */
    public boolean downloadFile(String path, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // isPending returns false for null, so a null path still reaches the empty-path check
        // below.
        if (isPending(path)) return true;

        // Clears the file name left on the shared builder by an earlier progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (currentCache == null) return false;

        if ((path == null) || (path.length() <= 0))
            return false;

        // The cached flag alone is not enough; the file must still exist. If it doesn't, the URL
        // is downloaded again.
        if (!overwrite && currentCache.isCached(path)) {
            String cachedPath = currentCache.getFilePath(path);
            File file = new File(cachedPath);
            if (file.exists()) {
                currentCache.setStatus(path, CacheItem.Status.READY);
                broadcastAlreadyInCache(path, cachedPath);
                return true;
            }
        }

        // When ConnectivityUtils reports offline, nothing is queued and the status is left
        // unchanged.
        boolean online = ConnectivityUtils.isOnline();
        if (!online)
            return false;

        currentCache.setStatus(path, CacheItem.Status.QUEUED);

        // mkdirs returns false when the directory already exists; the result is not checked.
        new File(currentCache.getDirectory()).mkdirs();

        // get new file name and store it:
        String childName = currentCache.createFileName(path);
        currentCache.setFileName(path, childName);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", path);
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH"
                , currentCache.getFilePath(path));
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", autoplay);
        // The tag lets FileDownloaderReceiver tell a download for this index from one for an index
        // switched away from meanwhile.
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The overwrite argument decides only whether the cached-file shortcut above is taken. The
        // downloader itself is given false.
        downloadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.OVERWRITE", false);

        // A text/html response, such as a web error page, is rejected instead of being saved as
        // audio.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.examplestudio.souratalkahfyasserdosari.extra.UNACCEPTABLE_MIME_TYPES"
                , unacceptable);

        // The foreground notification and the counter increment come only with a started
        // download, whose completion releases them.
        showForegroundNotification(notification);
        startService(downloadIntent);

        // The URL is added after the download starts. The isPending check at the top of this
        // method then turns a second request for the same URL into a plain true.
        addPending(path);

        return true;
    }

    /**
     * A cancel is sent only when the status is QUEUED or DOWNLOADING. The foreground count is
     * released later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String path) {
        if (currentCache == null) return;

        if ((path == null) || (path.length() <= 0))
            return;

        CacheItem.Status status = getStatus(path);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            Intent cancelIntent = new Intent("com.examplestudio.souratalkahfyasserdosari.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", path);
            cancelIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TIMESTAMP"
                    , System.currentTimeMillis());
            cancelIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUDIO_CACHE_FILENAME", currentFileName);

            startService(cancelIntent);
        }
    }

    /**
     * Returns true once a delete has started or an entry whose file was already gone has been
     * cleared, and also when the stored path is empty. Returns false for an empty key, when
     * offline, or when the entry isn't cached.
     */
    public boolean deleteCache(final String key) {
        if (currentCache == null) return false;

        if ((key == null) || (key.length() <= 0))
            return false;

        boolean online = ConnectivityUtils.isOnline();
        if (!online)
            return false;

        if (!currentCache.isCached(key)) {
            // nothing to delete
            return false;
        }

        final String path = currentCache.getFilePath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                AsyncFileDeleter deleter = new AsyncFileDeleter(
                        new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                // This runs after the background delete finishes. On success the
                                // entry is marked uncached and READY, and DELETED is broadcast; on
                                // failure an error message names the path.
                                if (deleted) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                String[] paths = {path};
                deleter.execute(paths);
            }
            else {
                // The file was already gone, so the entry is cleared at once without a DELETED
                // broadcast.
                currentCache.setCached(key, false);
                currentCache.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * fileName must not be null. Names already flagged as not found and the current name are
     * skipped. The result comes back to AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(AudioCacheService.this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    public boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    public boolean hasEntry(String key) {
        if (currentCache != null)
            return currentCache.hasEntry(key);
        return false;
    }

    public String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        return "";
    }

    public String getKey(String path) {
        if (currentCache != null)
            return currentCache.getKey(path);
        return "";
    }

    public CacheItem getCacheItem(String key) {
        if (currentCache != null)
            return currentCache.getCacheItem(key);
        return CacheItem.empty();
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // Each helper sends a local broadcast with CATEGORY_DEFAULT, the same category this
        // service's own receivers require.
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", key);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", key);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", key);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    private void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.STATUS", status.name());
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILE", key);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI", key);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    /**
     * The value passed in goes into the FILENAME extra, since cancelled saves and loads report a
     * cache file name.
     */
    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra, so listeners can tell it from an error
        // about a specific item.
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILE", "");
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }

    void broadcastErrorMessage(String item, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.souratalkahfyasserdosari.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILE", item);
        localBroadcast.sendBroadcast(intent); // pass it to all receivers
    }


    /**
     * Receives every status change forwarded by statusListener; null means nobody is notified.
     */
    private StatusListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this instance through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the channel must exist before startForeground is used with it.
        // It is low importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance =  NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced by a real one, and statusListener is attached here because the
        // field initializer passes only deleteListener.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered once, and the matching in-flight name is reset from null to
        // "" at the same time.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.examplestudio.souratalkahfyasserdosari.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter;
            updaterFilter = new IntentFilter("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.examplestudio.souratalkahfyasserdosari.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast arriving during shutdown changes
        // state.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save is still started after the receivers are gone, so its result is never handled
        // by this instance.
        saveIfChanged();

        // Detaching the listeners keeps the map, which stays in the static registry, from calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * The intent and its action must not be null, because getAction's result is compared with
     * equals directly. START_NOT_STICKY keeps the system from restarting the service with a null
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
            // A missing FILENAME falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            if (!onlyIfChanged || hasChanged())
                saveCurrent(fileName);
        }
        else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    fileName = currentFileName;
            }
            // The load result is applied only if the name equals currentFileName when the LOADED
            // broadcast arrives.
            loadCache(fileName);
        }
        else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.SET_ITEM".equals(action)) {
            // not handled by this service
        }
        else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DOWNLOAD".equals(action)) {
            String url = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.OVERWRITE", false);
            // Takes the same path as a bound client's downloadFile call, with the overwrite flag,
            // the autoplay flag and the optional play PendingIntent read from the intent.
            downloadFile(url, overwrite, intent.getBooleanExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.examplestudio.souratalkahfyasserdosari.extra.AUTOPLAY_INTENT"));
        }
        else if ("com.examplestudio.souratalkahfyasserdosari.AudioCache.action.DELETE".equals(action)) {
            String url = intent.getStringExtra("com.examplestudio.souratalkahfyasserdosari.extra.FROM_URI");
            // Deletes the cached file for the URL. A false result, for example when offline, is
            // not reported back.
            deleteCache(url);
        }
        return START_NOT_STICKY;
    }
}
