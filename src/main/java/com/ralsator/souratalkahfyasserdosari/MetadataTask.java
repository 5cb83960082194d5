package com.ralsator.souratalkahfyasserdosari;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's StreamInfo off the main thread and hands it to the callback.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Callback {
        void onMetadataLoaded(StreamInfo info);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    /** The title the file carries, or empty info when it carries none. */
    static StreamInfo titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) return StreamInfo.empty();
        StreamInfo info = new StreamInfo();
        info.songTitle = title;
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onMetadataLoaded(info);
    }
}
