/*
 * Calls the playlist manager's onHandleIntent directly on a created service, so each intent is
 * handled on the test thread, then idles the main looper and checks the recorded broadcasts and
 * the manager's static current playlist. expandIntent installs an empty playlist shell as current
 * before EXPAND and is reused by AudioServiceTest's setUp; an EXPAND with SAVE_AFTER_EXPANDING
 * writes FILENAME, which a LOAD reads back into a new, equal playlist.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the Podcast_1595327781_6c509dd05e part; the extra names in
     * EXTRA do not.
     */
    static final String PREFIX = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.";
    static final String EXTRA = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.";
    /**
     * Also the file AudioServiceTest has its play intent load.
     */
    static final String FILENAME = "Podcast_1595327781_6c509dd05e_playlist.json";

    @Rule
    public final TestApp app = new TestApp();
    private Context context;
    private Podcast_1595327781_6c509dd05e_PlaylistManager manager;

    @Before
    public void setUp() {
        context = app.context;
        app.record(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");
        manager = Robolectric.buildService(Podcast_1595327781_6c509dd05e_PlaylistManager.class).create().get();
    }

    /**
     * The list screen's expandPlaylist: the shell as current playlist, then EXPAND with the arrays.
     */
    static Intent expandIntent(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Podcast_1595327781_6c509dd05e/podcast_playlist_0";
        expander.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e_Episode";
        // The shell must be current before EXPAND is handled; the id and episode class name set
        // above go with it.
        Podcast_1595327781_6c509dd05e_PlaylistManager.setCurrentPlaylist(expander.build());
        return new Intent(PREFIX + "action.EXPAND", null, context, Podcast_1595327781_6c509dd05e_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(String filename) {
        // A MAX_AGE_MILLISECS of 86400000 is one day.
        return new Intent(PREFIX + "action.LOAD", null, context, Podcast_1595327781_6c509dd05e_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent lastBroadcast() {
        // Idling first delivers broadcasts posted to the main looper before the newest one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return app.broadcasts.get(app.broadcasts.size() - 1);
    }

    @Test
    public void expandReadsTheFeedAndSavesIt_loadReadsItBack() {
        manager.onHandleIntent(expandIntent(context));
        shadowOf(Looper.getMainLooper()).idle();

        // EXPANDED must be the first broadcast recorded, with none before it.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", app.broadcasts.get(0).getAction());
        Playlist expanded = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("http://podcast.example.com/ep1.mp3", first.uri);
        assertEquals("One", first.title);
        assertEquals("Host", first.artist);
        assertEquals("Show", first.album);
        // Duration is in seconds: 65, which the list shows as "1:05".
        assertEquals(65, first.duration);
        assertEquals(TrackType.REMOTE, first.type);
        assertEquals("http://podcast.example.com/ep3.mp3", expanded.getUri(2));
        // Saved in the app's private files directory, where getFileStreamPath looks.
        assertTrue(context.getFileStreamPath(FILENAME).exists());

        manager.onHandleIntent(loadIntent(FILENAME));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new Playlist object whose content isEqualTo the expanded one.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEqualTo(expanded));
        // The pubDate keeps the feed's own text rather than a reformatted date.
        assertEquals("Mon, 06 Jan 2020 10:00:00 GMT", loaded.getItem(0).date);
        // The manager's class name part is stored in the loaded playlist.
        assertEquals("Podcast_1595327781_6c509dd05e", loaded.classNameFragment);
    }

    /**
     * The list screens parse an episode's date unchecked (its share text), so a pubDate that does
     * not parse is left out.
     */
    @Test
    public void unparsablePubDateIsLeftOut() {
        // Only the pubDate text changes, to words DateParser cannot read.
        app.feed = TestApp.FEED.replace("Mon, 06 Jan 2020 10:00:00 GMT", "sometime in January");
        manager.onHandleIntent(expandIntent(context));
        // The first episode then has no date at all, rather than the raw text.
        assertNull(Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist().getItem(0).date);
    }

    @Test
    public void missingFileIsNotLoaded_unreachableFeedIsAnError() {
        // A missing file is reported as PLAYLIST_NOT_LOADED with status NOT_FOUND, not as an
        // error.
        manager.onHandleIntent(loadIntent("missing.json"));
        Intent notLoaded = lastBroadcast();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // With the feed offline, EXPAND ends in ERROR with ERROR_EXPANDING, and the manager's
        // getStatus gives the same value.
        app.feedOnline = false;
        manager.onHandleIntent(expandIntent(context));
        Intent error = lastBroadcast();
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1595327781_6c509dd05e_PlaylistManager.getStatus(manager));
    }
}
