/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.ixlerel.dev21822.app842656;

import android.widget.Toast;

final class Podcast_1595356116_dfb1ef24b4$18 implements Runnable
{
  final Podcast_1595356116_dfb1ef24b4 activity;

  Podcast_1595356116_dfb1ef24b4$18(Podcast_1595356116_dfb1ef24b4 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
