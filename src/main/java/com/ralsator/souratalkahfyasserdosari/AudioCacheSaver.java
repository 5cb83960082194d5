/*
 * Runs as a foreground IntentService: fetches the map AudioCacheService has registered under the
 * requested file name, writes its JSON to app-private storage, and reports SAVED or ERROR in a
 * local broadcast carrying the file name. AudioCacheUpdater reuses write and the notification.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the map registered under a cache file's name to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.examplestudio.souratalkahfyasserdosari.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's background writers show while they run. */
    static Notification foregroundNotification(Context context) {
        return new Notification.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        File partial = new File(file.getPath() + ".part");
        // Writing to a .part file first and renaming it over the target means a failed write
        // leaves the previous cache file in place.
        Files.write(partial.toPath(), cache.toJson().toString().getBytes("UTF-8"));
        // renameTo returns false rather than throwing, so the failure is turned into an
        // IOException here.
        if (!partial.renameTo(file)) throw new IOException("Unable to write " + fileName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promoted to the foreground on each start command, before the IntentService base queues
        // the intent for onHandleIntent.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            // A name with no registered map is an error, not an empty file.
            if (cache == null) throw new IOException("No cache map for " + fileName);
            write(this, fileName, cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Removes the notification when the worker has handled all queued intents and the service
        // ends.
        stopForeground(true);
        super.onDestroy();
    }
}
