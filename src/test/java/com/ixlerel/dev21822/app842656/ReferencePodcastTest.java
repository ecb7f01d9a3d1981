package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferencePodcastTest {
    @Rule
    public final TestApp app = new TestApp();

    /**
     * First start: no saved playlist, so the LOAD comes back NOT_LOADED, the screen sends EXPAND,
     * its manager reads the feed, and the EXPANDED broadcast fills the list.
     */
    @Test
    public void firstStartExpandsTheFeedIntoTheList() throws Exception {
        Podcast_1595327781_6c509dd05e activity = Robolectric.buildActivity(Podcast_1595327781_6c509dd05e.class).setup().get();
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        app.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);

        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("One", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Three", ((TextView) recycler.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
    }
}
