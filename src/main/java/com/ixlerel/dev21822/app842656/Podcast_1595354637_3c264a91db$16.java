/*
 * A track-info callback that fills the activity's track-info fields, using empty artist, album and
 * year when no info arrives. Title and description always come from the item. It then refreshes
 * the dialog, marks track info as showing, and shows dialog 2.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595354637_3c264a91db$16 implements TrackInfoCallback {
	final Podcast_1595354637_3c264a91db outer;
	final AudioItem val$item;

	Podcast_1595354637_3c264a91db$16(Podcast_1595354637_3c264a91db activity, AudioItem item) {
		this.outer = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.showTrackInfoButtons();
		// The fields are set before updateTrackInfoDialog so the refreshed dialog shows the new
		// values; showDialog comes last.
		this.outer.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		this.outer.updateTrackInfoDialog();
		this.outer.showingTrackInfo = true;
		this.outer.onTrackInfoReady();
		this.outer.showDialog(2);
	}
}
