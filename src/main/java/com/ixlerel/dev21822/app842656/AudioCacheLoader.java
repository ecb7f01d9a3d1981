/*
 * Runs on the IntentService worker thread, one intent at a time: it resolves FILENAME in the app's
 * private files folder, parses it with readCache and hands the map to AudioCacheService under the
 * same name before announcing the outcome. Cancellation from onDestroy is checked only after the
 * whole file is read, so a cancelled load still reads the file but registers nothing.
 */
package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME written by AudioCacheSaver, registers the map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_BROADCAST_LOADED = "com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_BROADCAST_CANCELLED = "com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev21822.app842656.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev21822.app842656.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when absent; it is not used here, only echoed back so the receiver
        // knows what to do with the loaded map.
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String action;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            action = ACTION_BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheMap map = readCache(file);
                if (cancelled) {
                    action = ACTION_BROADCAST_CANCELLED;
                } else {
                    // Registered before the broadcast: the service takes the map from there.
                    AudioCacheService.putCacheMap(fileName, map);
                    action = ACTION_BROADCAST_LOADED;
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                action = ACTION_BROADCAST_ERROR;
            }
        }
        // Sent in every case, errors included, so a waiting receiver always gets an answer
        // carrying the file name it asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete));
    }

    /**
     * Reads what AudioCacheSaver.writeCache wrote. The map has no listeners yet.
     */
    static AudioCacheMap readCache(File file) throws IOException {
        // Built with the default size and with no delete or state listener, so the setters below
        // raise no callbacks. If the file holds more entries than that size, the oldest entries
        // that are not downloaded are trimmed while loading, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int count = in.readInt();
            // Entries come in the order they were written, least recently used first, so inserting
            // them one after another rebuilds the same access order.
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
                boolean downloaded = in.readBoolean();
                String fileName = in.readUTF();
                int progress = in.readInt();
                map.setPinned(uri, downloaded);
                map.setFileName(uri, fileName);
                map.setProgress(uri, progress, state);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
