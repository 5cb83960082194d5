package com.ralsator.souratalkahfyasserdosari;

/**
 * What a screen asks of the download cache.
 */
public interface CacheControl {

    /**
     * Told of each status change, keyed the same way as getStatus.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem.Status getStatus(String key);

    int getProgress(String key);
}
