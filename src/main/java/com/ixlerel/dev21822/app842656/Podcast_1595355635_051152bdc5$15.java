package com.ixlerel.dev21822.app842656;

final class Podcast_1595355635_051152bdc5$15 implements MediaLoader.LoadCallback {
	
	final Podcast_1595355635_051152bdc5 outer;
	final AudioItem item;

	Podcast_1595355635_051152bdc5$15(final Podcast_1595355635_051152bdc5 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Callback for MediaLoader to call when loading has finished
	 * @param result the loaded result
	 */
	@Override
	public final void onLoaded(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	/**
	 * Callback for MediaLoader to call when loading failed
	 */
	@Override
	public final void onError(final String html, final int responseCode) {
		// Only response codes -3 and -1 keep the returned html. Every other code is ignored.
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastHtml = html;
			break;
		}
	}
}
