/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, folder and
 * type extras, open picks the source stream and copy writes it into the chosen public folder. The
 * copied file is then inserted into the MediaStore and made the default. A local broadcast reports
 * the outcome whether or not any step fails.
 */
package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4,
 * RingtoneManager's types): the file is copied into the public Ringtones, Notifications or Alarms
 * folder, added to the MediaStore and set as the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions share this prefix, so success is sent as PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.ixlerel.dev21822.app842656.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless the MediaStore insert returns a uri; any IOException or
        // RuntimeException, such as a missing item, skips straight to the broadcast.
        String result = "ERROR";
        try {
            // Any type other than notification or alarm lands in the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored; if the folder cannot be made, opening the output file
            // throws and ERROR is sent.
            dir.mkdirs();
            // The file takes the uri's last path segment, so a uri ending in /ep/b.mp3 gives
            // b.mp3, and an earlier copy with that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            // An unknown extension falls back to audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For types 1, 2 and 4 exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null uri leaves the default unchanged and ERROR reported.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }

        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset lies in the playlist's audio folder, a local file at its path; anything else is
     * fetched from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "ep1.mp3" the asset opened is "audio/ep1.mp3"; an empty
            // or null folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Only the n bytes actually read are written, so a short last read adds no stale
            // bytes.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
