package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The app's surroundings in a test, as on a device: the podcast's host served from 127.0.0.1
 * through the http proxy properties, mounted external storage, media the player can prepare, and
 * one running instance per service class that gets every start the app asks for. A JUnit rule:
 * `@Rule public final TestApp app = new TestApp();`.
 */
public class TestApp extends ExternalResource {
    static final String PKG = "com.ixlerel.dev21822.app842656";
    static final String EP1 = "http://podcast.example.com/ep1.mp3";
    static final String EP2 = "http://podcast.example.com/ep2.mp3";
    static final String EP3 = "http://podcast.example.com/ep3.mp3";
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><itunes:author>Host</itunes:author>"
            + "<item><title>One</title><description>The first one.</description>"
            + "<pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate><itunes:duration>1:05</itunes:duration>"
            + "<enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"" + EP2 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Three</title><enclosure url=\"" + EP3 + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /** Bytes of each served mp3: past one 2 MB progress chunk. */
    static final int SIZE = 2200000;

    /**
     * The copies of the podcast feature, one row each: its list screen, its episode screen and
     * its title. The list and episode tests run for each.
     */
    static final List<Object[]> COPIES = Arrays.<Object[]>asList(
            new Object[]{Podcast_1595327781_6c509dd05e.class, Podcast_1595327781_6c509dd05e_Episode.class, R.string.Podcast_1595327781_6c509dd05e_activity_title},
            new Object[]{Podcast_1595354476_3ab5de3a6f.class, Podcast_1595354476_3ab5de3a6f_Episode.class, R.string.Podcast_1595354476_3ab5de3a6f_activity_title},
            new Object[]{Podcast_1595354637_3c264a91db.class, Podcast_1595354637_3c264a91db_Episode.class, R.string.Podcast_1595354637_3c264a91db_activity_title},
            new Object[]{Podcast_1595355635_051152bdc5.class, Podcast_1595355635_051152bdc5_Episode.class, R.string.Podcast_1595355635_051152bdc5_activity_title},
            new Object[]{Podcast_1595355874_42f4eba0df.class, Podcast_1595355874_42f4eba0df_Episode.class, R.string.Podcast_1595355874_42f4eba0df_activity_title},
            new Object[]{Podcast_1595356116_dfb1ef24b4.class, Podcast_1595356116_dfb1ef24b4_Episode.class, R.string.Podcast_1595356116_dfb1ef24b4_activity_title},
            new Object[]{Podcast_1595364760_36accd269b.class, Podcast_1595364760_36accd269b_Episode.class, R.string.Podcast_1595364760_36accd269b_activity_title});

    Application context;
    /** What /feed.xml answers; 404 while feedOnline is false. */
    volatile String feed = FEED;
    volatile boolean feedOnline = true;
    /** While set, each mp3 answer waits for release; requested counts down when one waits. */
    volatile boolean slow;
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /** The broadcasts asked for with record(), in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioService audio;
    AudioCacheService cache;

    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    @Override
    protected void before() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // A new process: the app's static state from an earlier test is gone.
        forgetCacheMaps();
        for (String list : podcasts()) {
            try {
                Field playlist = Class.forName(list + "_PlaylistManager").getDeclaredField("currentPlaylist");
                playlist.setAccessible(true);
                playlist.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // So is its LocalBroadcastManager. Robolectric keeps the library's singleton between
        // tests, and with it the receivers of the screens earlier tests left open: they would
        // answer this test's broadcasts (each NOT_LOADED with one more EXPAND, say).
        newLocalBroadcastManager();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String uri : new String[]{EP1, EP2, EP3})
            addMedia(uri);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        audio = create(AudioService.class, PKG + ".audio.action.START");
        cache = create(AudioCacheService.class, PKG + ".AudioCache.action.START");
        // Other binds (a PLAY intent, say) reach the player too.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioService.class), audio.onBind(null));
    }

    @Override
    protected void after() {
        close();
    }

    void close() {
        release.countDown();
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        forgetCacheMaps();
    }

    /** The start screen's podcasts: their list screens' class names. */
    private String[] podcasts() {
        return context.getResources().getStringArray(R.array.podcast_classes);
    }

    private void forgetCacheMaps() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (String list : podcasts())
            AudioCacheService.putCacheMap(list.substring(PKG.length() + 1) + "_cache.dat", null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/feed.xml") && feedOnline) {
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            body = feed.getBytes("UTF-8");
        } else if (path.endsWith(".mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            if (slow) {
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            body = new byte[SIZE];
        } else if (path.endsWith(".html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            body = new byte[SIZE];
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            // the client stopped reading
        }
    }

    private static void newLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates the service and answers binds with its START intent with its binder: one instance
     * serves the binds and the starts.
     */
    private <T extends Service> T create(Class<T> serviceClass, String startAction) {
        Intent start = new Intent(startAction, null, context, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, start).create();
        running.put(serviceClass.getName(), controller);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(context, serviceClass), controller.get().onBind(start));
        return controller.get();
    }

    /**
     * A new process: the cache service is destroyed and a new one created.
     */
    AudioCacheService restartCache() {
        running.remove(AudioCacheService.class.getName()).destroy();
        cache = create(AudioCacheService.class, PKG + ".AudioCache.action.START");
        return cache;
    }

    /**
     * Lets the player prepare this URL or path (a downloaded copy, say): 10 s long.
     */
    static void addMedia(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /**
     * Keeps the local broadcasts with these actions (category DEFAULT) in broadcasts.
     */
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * The last recorded broadcast with this action, or null.
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        }
        return null;
    }

    /**
     * Hands each service start the app asked for to its service (IntentServices work on their
     * own threads), runs the main looper, and waits until done holds; fails after 10 s.
     */
    void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            routeStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void routeStarts() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
