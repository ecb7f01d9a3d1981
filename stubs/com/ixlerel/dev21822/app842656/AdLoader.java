package com.ixlerel.dev21822.app842656;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service that is not rebuilt: no banner is shown, and a launch that would
 * first show an interstitial ad starts its activity at once.
 */
public class AdLoader {

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void reset() {
    }
}
