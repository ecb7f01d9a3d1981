/*
 * Turns millisecond and second counts into clock text, and byte counts into Android short file
 * sizes placed in a caller's format string; every method is static and the private constructor
 * blocks instances.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as "m:ss" ("h:mm:ss" from an hour) and download sizes.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds are cut to whole seconds first, so 1999 gives "0:01".
     */
    public static String formatTime(int milliseconds) {
        return formatDuration(milliseconds / 1000);
    }

    /**
     * A negative time gives "0:00".
     */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // For 3725 seconds: hours 1, minutes 62 % 60 = 2, secs 5, giving "1:02:05"; 65 seconds
        // gives "1:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatBytes(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done));
    }

    /**
     * Kilobytes, the scale of both the ProgressBar's max and its progress.
     */
    public static int formatSize(long bytes) {
        // Integer division drops the remainder, so 1536 bytes give 1.
        return (int) (bytes / 1024);
    }
}
