/*
 * Each test starts the cache service through startCache, acts on it, then calls app.runUntil with
 * a condition before asserting on its state, its files and the broadcasts the rule recorded. setUp
 * chooses which broadcast actions are recorded, and states() narrows them to the STATUS_CHANGE
 * values of one URI, in the order sent. Every test opens the same file name SHARED, and
 * setCurrentFile decides which cache file later calls write to.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioCacheService as the screens do. The services it starts are run here as the system
 * would run them; the episodes are served from 127.0.0.1 through the http proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.ixlerel.dev21822.app842656";
    private static final String EP1 = TestApp.EP1;
    private static final String EP2 = TestApp.EP2;
    private static final String SHARED = "audio_cache.dat";
    private static final int SIZE = TestApp.SIZE;

    @Rule
    public final TestApp app = new TestApp();

    @Before
    public void setUp() {
        // The loop starts at 1, so the downloader's progress action is kept whole while the rest
        // become, for example, PKG + ".AudioCache.broadcast.STATUS_CHANGE".
        String[] actions = {FileDownloader.ACTION_BROADCAST_PROGRESS, "STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"};
        for (int i = 1; i < actions.length; i++)
            actions[i] = PKG + ".AudioCache.broadcast." + actions[i];
        app.record(actions);
    }

    /**
     * Starts the service as the screens do: START, bind, then the shared cache file.
     */
    private AudioCacheService startCache() {
        // START goes first and setCurrentFile second, the order the class comment gives for the
        // screens; the instance returned is the rule's app.cache.
        app.context.startService(new Intent(PKG + ".AudioCache.action.START", null, app.context, AudioCacheService.class));
        app.cache.setCurrentFile(SHARED);
        return app.cache;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : app.broadcasts) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals uri count; calling equals on
            // uri keeps a missing extra from throwing.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(PKG + ".extra.FILE")))
                states.add(intent.getStringExtra(PKG + ".extra.STATUS"));
        }
        return states;
    }

    @Test
    public void downloadReportsProgressAndKeepsTheFile() throws Exception {
        AudioCacheService service = startCache();
        assertTrue(service.download(EP1, false));
        app.runUntil(() -> service.getState(EP1) == CacheItem.CacheState.DOWNLOADED);

        Intent progress = app.last(FileDownloader.ACTION_BROADCAST_PROGRESS);
        assertEquals(2097152, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SIZE, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The list must match exactly, so a repeated or extra status for EP1 fails it.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EP1));
        assertTrue(service.isDownloaded(EP1));
        File file = new File(service.getFilePath(EP1));
        // The downloaded file sits directly in the cache directory and holds the full SIZE bytes.
        assertEquals(service.getCachePath(), file.getParent());
        assertEquals(SIZE, file.length());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final String slow = "http://podcast.example.com/slow.mp3";
        AudioCacheService service = startCache();
        // With app.slow set, the steps wait for app.requested to reach zero, send the cancel, let
        // it be handled, and only then count down app.release, so the cancel is in place before
        // the download can go on.
        app.slow = true;
        service.download(slow, false);
        app.runUntil(() -> app.requested.getCount() == 0);
        service.cancelDownload(slow);
        app.runUntil(() -> true);
        app.release.countDown();
        app.runUntil(() -> service.getState(slow) == CacheItem.CacheState.CANCELLED);

        assertFalse(service.isDownloaded(slow));
        // Nothing of the cancelled download is left on disk.
        assertFalse(new File(service.getFilePath(slow)).exists());
        // The next download runs to its end, after the queued cancel intent.
        service.download(EP1, false);
        app.runUntil(() -> service.getState(EP1) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(slow));
    }

    @Test
    public void fileAlreadyInCacheLeavesTheServiceOutOfTheForeground() throws Exception {
        AudioCacheService service = startCache();
        service.download(EP1, false);
        app.runUntil(() -> service.isDownloaded(EP1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a file already in the cache is still accepted, but leaves the state
        // READY and does not bring the service back into the foreground.
        assertTrue(service.download(EP1, false));
        assertEquals(CacheItem.CacheState.READY, service.getState(EP1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = startCache();
        service.download(EP1, false);
        app.runUntil(() -> service.isDownloaded(EP1));
        File file = new File(service.getFilePath(EP1));

        assertTrue(service.deleteCache(EP1));
        // The DELETED broadcast marks the end of the delete; afterwards the URI is back to READY,
        // not DOWNLOADED.
        app.runUntil(() -> app.last(PKG + ".AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(EP1));
        assertEquals(CacheItem.CacheState.READY, service.getState(EP1));
    }

    @Test
    public void resumePositionsAreKeptPerUri() throws Exception {
        AudioCacheService service = startCache();
        // setProgressWithState also sets a state, and states(EP2) must hold exactly the PAUSED it
        // sends; a URI with no stored position gives -1.
        service.setProgress2(EP1, 61000);
        service.setProgressWithState(EP2, 5000, CacheItem.CacheState.PAUSED);
        app.runUntil(() -> true);

        assertEquals(61000, service.getProgress(EP1));
        assertEquals(5000, service.getProgress(EP2));
        assertEquals(-1, service.getProgress("http://podcast.example.com/ep3.mp3"));
        assertEquals(Arrays.asList("PAUSED"), states(EP2));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService first = startCache();
        first.setProgressWithState(EP1, 42000, CacheItem.CacheState.PAUSED);
        // The save is awaited through its SAVED broadcast, so the file exists before the copy in
        // memory is dropped.
        AudioCacheService.saveCacheIfChanged(app.context, first);
        app.runUntil(() -> app.last(PKG + ".AudioCache.broadcast.SAVED") != null);
        // A new process: no maps in memory, only the file.
        AudioCacheService.putCacheMap(SHARED, null);
        app.broadcasts.clear();

        // restartCache and a fresh startCache give a second service that must read SHARED from
        // disk, which it signals with LOADED.
        app.restartCache();
        AudioCacheService second = startCache();
        app.runUntil(() -> app.last(PKG + ".AudioCache.broadcast.LOADED") != null);
        assertEquals(42000, second.getProgress(EP1));
        assertEquals(CacheItem.CacheState.PAUSED, second.getState(EP1));
    }

    @Test
    public void preloadCacheMergesAnotherCacheFile() throws Exception {
        final String old = "Podcast_1595327781_6c509dd05e_cache.dat";
        AudioCacheService service = startCache();
        // The position for EP2 is written under the old file name; switching back to SHARED is
        // followed by a SAVED broadcast that is awaited.
        service.setCurrentFile(old);
        service.setProgress2(EP2, 7000);
        service.setCurrentFile(SHARED);
        app.runUntil(() -> app.last(PKG + ".AudioCache.broadcast.SAVED") != null);
        service.setProgress2(EP1, 3000);

        service.preloadCache(old);
        // preloadCache merges the old file into the current map and the old file is removed, while
        // EP1's own 3000 stays as it was.
        app.runUntil(() -> service.getProgress(EP2) == 7000 && !app.context.getFileStreamPath(old).exists());
        assertEquals(3000, service.getProgress(EP1));
    }

    @Test
    public void htmlAnswerIsRefusedWithAMessage() throws Exception {
        final String page = "http://podcast.example.com/ep1.html";
        AudioCacheService service = startCache();
        // An HTML answer ends in ERROR, with the message and the source URI as extras, and no file
        // is written.
        service.download(page, false);
        app.runUntil(() -> service.getState(page) == CacheItem.CacheState.ERROR);

        Intent error = app.last(PKG + ".AudioCache.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", error.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        assertEquals(page, error.getStringExtra(PKG + ".extra.FROM_URI"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }
}
