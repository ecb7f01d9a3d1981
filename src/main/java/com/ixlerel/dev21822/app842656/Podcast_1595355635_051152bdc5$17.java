package com.ixlerel.dev21822.app842656;

final class Podcast_1595355635_051152bdc5$17 implements Runnable {
	
	final Podcast_1595355635_051152bdc5 outer;
	final AudioItem item;

	Podcast_1595355635_051152bdc5$17(final Podcast_1595355635_051152bdc5 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void run() {
        // Used when no track info is available. Only title and description come from the item, and
        // updateBase runs after the fields and the showing flag are set, as in $16.
        outer.removeDialog(3);
        outer.clearViewPassThroughList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.addToViewPassThroughList();
        outer.showingTrackInfo = true;
        outer.updateBase();
        outer.showDialog(2);
    }
}
