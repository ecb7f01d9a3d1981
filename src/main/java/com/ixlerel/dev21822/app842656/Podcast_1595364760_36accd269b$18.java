/*
 * Removes dialog 3 of Podcast_1595364760_36accd269b and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev21822.app842656;

import android.widget.Toast;

final class Podcast_1595364760_36accd269b$18 implements Runnable {
    final Podcast_1595364760_36accd269b this$0;

    Podcast_1595364760_36accd269b$18(Podcast_1595364760_36accd269b podcast_1595364760_36accd269b) {
        this.this$0 = podcast_1595364760_36accd269b;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The outer instance serves as the Toast context.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
