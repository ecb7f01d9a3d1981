/*
 * Runnable that fills the owner's track-info fields from one AudioItem alone, leaving artist,
 * album, year and Shoutcast text empty. It then shows dialog 2 after removing dialog 3. The steps
 * are the same as the null-trackInfo path of the $16 callback.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595355874_42f4eba0df$17 implements Runnable {
    final Podcast_1595355874_42f4eba0df this$0;
    final AudioItem val$item;

    Podcast_1595355874_42f4eba0df$17(final Podcast_1595355874_42f4eba0df this$0,
            final AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Podcast_1595355874_42f4eba0df.access$4700(this.this$0);
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        Podcast_1595355874_42f4eba0df.access$4500(this.this$0);
        // The flag is set after access$4500 and before access$4900 and showDialog(2), the same
        // order the $16 callback uses.
        this.this$0.showingTrackInfo = true;
        Podcast_1595355874_42f4eba0df.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
