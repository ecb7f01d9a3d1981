/*
 * Fills the outer screen's track-info fields from the item and the received info, using blank
 * artist, album and year when info is null. It first removes dialog 3 and resets the pass-through
 * view list, then sets the showing flag, refreshes the base view and shows dialog 2.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595355635_051152bdc5$16 implements TrackInfoCallback {
	
	final Podcast_1595355635_051152bdc5 outer;
	final AudioItem item;

	Podcast_1595355635_051152bdc5$16(final Podcast_1595355635_051152bdc5 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.clearViewPassThroughList();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.addToViewPassThroughList();
		outer.showingTrackInfo = true;
		outer.updateBase();
		outer.showDialog(2);
	}
}
