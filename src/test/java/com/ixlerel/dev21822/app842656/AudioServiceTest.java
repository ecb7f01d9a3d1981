/*
 * Drives AudioService by calling onStartCommand directly and idling the main looper, so the work
 * and broadcasts an intent causes have finished before the asserts. setUp builds the podcast
 * playlist by running its manager's EXPAND handler in process, records the player's state,
 * position and track broadcasts, then gives that playlist to the rule's audio service with
 * playerType 2 and active set. Asserts read the service's getters and the extras of the latest
 * recorded broadcast of an action.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.ixlerel.dev21822.app842656.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev21822.app842656.extra.";

    @Rule
    public final TestApp app = new TestApp();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() {
        context = app.context;

        // The list screen's playlist: expanded from the feed by its manager.
        Robolectric.buildService(Podcast_1595327781_6c509dd05e_PlaylistManager.class).create().get()
                .onHandleIntent(PlaylistManagerTest.expandIntent(context));
        // EXPAND leaves its result as the manager's current playlist, which is read here.
        Playlist playlist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();

        app.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED");

        // The list screen binds with START, then hands its playlist to the service.
        service = app.audio;
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as the pause and next steps do.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Called directly with flags 0 and start id 1 rather than through startService; the idle
        // then runs what the call posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        return app.last(BROADCAST + action);
    }

    @Test
    public void playPauseSeekNext() {
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals("http://podcast.example.com/ep1.mp3",
                ((AudioItem) last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals("One (Show, Host)", service.getNowPlayingText());
        // Nothing has been put in the cache here, and the service reports streaming.
        assertTrue(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));

        service.seekTo(4000);
        // The position broadcast is only read after idling, and names the episode in its FILE
        // extra.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals("http://podcast.example.com/ep1.mp3", last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));

        send(service.getNextAction(), -1);
        // Next from track 0 moves to 1, reported in TRACK_CHANGED, and keeps playing.
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(1, service.currentTrackIndex);
        assertEquals("http://podcast.example.com/ep2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfLastTrackStopsWithRepeatOff_wrapsWithAllTracks() {
        send(service.getPlayAction(), 2);
        // Track 2 is the last of three; advancing the main looper 11 seconds lets its playback end
        // here, and with repeat OFF the service stops and keeps index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(2, service.currentTrackIndex);

        // With ALL_TRACKS the end of track 2 wraps to track 0, which plays.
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
        // A pinned cache entry for ep1 with a real empty file on disk, put in place under
        // "audio_cache.dat", the name the cache tests also use.
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setFileName(uri, "ep1.mp3");
        cache.setPinned(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // TestApp.addMedia is given the file's path before play, and play then reports playing
        // from the cache.
        TestApp.addMedia(file.getPath());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        // As the list screen's buildPlayIntent, sent to a service that holds no playlist.
        service.setPlaylist(null);
        Intent load = Podcast_1595327781_6c509dd05e_PlaylistManager.createLoadIntent(context, PlaylistManagerTest.FILENAME);
        // The play intent carries the playlist id and the manager's LOAD intent wrapped in a
        // PendingIntent.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Podcast_1595327781_6c509dd05e/podcast_playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Straight after the call nothing plays, since the service holds no playlist yet.
        assertTrue(service.isStopped());

        // Once the manager has loaded the file the service plays TRACK_INDEX 1, which is ep2.
        app.runUntil(() -> service.isPlaying());
        assertEquals("http://podcast.example.com/ep2.mp3", service.getCurrentItem().uri);
    }
}
