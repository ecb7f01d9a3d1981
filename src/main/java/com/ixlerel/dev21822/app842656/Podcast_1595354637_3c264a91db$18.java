/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev21822.app842656;

import android.widget.Toast;

final class Podcast_1595354637_3c264a91db$18 implements Runnable {
	final Podcast_1595354637_3c264a91db outer;
	Podcast_1595354637_3c264a91db$18(Podcast_1595354637_3c264a91db activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
