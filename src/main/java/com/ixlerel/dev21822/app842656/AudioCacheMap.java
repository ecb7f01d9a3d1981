package com.ixlerel.dev21822.app842656;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: uri to CacheItem, least recently used first. Past maxEntries the
 * oldest entry that is not downloaded is dropped, and a file it owns is deleted. Downloaded
 * entries stay. The methods are synchronized because the saver and the updater read and change a
 * map on their worker threads.
 */
public class AudioCacheMap {

    public interface OnFileDeletedListener {
        void onFileDeleted(String uri, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.AudioCacheListener stateListener;
    public OnFileDeletedListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, OnFileDeletedListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the other map's entries; an entry present in both keeps this map's values.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.getItems().entrySet()) {
            if (!items.containsKey(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
        trim(null);
    }

    /**
     * The copies of the entries, least recently used first.
     */
    synchronized Map<String, CacheItem> getItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem itemCopy = new CacheItem();
            itemCopy.downloaded = item.downloaded;
            itemCopy.fileName = item.fileName;
            itemCopy.state = item.state;
            itemCopy.progress = item.progress;
            copy.put(entry.getKey(), itemCopy);
        }
        return copy;
    }

    /**
     * For example, "http://host/feed/ep1.mp3" gives "1a2b3c4d_ep1.mp3".
     */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null)
            name = "";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(String uri, String name) {
        getOrCreate(uri).fileName = name != null ? name : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The file in the cache folder, or "" when the entry has none.
     */
    public synchronized String getFilePath(String uri) {
        String name = getFileName(uri);
        if (name.length() <= 0)
            return "";
        return new File(getCachePath(), name).getAbsolutePath();
    }

    /**
     * The app's own folder on the external storage, which needs no storage permission from API 19.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev21822.app842656/files/Podcasts").getAbsolutePath();
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        getOrCreate(uri).progress = progress;
        setState(uri, state);
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        getOrCreate(uri).state = state;
        if (stateListener != null)
            stateListener.onStateChanged(uri, state);
    }

    public synchronized boolean isInCache(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        getOrCreate(uri).downloaded = pinned;
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim(uri);
        }
        return item;
    }

    /**
     * Drops the oldest entries that are not downloaded, except keep, until maxEntries is reached.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.downloaded || entry.getKey().equals(keep))
                continue;
            iterator.remove();
            if (item.fileName.length() > 0) {
                File file = new File(getCachePath(), item.fileName);
                if (file.exists()) {
                    boolean ok = file.delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), ok);
                }
            }
        }
    }
}
