/*
 * Opens MainActivity, finds the podcast's row at the index of the list class name in
 * R.array.podcast_classes, checks its title, taps it and builds the list activity the tap starts,
 * then waits for three rows. Tests reach row views through row, which lays the RecyclerView out
 * first, and open a row's long-press menu, an AlertDialog whose list holds MenuItem objects picked
 * by label. Actions go through rows, the options menu and the repeat indicator, and each wait is
 * on the rule's audio and cache services, the feed text set on the rule, or the slow and release
 * switches.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list screen's jobs, from the start screen as a user does them: its rows, its options menu
 * and each row's long-press menu. For each copy of the podcast feature (TestApp.COPIES).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        return TestApp.COPIES;
    }

    @Rule
    public final TestApp app = new TestApp();
    private final Class<? extends Activity> listClass;
    private final Class<? extends Activity> episodeClass;
    /**
     * String resource id of the podcast's title in the start screen's list.
     */
    private final int title;
    private Activity list;
    private RecyclerView recycler;

    public PodcastListTest(Class<? extends Activity> listClass, Class<? extends Activity> episodeClass, int title) {
        this.listClass = listClass;
        this.episodeClass = episodeClass;
        this.title = title;
    }

    /**
     * Open the app and tap the podcast, listed by its title. First start: no saved playlist, so the LOAD comes back
     * NOT_LOADED, the screen sends EXPAND, its manager reads the feed, and the EXPANDED broadcast
     * fills the list.
     */
    @Before
    public void openThePodcast() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView podcasts = (ListView) main.findViewById(R.id.podcast_list);
        // The title is read at the same position, so podcast_classes and the shown list must be in
        // the same order.
        int position = Arrays.asList(main.getResources().getStringArray(R.array.podcast_classes)).indexOf(listClass.getName());
        assertEquals(main.getString(title), podcasts.getItemAtPosition(position));
        shadowOf(podcasts).performItemClick(position);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(listClass.getName(), started.getComponent().getClassName());
        list = Robolectric.buildActivity(listClass, started).setup().get();
        recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The tests below read rows 0 to 2, so setup waits until the adapter holds all three.
        app.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
    }

    private View row(int position) {
        // Measured and laid out on every call because rows change after refresh and
        // findViewByPosition finds only laid-out children; it gives null when no view sits at that
        // position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses the row: the labels of its context menu, left open.
     */
    private List<String> longPress(int position) {
        // The long-press must be handled, and the menu it opens is the latest dialog shown.
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        // Each list entry is the MenuItem itself, so its title is the label shown.
        for (int i = 0; i < items.getCount(); i++)
            labels.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        return labels;
    }

    /**
     * Long-presses the row and taps the menu item with this label.
     */
    private void choose(int position, int label) {
        int index = longPress(position).indexOf(list.getString(label));
        // A label not in the menu fails at once with its text, rather than clicking index -1.
        if (index < 0)
            fail("no " + list.getString(label));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals("One", text(row(0), R.id.row_title));
        // 1:05 is 65 seconds in m:ss form.
        assertEquals("1:05", text(row(0), R.id.row_duration));
        assertEquals("Two", text(row(1), R.id.row_title));
        assertEquals("Three", text(row(2), R.id.row_title));
    }

    @Test
    public void refreshFetchesTheChangedFeed() throws Exception {
        // Only the third title changes, so the wait re-lays out the list until row 2 reads "Four",
        // and row 0 must still read "One".
        app.feed = TestApp.FEED.replace(">Three<", ">Four<");
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        app.runUntil(() -> {
            View third = row(2);
            return third != null && "Four".equals(text(third, R.id.row_title));
        });
        assertEquals("One", text(row(0), R.id.row_title));
    }

    @Test
    public void tapOpensTheEpisode() {
        assertTrue(row(0).performClick());
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeClass.getName(), started.getComponent().getClassName());
        // The row's index rides in the plain "TRACK_INDEX" extra.
        assertEquals(0, started.getIntExtra("TRACK_INDEX", -1));

        Activity episode = Robolectric.buildActivity(episodeClass, started).setup().get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("One", text(screen, R.id.title_text));
        assertTrue(text(screen, R.id.date_text).contains("2020"));
        // The episode screen counts from 1: index 0 of three shows "1 of 3".
        assertEquals("1 of 3", text(screen, R.id.track_text));
        assertEquals("The first one.", text(screen, R.id.description_text));
    }

    @Test
    public void playPauseAndStopFromTheRowMenu() throws Exception {
        // Stream, Pause and Stop are chosen from the same row's menu in turn, each followed by a
        // wait on the player.
        choose(0, R.string.audio_context_menu_stream);
        app.runUntil(() -> app.audio.isPlaying());
        assertEquals(TestApp.EP1, app.audio.getCurrentItem().uri);

        choose(0, R.string.audio_context_menu_pause);
        app.runUntil(() -> app.audio.isPaused());

        choose(0, R.string.audio_context_menu_stop);
        app.runUntil(() -> app.audio.isStopped());
    }

    @Test
    public void downloadThenDeleteFromTheRowMenu() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        app.runUntil(() -> app.cache.isDownloaded(TestApp.EP2));
        // The cached file is found from the cache directory and the stored file name, and holds
        // the full SIZE bytes.
        File file = new File(app.cache.getCachePath(), app.cache.getFileName(TestApp.EP2));
        assertEquals(TestApp.SIZE, file.length());
        // The row's status text follows the cache state.
        assertEquals(list.getString(R.string.status_downloaded), text(row(1), R.id.row_status));

        choose(1, R.string.audio_context_menu_delete);
        // The file goes first; the cache hears of it later, on the main thread.
        app.runUntil(() -> !app.cache.isDownloaded(TestApp.EP2));
        assertFalse(file.exists());
        // The status no longer reads as downloaded once the cache knows of the delete.
        assertFalse(list.getString(R.string.status_downloaded).equals(text(row(1), R.id.row_status)));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        // With app.slow set the download waits for app.release; the wait needs both the request
        // made and the state DOWNLOADING.
        app.slow = true;
        choose(2, R.string.audio_context_menu_download);
        app.runUntil(() -> app.requested.getCount() == 0 && app.cache.getState(TestApp.EP3) == CacheItem.CacheState.DOWNLOADING);
        choose(2, R.string.audio_context_menu_cancel_download);
        // The cancel reaches the downloader before the answer goes on.
        app.runUntil(() -> shadowOf(app.context).peekNextStartedService() == null);
        app.release.countDown();
        // After release the state becomes CANCELLED and no file stays behind.
        app.runUntil(() -> app.cache.getState(TestApp.EP3) == CacheItem.CacheState.CANCELLED);

        assertFalse(app.cache.isDownloaded(TestApp.EP3));
        assertFalse(new File(app.cache.getFilePath(TestApp.EP3)).exists());
    }

    @Test
    public void shareFromTheRowMenu() {
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The copies put the feed's title (album) and author (artist) in their own order: 6c50
        // album first, 0511 and 42f4 artist first.
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Passing text as the message shows the actual share text on failure.
        assertTrue(text, text.equals("Listening to Two (Show, Host) " + TestApp.EP2)
                || text.equals("Listening to Two (Host, Show) " + TestApp.EP2));
    }

    @Test
    public void repeatModeGoesToThePlayersPlaylist() throws Exception {
        // Each menu item sets the repeat mode on the playlist the audio service holds.
        assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audio.getPlaylist().repeatMode);
        assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getPlaylist().repeatMode);

        // The indicator moves on from the mode in force, and a refreshed playlist keeps the mode.
        list.findViewById(R.id.indicator_repeat).performClick();
        // The indicator steps from ONE_TRACK to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audio.getPlaylist().repeatMode);
        // The wait for "Four" makes sure the refresh has reached the list before the indicator is
        // tapped.
        app.feed = TestApp.FEED.replace(">Three<", ">Four<");
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        app.runUntil(() -> {
            View third = row(2);
            return third != null && "Four".equals(text(third, R.id.row_title));
        });
        list.findViewById(R.id.indicator_repeat).performClick();
        // From ALL_TRACKS, kept over the refresh, the next step is OFF, so the order is ONE_TRACK,
        // ALL_TRACKS, OFF.
        assertEquals(Playlist.RepeatMode.OFF, app.audio.getPlaylist().repeatMode);
    }
}
