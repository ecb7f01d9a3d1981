/*
 * Removes dialog 3 from the outer activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.ixlerel.dev21822.app842656;

import android.widget.Toast;

final class Podcast_1595354476_3ab5de3a6f$18 implements Runnable
{

    final Podcast_1595354476_3ab5de3a6f this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast_1595354476_3ab5de3a6f$18(Podcast_1595354476_3ab5de3a6f podcast_1595354476_3ab5de3a6f)
    {
        this$0 = podcast_1595354476_3ab5de3a6f;
    }
}
