/*
 * Runs a service that keeps one in-memory audio download cache, currentMap, tied to a cache file
 * name, and coordinates helper services through local broadcasts. Download requests go to
 * FileDownloader. Its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts update
 * item states, the progress notification and a foreground counter, and every item state change is
 * sent on as an AudioCache STATUS_CHANGE broadcast. Saving and loading run in AudioCacheSaver and
 * AudioCacheLoader, which get maps through the static caches registry and report back through
 * broadcasts matched against savingFileName and loadingFileName. Downloads that finish for a
 * different cache file are passed to AudioCacheUpdater. The receivers are registered in onCreate
 * and removed in onDestroy, so results only arrive between those two calls.
 */
package com.ixlerel.dev21822.app842656;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheApi in two ways: clients bound through onBind call its methods directly, and
 * started clients send action intents that onStartCommand dispatches. All cache operations act on
 * currentMap, and each public getter returns a fixed default once onDestroy has set that map to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast Receivers
    ///////////////////////////////////////////////////////////////////////////
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        /**
         * Handles replies from AudioCacheSaver. A reply counts only when its FILENAME extra equals
         * savingFileName, so replies for a save that is no longer tracked are dropped. SAVED,
         * CANCELLED and ERROR each clear savingFileName and then start any load waiting in
         * pendingFileName. Only SAVED moves lastSaveTime forward, so after a cancelled or failed
         * save hasNewChanges still reports the changes as unsaved.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // For example, while "a" is being saved, a SAVED reply for "b" fails this check
                // and changes nothing.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Records when this save started, so changes made while it ran still count
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // Clearing the name lets startSaver accept this file again; until then
                    // startSaver returns early for the same name.
                    savingFileName = "";
                    // A queued load starts only after the save has finished, so the loader never
                    // reads the file while it is being written. loadCache also clears
                    // pendingFileName itself when the names match.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The generic error carries an empty FILE extra, so receivers get no file name
                    // for a failed save.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        /**
         * Handles replies from AudioCacheLoader. LOADED replies with MERGE_AND_DELETE fold the
         * loaded map into the current one. Plain LOADED replies switch to the loaded map, but only
         * while that file is still current. CANCELLED, FILE_NOT_FOUND and ERROR for plain loads
         * are matched against loadingFileName. Merge loads that fail are only recorded when the
         * file is missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // LOADED does not check loadingFileName. The plain branch requires currentFileName
                // instead, so a load that finishes after setCurrentFile has moved to another file
                // is ignored and leaves loadingFileName set.
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Объединяем currentMap с AudioCacheMap, загруженным из файла fileName,
                        // после чего этот файл удаляется
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Иначе просто переключаем currentMap на AudioCacheMap, загруженный из fileName
                        if (fileName.equals(currentFileName)) {
                            // When the loader has put a map into caches, switchCache with
                            // restore=true merges the in-memory currentMap into it, so items added
                            // while loading are kept. If no map was stored, it re-registers
                            // currentMap and calls loadCache. Because loadingFileName still holds
                            // this name at that point, that nested loadCache returns at once and
                            // no second load starts.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            // Marks the switched map as changed, so the next saveIfChanged writes
                            // it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after switchCache, so the nested loadCache in
                            // switchCache still sees this name as loading.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.MERGE_AND_DELETE", false);
                // Records the missing file in shared preferences, so later preloadCache calls for
                // this name start no loader at all.
                if (mergeAndDelete) {
                    // Файла на диске нет, больше не пытаемся его загружать
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are not reported; the current cache is left as it was.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Handles replies from AudioCacheUpdater, keyed by the KEY extra. SAVED first fires the
         * autoplay PendingIntent when one was asked for, then broadcasts DOWNLOADED. When the key
         * is in pendingDownloads, SAVED, CANCELLED and ERROR also remove it and release one
         * foreground slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent that was cancelled is ignored, and the download
                                // still counts as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // игнорируем
                            }
                        }
                    }

                    // Only keys in pendingDownloads own a foregroundCount increment, so untracked
                    // keys must not decrement the counter.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Setting the set back to null when it is empty is what
                            // isDownloadPending tests first; trackDownload creates a new set on
                            // the next add.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // foregroundCount counts foreground notifications whose downloads have not
                        // yet ended. For example, two downloads started make 2: the first end
                        // gives 1 and the notification stays; the second gives 0, which saves the
                        // cache if it changed and removes the notification. Clamping at 0 stops an
                        // extra end message from driving the counter negative.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        /**
         * FileDownloader broadcasts name their cache file in AUDIO_CACHE_FILENAME. currentMap is
         * updated when that file is current or the URI is already in currentMap. A DOWNLOADED
         * broadcast for another file is also passed on to AudioCacheUpdater, so it can be handled
         * by both paths.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isInCache(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH");
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // pendingDownloads is a set, so a URI that is already tracked stays in it
                        // once.
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Обрабатываем изменения состояния сразу для currentMap
                    if (isCurrentFile || currentMap.isInCache(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH");
                        // cacheListener is the map's stateListener, and it marks the cache as
                        // changed and broadcasts STATUS_CHANGE.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                        // Worked out before the URI is removed from pendingDownloads below; after
                        // that removal isDownloadPending would return false and the slot would
                        // never be released.
                        boolean needDecrement = isCurrentFile || isDownloadPending(fromUri);
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // игнорируем
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // A URI that is only present in currentMap but belongs to another file
                        // releases no slot, because no increment was made for it here.
                        if (needDecrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Файл загружен для кэша другого файла: обновляем тот кэш через AudioCacheUpdater
                    if (!isCurrentFile) {
                        // Needs a file name, URI and path that are all non-empty. The original
                        // extras are copied first so that autoplay data goes along, then FILENAME,
                        // KEY and PATH are set under the names AudioCacheUpdater reads.
                        final String toPath = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent serviceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isInCache(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH");
                        // Shows just the file name from TO_PATH; for example
                        // "/music/cache/track.mp3" shows as "track.mp3".
                        final String title = toPath != null ? getFileNamePart(toPath) : "";
                        // The builder is shared, so this changes the content text and progress of
                        // later notifications too. A missing TOTAL_BYTES defaults to 0, and a
                        // maximum of 0 with determinate progress shows no bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place instead of a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isInCache(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Same slot release as DOWNLOADED; a cancelled download still ends its
                        // foreground slot.
                        if (isCurrentFile || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isInCache(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                        // Sends a message together with the URI when FileDownloader gave one;
                        // otherwise sends the generic error with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();
                        if (isCurrentFile || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service, which gives in-process
        // clients direct calls on the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file that currentMap belongs to, "" until switchCache sets it. SAVE_CACHE
     * and LOAD_CACHE fall back to it when their intent has no FILENAME.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, "" when there is none. It is null until onCreate registers the
     * saver receiver, and it blocks a second startSaver for the same name.
     */
    private String savingFileName;
    /**
     * Name of the plain load in progress, "" when there is none. loadCache skips a name that is
     * already here, and loader replies are matched against it.
     */
    private String loadingFileName;
    /**
     * A load held back until the current save ends; each saver reply starts it and then clears it.
     */
    private String pendingFileName = "";
    /**
     * Time of the last item state change or map switch. hasNewChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set by startSaver and copied into lastSaveTime only when SAVED arrives.
     */
    private long saveStartTime;
    /**
     * URIs whose downloads hold a foreground slot. Null instead of empty, so checks go through
     * isDownloadPending.
     */
    private Set<String> pendingDownloads;
    private int foregroundCount;
    /**
     * Static, so it outlives any one service instance. startSaver puts a map here before starting
     * AudioCacheSaver, whose intent carries only the file name, so the map must be stored first.
     */
    private static Map<String, AudioCacheMap> caches; // AudioCacheMap по имени файла кэша
    /**
     * Optional callback that gets each state change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.AudioCacheListener listener;

    /**
     * Size argument used for every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call needs exactly one matching decrement in a finish handler. Calling startForeground
     * again with the same id replaces the notification instead of adding one.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Сохраняет кэш, если были изменения: напрямую через сервис или командой SAVE_CACHE
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        // With no service instance at hand, the save is asked for through SAVE_CACHE with
        // ONLY_IF_CHANGED. The intent has no FILENAME, so onStartCommand falls back to
        // currentFileName.
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * Example: a save starts at 1000, an item changes at 1005, and SAVED sets lastSaveTime to
     * 1000. Since 1005 > 1000, the change still counts as unsaved. Both fields start at 0, so
     * nothing counts as changed before the first state change.
     */
    private boolean hasNewChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on first use and then reused by the foreground notification and by progress
     * updates. The "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the part after the last '/', or after the last '\' when there is no '/'. For example
     * "dir/song.mp3" gives "song.mp3", "C:\music\x.mp3" gives "x.mp3", "plain" is returned
     * unchanged, and null gives "".
     */
    static String getFileNamePart(String filePath) {
        if (filePath == null)
            return "";
        int index = filePath.lastIndexOf('/');
        if (index < 0)
            index = filePath.lastIndexOf('\\');
        if (index >= 0)
            filePath = filePath.substring(index + 1);
        return filePath;
    }

    public AudioCacheService() {
    }

    /**
     * Builds the notification channel, makes sure currentMap exists with cacheListener attached,
     * and registers the four receivers. State changes before this point are not broadcast, because
     * cacheListener is only attached here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are required from Android O on. This one uses low importance and
        // is hidden on the lock screen, with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY with a fresh map, so later
        // setState calls have a real map to change.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        currentMap.stateListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
            // An intent filter matches only when each category of the broadcast is listed, so
            // CATEGORY_DEFAULT is added to accept broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // From here on, saver replies can be compared against a non-null name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so no replies arrive during teardown. It then clears the
     * in-progress names, saves changes that are still pending, and detaches the listeners.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was cleared just above, so this save is not blocked by an earlier save of
        // the same file. Its SAVED reply is no longer received, so lastSaveTime is not updated.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.stateListener = null;
            currentMap.deleteListener = null;
        }
        // After this, every API method returns its default value and no longer touches a map.
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches command intents by action. START and SET_ITEM only make sure the service is
     * running. START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev21822.app842656.AudioCache.action.START")) {
            // ничего не делаем
        } else if (action.equals("com.ixlerel.dev21822.app842656.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
            // When neither the intent nor the service has a file name, saveCache reaches
            // startSaver with an empty name, and startSaver returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save happens even when hasNewChanges is false.
            if (!onlyIfChanged || hasNewChanges())
                saveCache(fileName);
        } else if (action.equals("com.ixlerel.dev21822.app842656.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else if (action.equals("com.ixlerel.dev21822.app842656.AudioCache.action.SET_ITEM")) {
            // ничего не делаем
        } else if (action.equals("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD")) {
            // Passes the DOWNLOAD extras straight to downloadWithOptions; missing booleans count
            // as false and a missing PendingIntent as null.
            final String key = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT");
            downloadWithOptions(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again, instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheApi API
    ///////////////////////////////////////////////////////////////////////////
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // An empty or null name changes nothing, and a null map removes the entry. The registry is
        // created on first use.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (map != null)
                    caches.put(fileName, map);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, for a name with no entry, or before the first put.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);
        return null;
    }

    /**
     * Writes the boolean "notfound_" + fileName into the "AudioCacheService" preferences, which
     * preloadCache reads. apply() saves it in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences storage = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (storage != null) {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null) {
                    String key = "notfound_".concat(String.valueOf(fileName));
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Listeners section
    ///////////////////////////////////////////////////////////////////////////
    private AudioCacheMap.OnFileDeletedListener mapListener = new AudioCacheMap.OnFileDeletedListener() {
        // Passes deletion results from the map on as broadcasts: success sends DELETED, and
        // failure sends ERROR with the path in a formatted message.
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean status) {
            if (status)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in the order they are written, so mapListener above must already be
     * set when this map is built.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Each item state change marks the cache as changed, broadcasts the state name and URI as
     * STATUS_CHANGE, and then calls the optional listener.
     */
    private AudioCacheApi.AudioCacheListener cacheListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public final void onStateChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStateChanged(fromUri, state);
        }
    };

    // Helper methods to send broadcast
    final void broadcastDownloading(final String fromUri, final String path) {
        // Each helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
        // in this process get these broadcasts.
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH", path));
    }

    final void broadcastDownloaded(final String fromUri, final String path) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH", path));
    }

    final void broadcastCancelled(final String fileName) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILENAME", fileName));
    }

    final void broadcastLoaded(final String fileName) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILENAME", fileName));
    }

    final void broadcastSaved(final String fileName) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILENAME", fileName));
    }

    final void broadcastDeleted(final String fromUri, final String path) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH", path));
    }

    /**
     * Sends ERROR with an empty FILE extra, for cases that have no file or URI.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILE", ""));
    }

    final void broadcastError(final String file) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILE", file));
    }

    /**
     * The URI goes into both FROM_URI and FILE, so receivers can read either field.
     */
    final void broadcastErrorMessage(final String fileName, final String error) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE", error)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fileName)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILE", fileName));
    }

    /**
     * Sent when downloadWithOptions finds the file already on disk and starts no download.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String path) {
        localBroadcastManager.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH", path));
    }


    ///////////////////////////////////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////////////////////////////////
    private void saveCache(final String fileName) {
        // Unlike saveIfChanged, this saves under the given name whether or not anything changed.
        startSaver(fileName, currentMap);
    }

    /**
     * Saves under currentFileName only when hasNewChanges is true.
     */
    private void saveIfChanged() {
        if (hasNewChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentMap);
        }
    }

    // Сохранение на диск выполняет сервис AudioCacheSaver
    private void startSaver(String fileName, AudioCacheMap map) {
        // An empty name means nothing is saved, for example before any setCurrentFile.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (map == null)
            return;
        // This skips the save entirely and does not queue it. Changes made now stay marked as
        // unsaved only if they are newer than this save's start time.
        if (fileName.equals(savingFileName)) {
            // этот файл уже сохраняется
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver gets only the file name, so the map must be in the registry before the service
        // starts.
        putCacheMap(fileName, map);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Records the start time, which becomes lastSaveTime when SAVED arrives.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    // Загрузку с диска выполняет сервис AudioCacheLoader
    void loadCache(final String fileName) {
        // Empty names and names already loading are ignored. The loader is started as a normal
        // service, and its reply comes back through AudioCacheLoaderReceiver.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * When the registry holds a map for the new name, that map becomes current, gets the
     * listeners, and with restore=true absorbs the old currentMap. When it does not, restore=true
     * keeps the existing currentMap, while restore=false starts a fresh empty map; either way the
     * map is registered under the new name and a load from disk is started. currentFileName is set
     * last.
     */
    private void switchCache(String newFileName, boolean restore) {
        AudioCacheMap map = getCacheMap(newFileName);
        if (map == null) {
            // Кэша нет в памяти: создаем новый и запускаем загрузку с диска
            if (!restore || currentMap == null)
                currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.stateListener = cacheListener;
            putCacheMap(newFileName, currentMap);
            loadCache(newFileName);
        } else {
            map.deleteListener = mapListener;
            map.stateListener = cacheListener;
            if (restore && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }
        currentFileName = newFileName;
    }

    /**
     * Creates the set on first use; it is an ArraySet, which suits the few downloads running at
     * one time.
     */
    private void trackDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Safe with a null key or a null set; both return false.
     */
    final boolean isDownloadPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Example: the current file is "b" and "a" has been loaded for merging. The map for "a"
     * absorbs currentMap, becomes currentMap, is registered under "b", and the stored file "a" is
     * deleted, marked not found and dropped from the registry. Returns false when the name is
     * empty or current, or when the loader left no map for it.
     */
    private boolean mergeAndDelete(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
            return false;
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null)
            return false;
        if (map != null) {
            // Переносим текущий кэш в загруженный и делаем его текущим
            map.deleteListener = mapListener;
            map.stateListener = cacheListener;
            if (map != currentMap && currentMap != null)
                map.merge(currentMap);
            currentMap = map;
            // Registering under the current name means the next save writes the merged entries to
            // the current file.
            putCacheMap(currentFileName, currentMap);
        }
        // Удаляем файл объединенного кэша
        File file = getFileStreamPath(fileName);
        // getFileStreamPath points into the app's private files directory, where the saved caches
        // are kept.
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean status) {
                }
            };
            new FileDeleteTask(callback).execute(path);
        }
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0) {
            if (caches != null)
                caches.remove(fileName);
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The state itself changes later, when
     * FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                final CacheItem.CacheState itemState = currentMap.getState(fromUri);
                if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.ixlerel.dev21822.app842656.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true once the request passes its checks, before the file is actually deleted. The
     * file is deleted in the background; on success the item is unpinned, set back to READY and
     * DELETED is broadcast. When the file is already gone, the item is reset at once and nothing
     * is broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (currentMap == null)
            return false;
        if (fromUri == null || fromUri.length() <= 0)
            return false;
        // Needs external storage and an item that is marked downloaded; otherwise it returns false
        // and changes nothing.
        if (!StorageUtils.isExternalStorageAvailable())
            return false;
        if (!currentMap.isDownloaded(fromUri))
            return false;
        final String path = currentMap.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean status) {
                        if (status) {
                            currentMap.setPinned(fromUri, false);
                            currentMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                };
                new FileDeleteTask(callback).execute(path);
            } else {
                currentMap.setPinned(fromUri, false);
                currentMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheApi implementation
    ///////////////////////////////////////////////////////////////////////////

    public final void setCurrentFile(String newFileName) {
        // newFileName must not be null, because length() is called on it. When no file was
        // current, the existing map is kept under the new name. Otherwise the old map is
        // registered and saved before switchCache(newFileName, false) replaces it.
        if (newFileName.length() > 0) {
            if (currentMap != null) {
                if (newFileName.equals(currentFileName))
                    return;
                // Example: items downloaded before any file was set, followed by
                // setCurrentFile("a"), stay in the cache for "a". If "a" is already in the
                // registry, they are merged into it.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Текущего файла не было: переносим текущий кэш в новый
                    switchCache(newFileName, true);
                    return;
                }
                // Сохраняем текущий кэш перед переключением
                putCacheMap(currentFileName, currentMap);
                // Saves the old file before switching, so its entries are not lost when currentMap
                // is replaced.
                saveCache(currentFileName);
            }
            switchCache(newFileName, false);
        }
    }

    /**
     * Returns -1 when there is no map, which is the case after onDestroy.
     */
    @Override
    public final int getProgress(String fromUri) {
        if (currentMap != null)
            return currentMap.getProgress(fromUri);
        return -1;
    }

    public final void setProgress2(String fromUri, int value) {
        if (currentMap != null)
            currentMap.setProgress(fromUri, value);
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setState(fromUri, state);
    }

    public final void setProgressWithState(String fromUri, int value, CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setProgress(fromUri, value, state);
    }

    public final String getCachePath() {
        if (currentMap != null)
            return currentMap.getCachePath();
        return "";
    }

    public final String getFileName(String fromUri) {
        if (currentMap != null)
            return currentMap.getFileName(fromUri);
        return "";
    }

    public final String getFilePath(final String fromUri) {
        if (currentMap != null)
            return currentMap.getFilePath(fromUri);
        return "";
    }

    public final CacheItem getCacheItem(final String fromUri) {
        if (currentMap != null)
            return currentMap.getCacheItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean download(String fromUri, final boolean autoplay) {
        return downloadWithOptions(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when a download is already tracked, when the file is already cached, or when a
     * new download has been started. Returns false for an empty URI, for a missing map, or when
     * external storage is unavailable.
     */
    public final boolean downloadWithOptions(String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        if (isDownloadPending(fromUri))
            return true;
        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // Without overwrite, a file that is marked downloaded and still on disk is reported as
        // ALREADY_IN_CACHE. If the file has been removed, the code goes on to download it again.
        if (!overwrite && currentMap.isDownloaded(fromUri)) {
            String filePath = currentMap.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists()) {
                // Файл уже в кэше
                currentMap.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        // When storage is missing, nothing changes and false is returned.
        if (StorageUtils.isExternalStorageAvailable()) {
            currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            new File(currentMap.getCachePath()).mkdirs();
            // Имя файла, куда будет сохранена загрузка
            String path = currentMap.createFileName(fromUri);
            // Stores the target name first, so getFilePath on the next lines returns the path the
            // download will be written to.
            currentMap.setFileName(fromUri, path);
            Intent newIntent = new Intent(this, FileDownloader.class);
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", fromUri);
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TO_PATH", currentMap.getFilePath(fromUri));
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.ACCEPT_HEADER", "audio/*");
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", autoplay);
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUDIO_CACHE_FILENAME", currentFileName);
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null)
                newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", intent);
            newIntent.putExtra("com.ixlerel.dev21822.app842656.extra.OVERWRITE", false);
            // The UNACCEPTABLE_MIME_TYPES extra carries a single entry, text/html.
            ArrayList<String> banlist = new ArrayList<>();
            banlist.add("text/html");
            newIntent.putStringArrayListExtra("com.ixlerel.dev21822.app842656.extra.UNACCEPTABLE_MIME_TYPES", banlist);
            // The foreground slot is taken before the request goes out. Its matching decrement
            // comes from the end handlers in FileDownloaderReceiver, and trackDownload lets them
            // find this URI.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(newIntent);
            trackDownload(fromUri);
            return true;
        }
        return false;
    }

    public final boolean hasItem(String fromUri) {
        if (currentMap != null)
            return currentMap.isInCache(fromUri);
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (currentMap != null)
            return currentMap.isDownloaded(fromUri);
        return false;
    }

    public final void setDownloaded(String fromUri, boolean pinned) {
        if (currentMap != null)
            currentMap.setPinned(fromUri, pinned);
    }

    @Override
    public final CacheItem.CacheState getState(String fromUri) {
        if (currentMap != null)
            return currentMap.getState(fromUri);
        return CacheItem.CacheState.NONE;
    }

    // Загружает кэш fileName для объединения с текущим, если он не помечен как отсутствующий
    public final void preloadCache(final String fileName) {
        // fileName must not be null. Merge loads do not set loadingFileName, so the loader's
        // CANCELLED and ERROR replies for them are ignored.
        if (fileName.length() > 0) {
            int length = fileName.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences storage = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (storage != null)
                    notFound = storage.getBoolean("notfound_".concat(String.valueOf(fileName)), false);
            }
            // Names marked not found and the current file are skipped; the current file is loaded
            // through loadCache instead.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.FILENAME", fileName);
                // MERGE_AND_DELETE sends the LOADED reply through mergeAndDelete instead of
                // switchCache, and a FILE_NOT_FOUND reply through markNotFound.
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

}
