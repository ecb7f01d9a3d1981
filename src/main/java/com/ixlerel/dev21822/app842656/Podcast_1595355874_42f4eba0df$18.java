package com.ixlerel.dev21822.app842656;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the Toast context.
 */
final class Podcast_1595355874_42f4eba0df$18 implements Runnable {
    final Podcast_1595355874_42f4eba0df this$0;

    Podcast_1595355874_42f4eba0df$18(final Podcast_1595355874_42f4eba0df this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, 
                       com.ixlerel.dev21822.app842656.R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }
}
