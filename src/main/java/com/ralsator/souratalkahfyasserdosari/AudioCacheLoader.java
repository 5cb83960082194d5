/*
 * Runs on an IntentService worker: reads the named JSON cache file from app-private storage,
 * parses it into an AudioCacheMap sized by AudioCacheService's default, and registers it there.
 * The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR,
 * and which carries back the file name and the caller's merge-and-delete flag for the receiver to
 * act on.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.examplestudio.souratalkahfyasserdosari.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            File file = getFileStreamPath(fileName);
            // A missing file is reported as FILE_NOT_FOUND rather than ERROR, because that
            // exception is caught first.
            if (!file.exists()) throw new FileNotFoundException(fileName);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            AudioCacheService.registerCache(fileName, AudioCacheMap.fromJson(json, AudioCacheService.getDefaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
