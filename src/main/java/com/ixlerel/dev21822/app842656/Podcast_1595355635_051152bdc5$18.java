/*
 * Removes dialog 3 on the outer screen and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlerel.dev21822.app842656;

import android.widget.Toast;

final class Podcast_1595355635_051152bdc5$18 implements Runnable {
	
	final Podcast_1595355635_051152bdc5 outer;

	Podcast_1595355635_051152bdc5$18(final Podcast_1595355635_051152bdc5 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
