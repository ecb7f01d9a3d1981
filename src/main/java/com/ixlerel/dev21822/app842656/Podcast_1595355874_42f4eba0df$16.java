/*
 * Callback that runs when track info for one AudioItem arrives. It removes dialog 3, fills the
 * owner's trackInfo fields from the item and the result, calls the owner's access helpers around
 * setting showingTrackInfo, and then shows dialog 2.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595355874_42f4eba0df$16 implements TrackInfoCallback {
    final Podcast_1595355874_42f4eba0df this$0;
    final AudioItem val$item;

    Podcast_1595355874_42f4eba0df$16(final Podcast_1595355874_42f4eba0df this$0,
            final AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Podcast_1595355874_42f4eba0df.access$4700(this.this$0);
        // Title and description always come from the item, whatever the track info contains.
        this.this$0.trackInfoTitle = val$item.title;

        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The Shoutcast field is cleared on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        Podcast_1595355874_42f4eba0df.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast_1595355874_42f4eba0df.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
