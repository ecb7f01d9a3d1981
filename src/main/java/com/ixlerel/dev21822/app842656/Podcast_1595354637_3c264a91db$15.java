/*
 * A load callback that passes a loaded item's stream info to the activity's showTrackInfo. On
 * failure it stores the error text in the activity's lastBadHtml, but only for the two status
 * codes it checks.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595354637_3c264a91db$15 implements MediaLoader.LoadCallback {
	final Podcast_1595354637_3c264a91db outer;
	final AudioItem val$item;

	Podcast_1595354637_3c264a91db$15(Podcast_1595354637_3c264a91db activity, AudioItem item) {
		this.outer = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		this.outer.showTrackInfo(this.val$item, streamInfo);
	}

	@Override
	public final void onError(String text, int status) {
		// Any other status leaves lastBadHtml as it was.
		if (status == -3)
			this.outer.lastBadHtml = text;
		else if (status == -1)
			this.outer.lastBadHtml = text;
	}
}
