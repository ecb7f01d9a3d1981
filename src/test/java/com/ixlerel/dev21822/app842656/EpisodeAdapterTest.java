package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeAdapterTest {

    @Test
    public void rowShowsEpisodeAndItsCacheStateAndATapGivesItsPosition() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        AudioItem first = new AudioItem("http://podcast.example.com/1.mp3", "One", "", TrackType.REMOTE);
        AudioItem second = new AudioItem("http://podcast.example.com/2.mp3", "Two", "", TrackType.REMOTE);
        second.duration = 3725;
        Playlist playlist = new Playlist("Podcast_1595327781_6c509dd05e/podcast_playlist_0", Arrays.asList(first, second));
        AudioCacheApi cache = new AudioCacheApi() {
            @Override
            public int getProgress(String uri) {
                return -1;
            }

            @Override
            public CacheItem.CacheState getState(String uri) {
                return uri.endsWith("2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            }
        };
        final List<Integer> clicked = new ArrayList<>();
        EpisodeAdapter adapter = new EpisodeAdapter(context, new EpisodeAdapter.TrackClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, new EpisodeAdapter.TrackContextMenuListener() {
            @Override
            public void onTrackContextMenu(ContextMenu menu, int position) {
            }
        }, playlist, cache, R.layout.podcast_list_row_podcast_1595327781_6c509dd05e);

        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View row = recycler.getChildAt(1);
        assertEquals("Two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("1:02:05", ((TextView) row.findViewById(R.id.row_duration)).getText().toString());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.row_status)).getText().toString());
        assertEquals("", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_status)).getText().toString());

        row.performClick();
        assertEquals(Arrays.asList(1), clicked);
    }
}
