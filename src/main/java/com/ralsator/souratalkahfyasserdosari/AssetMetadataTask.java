/*
 * Supplies the MetadataTask base with a MediaMetadataRetriever data source taken from an asset
 * file descriptor.
 */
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
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        // Try-with-resources closes the descriptor once the retriever has it; offset and length
        // locate the asset inside the larger file the descriptor points into.
        try (AssetFileDescriptor file = fd) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }
}
