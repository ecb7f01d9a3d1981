package com.ixlerel.dev21822.app842656;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's StreamInfo in the background and hands it to the callback.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {

    private final MetadataCallback callback;

    /**
     * Set by a task whose stream page could not be read; its result is then null.
     */
    volatile String unreadPage;

    public MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        if (result == null && unreadPage != null) {
            callback.onMetadataNotAvailable(unreadPage);
        } else {
            callback.onStreamInfoAvailable(result);
        }
    }

    /**
     * Title and bitrate (kbit/s) from a retriever whose data source is set; the retriever is
     * released.
     */
    static StreamInfo readRetriever(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null) {
                info.songTitle = title;
            }
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
        } catch (NumberFormatException e) {
            // the title is kept
        } finally {
            release(retriever);
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
