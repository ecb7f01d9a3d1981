/*
 * A Runnable that shows the track-info dialog with only the item's title and description. Artist,
 * album, year and the shoutcast field are set empty, and it then follows the same refresh-and-show
 * steps as the track-info callback.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595354637_3c264a91db$17 implements Runnable {
	final Podcast_1595354637_3c264a91db outer;
	final AudioItem val$item;

	Podcast_1595354637_3c264a91db$17(Podcast_1595354637_3c264a91db activity, AudioItem item) {
		this.outer = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.showTrackInfoButtons();
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		this.outer.updateTrackInfoDialog();
		this.outer.showingTrackInfo = true;
		this.outer.onTrackInfoReady();
		this.outer.showDialog(2);
	}
}
