package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in another cache file than the current one: the entry KEY of the
 * cache AUDIO_CACHE_FILENAME becomes downloaded, with the file named in PATH. The map registered
 * under that name is used when there is one, else the file is read. The file is then saved, and
 * SAVED, CANCELLED or ERROR is broadcast with the start intent's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev21822.app842656.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_BROADCAST_SAVED = "com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev21822.app842656.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev21822.app842656.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev21822.app842656.extra.PATH";

    private static final int NOTIFICATION_ID = 3;

    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once. The channel is
        // the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String action = ACTION_BROADCAST_ERROR;
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                if (file.exists())
                    map = AudioCacheLoader.readCache(file);
                else
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            if (cancelled) {
                action = ACTION_BROADCAST_CANCELLED;
            } else {
                map.setPinned(key, true);
                map.setFileName(key, AudioCacheService.getFileNamePart(path));
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCache(map, file);
                action = ACTION_BROADCAST_SAVED;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
