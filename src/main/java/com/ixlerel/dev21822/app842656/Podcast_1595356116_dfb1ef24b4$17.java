/*
 * Opens dialog 2 for one item using only the item's own title and description, with artist, album,
 * year and Shoutcast left blank, the same as the null-result path of the TrackInfoCallback
 * variant.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595356116_dfb1ef24b4$17 implements Runnable
{
  final Podcast_1595356116_dfb1ef24b4 activity;
  final AudioItem item;

  Podcast_1595356116_dfb1ef24b4$17(Podcast_1595356116_dfb1ef24b4 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.trackInfoShowing = true;
    activity.resetTrackInfoDialog();
    activity.showDialog(2);
  }
}
