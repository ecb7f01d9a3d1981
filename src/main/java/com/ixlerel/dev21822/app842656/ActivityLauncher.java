/*
 * Holds one activity and one intent so the start can be handed off as a Runnable; each run calls
 * startActivity on that activity with that intent.
 */
package com.ixlerel.dev21822.app842656;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity when run; handed to AdLoader.launch.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
