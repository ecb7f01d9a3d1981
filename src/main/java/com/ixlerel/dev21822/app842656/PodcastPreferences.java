/*
 * Provides the podcast settings screen and a static accessor for the saved play mode. getPlayMode
 * reads the default shared preferences, which the preference fragment writes from
 * R.xml.podcast_preferences.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the podcast settings: one ListPreference, play_mode ("stream" or "download").
 */
public class PodcastPreferences extends AppCompatActivity {

    public static PlayMode getPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("play_mode", "stream");
        // Only the exact value "download" selects DOWNLOAD; an unset key defaults to "stream", and
        // any other value also gives STREAM.
        return "download".equals(value) ? PlayMode.DOWNLOAD : PlayMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would replace the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferenceFragment())
                    .commit();
        }
    }

    public static class PodcastPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences declared in this resource are saved to the default shared preferences
            // that getPlayMode reads.
            addPreferencesFromResource(R.xml.podcast_preferences);
        }
    }
}
