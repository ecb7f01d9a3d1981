/*
 * Background download service that handles each start intent in turn on the IntentService worker
 * thread. Each intent names a source URI and a destination path, and the worker fetches the file
 * over HTTP through HttpHelper while holding a Wi-Fi lock. The inner ProgressTracker turns
 * transfer progress into local broadcasts, and the downloading, downloaded, cancelled and error
 * outcomes are also local broadcasts that carry the request's extras. Cancel intents are examined
 * in onStartCommand on the main thread, so they can flag the running download through the volatile
 * fields shared by the two threads.
 */
package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers use it
     * without a null check.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Cancel flag for the running download. It is set from the main thread by onStartCommand or
     * onDestroy and read on the worker thread, hence volatile. Each download intent resets it.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the latest download request, which onStartCommand compares cancel
     * requests against. They are not cleared when a download ends.
     */
    private volatile long timestamp;
    private volatile String downloadUri;
    /**
     * Tracker of the current download, replaced for each download. The cancel paths set its own
     * flag too, so the transfer learns of the cancel through reportProgress.
     */
    volatile ProgressTracker progressTracker;

    /**
     * Listener handed to HttpHelper.downloadToFile. It receives the total size, supplies the chunk
     * size and turns each progress report into a progress broadcast.
     */
    final class ProgressTracker implements HttpHelper.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        /**
         * Set by the service's cancel paths; reportProgress hands it back to its caller.
         */
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but never below 2097152 bytes. For 104857600 total
            // bytes it is 5242880. For 10485760 bytes, 5% is 524288, so 2097152 is used, as it is
            // while the total is still 0.
            return Math.max((int) (0.05 * this.totalBytes), 2097152); // ~2 megabytes
        }

        @Override
        public final boolean reportProgress(long currentBytes) {
            // Once cancelled, progress broadcasts stop, and the flag is returned so the caller
            // learns of the cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(currentBytes, fromUri, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so that a download still running when the service is destroyed sees the
        // cancel.
        cancelled = true;
        if (this.progressTracker != null) {
            this.progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The queued cancel intent has nothing to download, and each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        this.cancelled = false;

        // Stored in fields rather than locals so onStartCommand can match a later cancel against
        // this download. A missing timestamp becomes 0, which any cancel for this URI matches.
        this.downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeaderValue = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // With no source or no destination there is nothing to fetch, so an error broadcast ends
        // the request.
        if (this.downloadUri == null || destinationPath == null) {
            this.broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File download = this.downloadFile(
                this.downloadUri,
                destinationPath,
                acceptHeaderValue,
                unacceptableContentTypes,
                overwrite,
                intent);

        // A cancel wins over a result, so a cancelled download reports cancelled even when a file
        // came back. A null result without a cancel means downloadFile has already broadcast the
        // error, so nothing more is sent.
        if (this.cancelled) {
            this.broadcastCancelled(this.downloadUri, intent);
        } else {
            if (download != null) {
                this.broadcastDownloaded(this.downloadUri, download.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(
            String uri,
            String destinationPath,
            String acceptHeaderValue,
            Collection<String> unacceptableContentTypes,
            boolean overwrite,
            Intent sourceIntent) {
        File result = null;
        if (uri != null && destinationPath != null) {
            File destinationFile = new File(destinationPath);
            // A directory destination gets a file name that URLUtil.guessFileName derives from the
            // URI.
            if (destinationFile.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(uri, null, null);
                if (guessedFilename != null) {
                    destinationFile = new File(destinationFile, guessedFilename);
                } else {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned without any request or downloading
            // broadcast, and the caller reports it as downloaded.
            if (overwrite == false && destinationFile.exists()) {
                return destinationFile;
            }
            final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock is not reference counted, so the single release in the finally block frees
            // it. An acquire that throws UnsupportedOperationException is only logged, and the
            // download goes on without the lock.
            final WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(uri, destinationFile.getAbsolutePath(), sourceIntent);
                // The tracker gets a copy of the request intent so its progress broadcasts carry
                // the original extras.
                this.progressTracker = new ProgressTracker(uri, new Intent(sourceIntent));
                // A cancel can arrive after the flag was reset but before this tracker existed. It
                // is copied onto the new tracker so the transfer still sees it.
                if (this.cancelled) {
                    this.progressTracker.cancelled = true;
                }
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpHelper.openConnection(uri, acceptHeaderValue, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is in the unacceptable list is dropped.
                    // FileNotFoundException is an IOException, so the catch below turns it into an
                    // error broadcast with that message.
                    if (unacceptableContentTypes != null && HttpHelper.matchesContentType(connection, unacceptableContentTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.downloadToFile(connection, destinationFile, this.progressTracker);
                }
                result = destinationFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(uri, ex.getMessage(), sourceIntent);
            } finally {
                // The lock is released only when held, since acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies when it has no URI, meaning whatever is running, or when it
                // names the current URI and is not older. With a current timestamp of 1000, a
                // cancel stamped 900 is ignored, while one stamped 1000, 1200 or 0 cancels. An
                // empty URI never matches.
                boolean timestampIsNewer = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.downloadUri) && timestampIsNewer)) {
                    this.cancelled = true;
                    if (this.progressTracker != null) {
                        this.progressTracker.cancelled = true;
                    }
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        // Each broadcast copies the request's extras first and then sets its own keys over them,
        // so receivers can tell which request it belongs to.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(long progressBytes, String fromUri, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other helpers, this one skips the copy when the request has no extras bundle.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String destinationPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, destinationPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ACTION_CANCEL is the action sent to the service; the ACTION_BROADCAST_ names label the local
     * broadcasts it sends back.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev21822.app842656.FileDownloader.action.CANCEL";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_PROGRESS = "com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_BROADCAST_CANCELLED = "com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcasts. EXTRA_TIMESTAMP ties a cancel request
     * to a particular download.
     */
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev21822.app842656.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev21822.app842656.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev21822.app842656.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev21822.app842656.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev21822.app842656.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev21822.app842656.extra.TIMESTAMP";
}
