/*
 * Receives the result of a MediaLoader load for one AudioItem and passes it to
 * Podcast_1595364760_36accd269b: a loaded StreamInfo goes with the item to showTrackInfo.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595364760_36accd269b$15 implements MediaLoader.LoadCallback {
    final Podcast_1595364760_36accd269b this$0;
    final AudioItem item;

    Podcast_1595364760_36accd269b$15(Podcast_1595364760_36accd269b podcast_1595364760_36accd269b, AudioItem audioItem) {
        this.this$0 = podcast_1595364760_36accd269b;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Podcast_1595364760_36accd269b.showTrackInfo(this.this$0, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the html in lastBadHtml; other error codes are dropped.
        if (code == -1 || code == -3) {
            this.this$0.lastBadHtml = html;
        }
    }
}
