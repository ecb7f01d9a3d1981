/*
 * Opens a MediaMetadataRetriever on a URL or a local path in the background and hands it to
 * MetadataTask's readRetriever, or returns an empty StreamInfo when the source cannot be set.
 */
package com.ixlerel.dev21822.app842656;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Title and bitrate of a track given by URL or file path.
 */
public class InfoLoadTask extends MetadataTask<String> {

    public InfoLoadTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Network sources use the overload that takes a header map; the map passed here is
                // empty.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            release(retriever);
            return StreamInfo.empty();
        }
        return readRetriever(retriever);
    }
}
