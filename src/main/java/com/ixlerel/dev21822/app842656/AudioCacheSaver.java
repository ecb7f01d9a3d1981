package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.putCacheMap) to the file of
 * that name in the app's files folder, then broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 * AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_BROADCAST_SAVED = "com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev21822.app842656.extra.FILENAME";

    private static final int NOTIFICATION_ID = 2;

    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once. The channel is
        // the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of the cache's background writers (this and AudioCacheUpdater).
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = ACTION_BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                if (cancelled)
                    action = ACTION_BROADCAST_CANCELLED;
                else {
                    writeCache(map, getFileStreamPath(fileName));
                    action = ACTION_BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    /**
     * The entries, least recently used first: uri, state, downloaded, file name, progress. The
     * file is written beside the target and then renamed over it, so a failed save leaves the old
     * file.
     */
    static void writeCache(AudioCacheMap map, File file) throws IOException {
        File tempFile = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        try {
            Map<String, CacheItem> items = map.getItems();
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to rename " + tempFile);
        }
    }
}
