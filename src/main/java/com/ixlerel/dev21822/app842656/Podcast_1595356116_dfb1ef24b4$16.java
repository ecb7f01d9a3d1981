/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, after removing
 * dialog 3, then opens dialog 2.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595356116_dfb1ef24b4$16 implements TrackInfoCallback
{
  final Podcast_1595356116_dfb1ef24b4 activity;
  final AudioItem item;

  Podcast_1595356116_dfb1ef24b4$16(Podcast_1595356116_dfb1ef24b4 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank; title and description always come from
    // the item.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Views are refreshed and the showing flag set before the dialog is reset and shown.
    activity.updateTrackInfoViews();
    activity.trackInfoShowing = true;
    activity.resetTrackInfoDialog();
    activity.showDialog(2);
  }
}
