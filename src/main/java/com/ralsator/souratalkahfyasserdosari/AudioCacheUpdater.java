/*
 * Runs as a foreground IntentService: for a SET_DOWNLOADED request it takes the cache map for the
 * given file name from AudioCacheService if registered, else from that file on disk, else a new
 * empty map. It marks the key downloaded with the path's file name and writes the map back with
 * AudioCacheSaver.write. The outcome goes out as a local broadcast ending in SAVED or ERROR.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Records a finished download in a cache file that is no longer the current one, and saves it.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.examplestudio.souratalkahfyasserdosari.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is ignored and no broadcast is sent.
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) return;
        String fileName = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String path = request.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                File file = getFileStreamPath(fileName);
                // A map read or created here is not registered with AudioCacheService; it is only
                // written back to its file.
                cache = file.exists()
                        ? AudioCacheMap.fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")),
                                AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the file name is stored; AudioCacheMap rebuilds the full path under its own
            // directory when asked.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the result to its key, path and cache
        // file name.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
