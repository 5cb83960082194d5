package com.ralsator.souratalkahfyasserdosari;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title embedded in a remote file.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return titleOf(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
