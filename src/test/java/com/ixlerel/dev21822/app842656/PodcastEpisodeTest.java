/*
 * Runs once for each row of TestApp.COPIES, taking the list and episode activity classes from it.
 * openTheFirstEpisode builds the list screen, waits for its three rows, lays the RecyclerView out
 * at 480 by 800 so row 0 has a view, taps that row and builds the episode activity from the intent
 * it starts. Tests then click the episode screen's views and menu items, or the preferences screen
 * it opens, and wait on the rule's audio and cache services before asserting.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The episode screen's jobs, opened as the list screen opens it: a tap on the first row. For
 * each copy of the podcast feature (TestApp.COPIES).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisodeTest {
    /**
     * The "{0}" name labels each run with the first element of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        return TestApp.COPIES;
    }

    @Rule
    public final TestApp app = new TestApp();
    private final Class<? extends Activity> listClass;
    private final Class<? extends Activity> episodeClass;
    /**
     * Kept so the episode screen can be paused, stopped, restarted and resumed around the
     * preferences screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity episode;

    public PodcastEpisodeTest(Class<? extends Activity> listClass, Class<? extends Activity> episodeClass, int title) {
        this.listClass = listClass;
        this.episodeClass = episodeClass;
    }

    @Before
    public void openTheFirstEpisode() throws Exception {
        Activity list = Robolectric.buildActivity(listClass).setup().get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        app.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        // findViewByPosition only finds laid-out children, hence the explicit measure and layout
        // pass.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getLayoutManager().findViewByPosition(0).performClick();

        Intent intent = shadowOf(list).getNextStartedActivity();
        // The tap must start this copy's own episode activity.
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(episodeClass, intent).setup();
        episode = controller.get();
        app.runUntil(() -> true);
    }

    private boolean shown(int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playPauseAndStop() throws Exception {
        episode.findViewById(R.id.play).performClick();
        app.runUntil(() -> app.audio.isPlaying());
        assertEquals(TestApp.EP1, app.audio.getCurrentItem().uri);
        // While playing, the screen shows Pause, and once paused it shows Play again.
        assertTrue(shown(R.id.pause));

        episode.findViewById(R.id.pause).performClick();
        app.runUntil(() -> app.audio.isPaused());
        assertTrue(shown(R.id.play));

        // clickMenuItem returns true when the stop item is handled; the player ends Stopped.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        app.runUntil(() -> app.audio.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, app.audio.getState());
    }

    @Test
    public void anotherPlaylistsTrackChangeLeavesTheEpisode() throws Exception {
        Playlist shown = app.audio.getPlaylist();
        // A playlist with a different id but the same three episodes replaces the one the screen
        // showed.
        app.audio.setPlaylist(new Playlist("another", Arrays.asList(shown.getItem(0), shown.getItem(1), shown.getItem(2))));
        // Two NEXT intents go through startService, and the wait ends when the player is on ep2.
        for (int i = 0; i < 2; i++)
            app.context.startService(new Intent(app.audio.getNextAction(), null, app.context, AudioService.class));
        app.runUntil(() -> TestApp.EP2.equals(app.audio.getCurrentItem().uri));
        // The track change of that other playlist leaves the episode screen on "One".
        assertEquals("One", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * In download mode Play downloads the episode into the cache, and the autoplay
     * intent it carries then plays the downloaded copy.
     */
    @Test
    public void downloadModeDownloadsThenPlays() throws Exception {
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        Intent intent = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        // The episode screen is paused and stopped, as it would be behind the preferences screen.
        controller.pause().stop();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference playMode = (ListPreference) fragment.findPreference("play_mode");
        // Stream is the preference's starting value.
        assertEquals("stream", playMode.getValue());
        // Where the list dialog puts the user's choice.
        playMode.setValue("download");
        assertEquals("Download first", playMode.getEntry());
        // getPlayMode reads the stored value back as PlayMode.DOWNLOAD.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));

        // Restart and resume bring the episode screen back before Play is tapped again under the
        // new mode.
        controller.restart().resume();
        app.runUntil(() -> true);
        episode.findViewById(R.id.play).performClick();
        // The path the cache will use for EP1 is given to TestApp.addMedia before the wait.
        TestApp.addMedia(app.cache.getFilePath(TestApp.EP1));
        app.runUntil(() -> app.audio.isPlaying());
        assertTrue(app.cache.isDownloaded(TestApp.EP1));
        assertTrue(app.audio.isPlayingFromCache());
        assertEquals(TestApp.EP1, app.audio.getCurrentItem().uri);
        // The downloaded episode can be deleted from the options menu.
        Toolbar toolbar = (Toolbar) episode.findViewById(R.id.toolbar);
        // After the download the toolbar menu shows Delete.
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
    }
}
