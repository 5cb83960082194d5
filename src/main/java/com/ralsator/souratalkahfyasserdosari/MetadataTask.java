package com.ralsator.souratalkahfyasserdosari;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's StreamInfo off the main thread and hands it to the callback. By default the
 * info is the title embedded in the file the subclass points the retriever at.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Callback {
        void onMetadataLoaded(StreamInfo info);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    /** The title the file carries, or empty info when it carries none or can't be read. */
    @Override
    @SuppressWarnings("unchecked")
    protected StreamInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used.
            setDataSource(retriever, sources[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null || title.length() == 0) return StreamInfo.empty();
            StreamInfo info = new StreamInfo();
            info.songTitle = title;
            return info;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            try {
                // Released on every path so the retriever's native resources are freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Runs on the main thread; the info can be empty, and the callback must be set.
        callback.onMetadataLoaded(info);
    }
}
