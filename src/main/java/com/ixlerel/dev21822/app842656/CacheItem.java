package com.ixlerel.dev21822.app842656;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a uri, its resume position and its downloaded file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED;

        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case READY:
                    return context.getString(R.string.status_ready);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case STOPPED:
                    return context.getString(R.string.status_stopped);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                default:
                    return "";
            }
        }
    }

    /** The file is kept: a downloaded entry is never evicted. */
    public boolean downloaded;
    /** The name of the file in the cache folder, "" when there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The resume position in ms, -1 when there is none. */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
