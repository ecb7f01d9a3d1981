/*
 * Fills the track-info fields of Podcast_1595364760_36accd269b for one AudioItem from a TrackInfo
 * result, refreshes them, then shows dialog 2.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595364760_36accd269b$16 implements TrackInfoCallback {
    final Podcast_1595364760_36accd269b this$0;
    final AudioItem item;

    Podcast_1595364760_36accd269b$16(Podcast_1595364760_36accd269b podcast_1595364760_36accd269b, AudioItem audioItem) {
        this.this$0 = podcast_1595364760_36accd269b;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the old fields cleared before any field is set.
        this.this$0.removeDialog(3);
        Podcast_1595364760_36accd269b.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null; title and
        // description always come from the item, and the shoutcast field is always emptied.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Runs only after every field is set, so the refresh sees the new values.
        Podcast_1595364760_36accd269b.refreshTrackInfo(this.this$0);
        // trackInfoShowing is set before dismissTrackInfo runs, as in $17.
        this.this$0.trackInfoShowing = true;
        Podcast_1595364760_36accd269b.dismissTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
