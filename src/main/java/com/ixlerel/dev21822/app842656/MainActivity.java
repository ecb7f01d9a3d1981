/*
 * Lists the podcasts and opens the one tapped. onCreate reads the podcast_classes array and asks
 * the PackageManager for each entry's activity label to make the row titles. onItemClick starts
 * the activity whose class name sits at the tapped row's position.
 */
package com.ixlerel.dev21822.app842656;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the podcasts by title (their list screens' labels in the manifest). A tap
 * opens that podcast's list screen.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept in the same order as the list rows, so a row's position indexes this array directly.
     */
    private String[] podcastClasses;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        podcastClasses = getResources().getStringArray(R.array.podcast_classes);
        String[] titles = new String[podcastClasses.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < podcastClasses.length; i++) {
            try {
                // ComponentName(this, name) pairs the name with this app's package, so each entry
                // must be a full class name of an activity declared in the manifest.
                titles[i] = packageManager.getActivityInfo(new ComponentName(this, podcastClasses[i]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry with no matching activity shows its raw class name as its title.
                titles[i] = podcastClasses[i];
            }
        }

        ListView list = (ListView) findViewById(R.id.podcast_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The explicit class name targets this app's own package, so only activities declared here
        // can be started.
        intent.setClassName(this, podcastClasses[position]);
        startActivity(intent);
    }
}
