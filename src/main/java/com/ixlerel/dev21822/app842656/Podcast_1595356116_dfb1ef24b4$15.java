/*
 * Load callback for one audio item that shows its track info on success and, only for error codes
 * -3 or -1, keeps the returned HTML in the activity.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595356116_dfb1ef24b4$15 implements MediaLoader.LoadCallback
{
  final Podcast_1595356116_dfb1ef24b4 activity;
  final AudioItem item;

  Podcast_1595356116_dfb1ef24b4$15(Podcast_1595356116_dfb1ef24b4 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo streamInfo) {
    activity.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      activity.lastBadHtml = html;
  }
}
