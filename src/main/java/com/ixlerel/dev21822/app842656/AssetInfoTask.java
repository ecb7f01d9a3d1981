/*
 * Reads the first descriptor's byte range in the background with a MediaMetadataRetriever and
 * returns what readRetriever builds from it; any runtime failure gives StreamInfo.empty() instead.
 */
package com.ixlerel.dev21822.app842656;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Title and bitrate of an asset file; the descriptor is closed.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } catch (RuntimeException e) {
                // If setDataSource throws, readRetriever is never reached, so the retriever is
                // released here before the exception goes on to the outer catch.
                release(retriever);
                throw e;
            }
            return readRetriever(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs on success and failure alike, so the descriptor is closed whatever the outcome.
            try {
                file.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
