/*
 * Feeds a network URL to MediaMetadataRetriever for the metadata reading inherited from
 * MetadataTask.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title embedded in a remote file.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // This is the overload that accepts remote URLs; the empty map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
