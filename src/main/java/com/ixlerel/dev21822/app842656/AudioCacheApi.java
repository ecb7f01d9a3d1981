package com.ixlerel.dev21822.app842656;

/**
 * The read side of the download cache that the episode lists use. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface AudioCacheListener {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }

    int getProgress(String uri);

    CacheItem.CacheState getState(String uri);
}
