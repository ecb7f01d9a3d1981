package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.ixlerel.dev21822.app842656.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev21822.app842656.extra.";

    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = PlaylistManagerTest.FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        context = RuntimeEnvironment.getApplication();

        // The list screen's playlist: expanded from the feed by its manager.
        Robolectric.buildService(Podcast_1595327781_6c509dd05e_PlaylistManager.class).create().get()
                .onHandleIntent(PlaylistManagerTest.expandIntent(context));
        Playlist playlist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }

        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The list screen binds with START, then hands its playlist to the service.
        Intent start = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 2);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
    }

    @After
    public void tearDown() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void playPauseSeekNext() {
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals("http://podcast.example.com/ep1.mp3",
                ((AudioItem) last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals("One (Show, Host)", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals("http://podcast.example.com/ep1.mp3", last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));

        send(service.getNextAction(), -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(1, service.currentTrackIndex);
        assertEquals("http://podcast.example.com/ep2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfLastTrackStopsWithRepeatOff_wrapsWithAllTracks() {
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(2, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsTheDownloadedCopyFirst() throws IOException {
        String uri = "http://podcast.example.com/ep1.mp3";
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setFileName(uri, "ep1.mp3");
        cache.setPinned(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // As the list screen's buildPlayIntent, sent to a service that holds no playlist.
        service.setPlaylist(null);
        Intent load = Podcast_1595327781_6c509dd05e_PlaylistManager.createLoadIntent(context, PlaylistManagerTest.FILENAME);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Podcast_1595327781_6c509dd05e/podcast_playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Podcast_1595327781_6c509dd05e_PlaylistManager.class).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("http://podcast.example.com/ep2.mp3", service.getCurrentItem().uri);
    }
}
