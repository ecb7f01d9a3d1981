/*
 * Metadata listener that fills the outer activity's track-info fields from the captured item and
 * the metadata, then removes dialog 3 and shows dialog 2. Null metadata leaves artist, album and
 * year as empty strings, and the shoutcast field is always cleared. showingTrackInfo is set before
 * updateNowPlayingBar runs.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595354476_3ab5de3a6f$16 implements TrackMetadataListener
{

    final Podcast_1595354476_3ab5de3a6f this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this$0.removeDialog(3);
        this$0.audioServiceShoutcastChanged();
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateRatingButtons();
        this$0.showingTrackInfo = true;
        this$0.updateNowPlayingBar();
        this$0.showDialog(2);
    }

    Podcast_1595354476_3ab5de3a6f$16(Podcast_1595354476_3ab5de3a6f podcast_1595354476_3ab5de3a6f, AudioItem audioitem)
    {
        this$0 = podcast_1595354476_3ab5de3a6f;
        val$item = audioitem;
    }
}
