package com.ixlerel.dev21822.app842656;

import android.os.Environment;

/**
 * Checks of the external storage that holds the download cache.
 */
public class StorageUtils {

    /** The cache can be read. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads may go on: the cache can be written. */
    public static boolean isDownloadAllowed() {
        return isExternalStorageAvailable();
    }

    /** The cache can be written. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
