package com.ralsator.souratalkahfyasserdosari;

import android.content.Context;

/**
 * What the cache knows of one url: the file it is downloaded to, whether that download is whole,
 * its status and the playback position kept for it.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR;

        public String getDisplayText(Context context) {
            // The names array needs one entry per constant, in declaration order; adding or
            // reordering constants without it shifts the text or overruns the array.
            return context.getResources().getStringArray(R.array.cache_status_names)[ordinal()];
        }
    }

    public String fileName;
    public boolean downloaded;
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A new item with the same field values, so changing it leaves this one as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
