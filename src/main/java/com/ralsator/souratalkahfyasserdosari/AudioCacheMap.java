/*
 * Keeps per-url download state in an access-ordered LinkedHashMap that drops the least recently
 * used entry past its size and deletes that entry's file in the background. Setters go through
 * entry(), which creates missing entries, so a setter on a new url can evict another. State
 * round-trips through toJson and fromJson for the loader, saver and updater services, and merge
 * adds another map's entries without overwriting.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by url. Holds at most its size of entries; the least recently used one is
 * dropped beyond that, with its file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * With size 0 every entry put into EMPTY is evicted at once, so it stays empty whatever is set
     * on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheControl.StatusListener statusListener;

    private final int size;
    private final Map<String, CacheItem> entries;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true makes iteration follow access order, so get and put move an
        // entry to the end and the eldest is the least recently used.
        this.entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put: with size 2 and a third key put, size() is 3, so the
                // eldest is removed and its file deleted.
                if (size() <= AudioCacheMap.this.size) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // An entry never given a file name has nothing on disk to delete.
        if (item.fileName == null) return;
        final String path = new File(getDirectory(), item.fileName).getPath();
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                if (deleteListener != null) deleteListener.onDeleteFinished(key, path, deleted);
            }
        }).execute(path);
    }

    /**
     * Creates the entry on demand; that put can evict another entry, and reading through get also
     * marks this one most recent.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && entries.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? entries.get(key) : null;
        return item != null && item.downloaded;
    }

    public void setCached(String key, boolean cached) {
        entry(key).downloaded = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = (key != null) ? entries.get(key) : null;
        return (item != null) ? item.state : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // Only a real change reaches statusListener, so setting the same status twice notifies
        // once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    /** The playback position kept for the url, or -1 when there is none. */
    public synchronized int getProgress(String key) {
        CacheItem item = (key != null) ? entries.get(key) : null;
        return (item != null) ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = (key != null) ? entries.get(key) : null;
        return (item != null && item.fileName != null) ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** The url whose file is at path, or "" for a path the cache doesn't hold. */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            // A linear scan comparing full paths, so path must be built the way getFilePath builds
            // it.
            if (e.getValue().fileName != null && new File(getDirectory(), e.getValue().fileName).getPath().equals(path)) {
                return e.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = (key != null) ? entries.get(key) : null;
        // An unknown or null url yields CacheItem.empty() rather than null.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /** A file name of its own for the url, keeping the url's extension. */
    public String createFileName(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // The extension is kept only when it is at most five characters with the dot: "a/song.mp3"
        // keeps ".mp3", "a/file.backup" keeps nothing.
        String extension = (dot >= 0 && last.length() - dot <= 5) ? last.substring(dot) : "";
        // The url's hash and the current nanoTime, both in hex, so names made at different times
        // for the same url differ.
        return Integer.toHexString(url.hashCode()) + "_" + Long.toHexString(System.nanoTime()) + extension;
    }

    /** Takes in the other map's entries for the urls this one has no entry for. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // The other map is copied under its own lock first and this one is filled under its lock
        // afterwards, so the two locks are never held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                // Existing entries win; new ones go in through put, so a merge can evict the least
                // recent entries and delete their files.
                if (!entries.containsKey(e.getKey())) entries.put(e.getKey(), e.getValue());
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("fileName", item.fileName)
                    .put("downloaded", item.downloaded).put("status", item.state.name()).put("progress", item.progress));
        }
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json, int size) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // toJson leaves fileName out when it is null, since JSONObject.put drops null values;
            // optString restores it as null.
            item.fileName = o.optString("fileName", null);
            item.downloaded = o.getBoolean("downloaded");
            // An unknown status name throws IllegalArgumentException, which the loader and updater
            // catch.
            item.state = CacheItem.Status.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
            map.entries.put(key, item);
        }
        return map;
    }
}
