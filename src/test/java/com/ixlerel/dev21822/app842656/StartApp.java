/*
 * Robolectric test of the start screen: it creates MainActivity, collects the text of every shown
 * TextView in its window, prints it, and checks that "Podcast" is among it. It then clicks the
 * list's first row and checks that the activity asked to start is the first podcast screen.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's start screen in its host, Robolectric, and prints what it shows:
 * `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Depth-first walk in child order; isShown is false when the view or any ancestor is not
     * visible, so a hidden group drops its whole subtree.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        // Empty texts are skipped; subclasses of TextView such as Button count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void startScreenShowsThePodcastAndATapOpensIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs tasks that setup left on the main looper, so views they fill are in place before
        // the walk.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("MainActivity shows:");
        for (String text : texts)
            System.out.println("  " + text);
        assertTrue(texts.contains("Podcast"));

        shadowOf((ListView) activity.findViewById(R.id.podcast_list)).performItemClick(0);
        // Robolectric records the intent rather than launching it, and returns null if nothing was
        // started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast_1595327781_6c509dd05e.class.getName(), started.getComponent().getClassName());
    }
}
