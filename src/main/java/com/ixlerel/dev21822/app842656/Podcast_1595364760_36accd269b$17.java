/*
 * Runs the same steps as the TrackInfoCallback in $16 does for a null info: title and description
 * come from the item, every other track-info field becomes empty, and dialog 3 gives way to dialog
 * 2.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595364760_36accd269b$17 implements Runnable {
    final Podcast_1595364760_36accd269b this$0;
    final AudioItem item;

    Podcast_1595364760_36accd269b$17(Podcast_1595364760_36accd269b podcast_1595364760_36accd269b, AudioItem audioItem) {
        this.this$0 = podcast_1595364760_36accd269b;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, so it is gone before the fields change and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Podcast_1595364760_36accd269b.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Called after all six fields are set, so it reads the new values.
        Podcast_1595364760_36accd269b.refreshTrackInfo(this.this$0);
        this.this$0.trackInfoShowing = true;
        Podcast_1595364760_36accd269b.dismissTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
