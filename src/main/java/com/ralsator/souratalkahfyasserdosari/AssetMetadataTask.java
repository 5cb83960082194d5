package com.ralsator.souratalkahfyasserdosari;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title embedded in an asset file.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = files[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return titleOf(retriever);
        } catch (IOException | RuntimeException e) {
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
