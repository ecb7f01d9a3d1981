package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the screens do. The services it starts are run here as the system
 * would run them; the episodes are served from 127.0.0.1 through the http proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.ixlerel.dev21822.app842656";
    private static final String EP1 = "http://podcast.example.com/ep1.mp3";
    private static final String EP2 = "http://podcast.example.com/ep2.mp3";
    private static final String SHARED = "audio_cache.dat";
    private static final int SIZE = 2200000; // past one 2 MB progress chunk

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap(SHARED, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
            } catch (IOException e) {
                // the client stopped reading
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_BROADCAST_PROGRESS);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(PKG + ".AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (cache != null)
            cache.destroy();
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Starts the service as the screens do: START, bind, then the shared cache file. A service
     * started before is destroyed first.
     */
    private AudioCacheService startCache() {
        if (cache != null)
            cache.destroy();
        Intent intent = new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) cache.get().onBind(intent)).serviceReference.get();
        service.setCurrentFile(SHARED);
        return service;
    }

    /**
     * Hands each service start the app asked for to its service (one instance per class, as on a
     * device), runs the main looper, and waits until done holds.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private Intent lastBroadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        }
        return null;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(PKG + ".extra.FILE")))
                states.add(intent.getStringExtra(PKG + ".extra.STATUS"));
        }
        return states;
    }

    @Test
    public void downloadReportsProgressAndKeepsTheFile() throws Exception {
        AudioCacheService service = startCache();
        assertTrue(service.download(EP1, false));
        runUntil(() -> service.getState(EP1) == CacheItem.CacheState.DOWNLOADED);

        Intent progress = lastBroadcast(FileDownloader.ACTION_BROADCAST_PROGRESS);
        assertEquals(2097152, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SIZE, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EP1));
        assertTrue(service.isDownloaded(EP1));
        File file = new File(service.getFilePath(EP1));
        assertEquals(service.getCachePath(), file.getParent());
        assertEquals(SIZE, file.length());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final String slow = "http://podcast.example.com/slow.mp3";
        AudioCacheService service = startCache();
        service.download(slow, false);
        runUntil(() -> requested.getCount() == 0);
        service.cancelDownload(slow);
        runUntil(() -> true);
        release.countDown();
        runUntil(() -> service.getState(slow) == CacheItem.CacheState.CANCELLED);

        assertFalse(service.isDownloaded(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
        // The next download runs to its end, after the queued cancel intent.
        service.download(EP1, false);
        runUntil(() -> service.getState(EP1) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(slow));
    }

    @Test
    public void fileAlreadyInCacheLeavesTheServiceOutOfTheForeground() throws Exception {
        AudioCacheService service = startCache();
        service.download(EP1, false);
        runUntil(() -> service.isDownloaded(EP1));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.download(EP1, false));
        assertEquals(CacheItem.CacheState.READY, service.getState(EP1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = startCache();
        service.download(EP1, false);
        runUntil(() -> service.isDownloaded(EP1));
        File file = new File(service.getFilePath(EP1));

        assertTrue(service.deleteCache(EP1));
        runUntil(() -> lastBroadcast(PKG + ".AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(EP1));
        assertEquals(CacheItem.CacheState.READY, service.getState(EP1));
    }

    @Test
    public void resumePositionsAreKeptPerUri() throws Exception {
        AudioCacheService service = startCache();
        service.setProgress2(EP1, 61000);
        service.setProgressWithState(EP2, 5000, CacheItem.CacheState.PAUSED);
        runUntil(() -> true);

        assertEquals(61000, service.getProgress(EP1));
        assertEquals(5000, service.getProgress(EP2));
        assertEquals(-1, service.getProgress("http://podcast.example.com/ep3.mp3"));
        assertEquals(Arrays.asList("PAUSED"), states(EP2));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService first = startCache();
        first.setProgressWithState(EP1, 42000, CacheItem.CacheState.PAUSED);
        AudioCacheService.saveCacheIfChanged(app, first);
        runUntil(() -> lastBroadcast(PKG + ".AudioCache.broadcast.SAVED") != null);
        // A new process: no maps in memory, only the file.
        AudioCacheService.putCacheMap(SHARED, null);
        broadcasts.clear();

        AudioCacheService second = startCache();
        runUntil(() -> lastBroadcast(PKG + ".AudioCache.broadcast.LOADED") != null);
        assertEquals(42000, second.getProgress(EP1));
        assertEquals(CacheItem.CacheState.PAUSED, second.getState(EP1));
    }

    @Test
    public void preloadCacheMergesAnotherCacheFile() throws Exception {
        final String old = "Podcast_1595327781_6c509dd05e_cache.dat";
        AudioCacheService service = startCache();
        service.setCurrentFile(old);
        service.setProgress2(EP2, 7000);
        service.setCurrentFile(SHARED);
        runUntil(() -> lastBroadcast(PKG + ".AudioCache.broadcast.SAVED") != null);
        service.setProgress2(EP1, 3000);

        service.preloadCache(old);
        runUntil(() -> service.getProgress(EP2) == 7000 && !app.getFileStreamPath(old).exists());
        assertEquals(3000, service.getProgress(EP1));
    }

    @Test
    public void htmlAnswerIsRefusedWithAMessage() throws Exception {
        final String page = "http://podcast.example.com/ep1.html";
        AudioCacheService service = startCache();
        service.download(page, false);
        runUntil(() -> service.getState(page) == CacheItem.CacheState.ERROR);

        Intent error = lastBroadcast(PKG + ".AudioCache.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", error.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        assertEquals(page, error.getStringExtra(PKG + ".extra.FROM_URI"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }
}
