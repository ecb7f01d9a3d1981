/*
 * Load callback bound to one AudioItem and its Podcast_1595355874_42f4eba0df owner. A finished
 * load passes the item and stream info to the owner's access$2700. A status of -3 or -1 stores the
 * given HTML text in the owner's lastBadHtml.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595355874_42f4eba0df$15 implements MediaLoader.LoadCallback {
    final Podcast_1595355874_42f4eba0df this$0;
    final AudioItem val$item;

    Podcast_1595355874_42f4eba0df$15(final Podcast_1595355874_42f4eba0df this$0,
            final AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded (final StreamInfo streamInfo)
    {
        Podcast_1595355874_42f4eba0df.access$2700(this.this$0,
                val$item,
                streamInfo);
    }

    @Override
    public final void onStatus (final String lastBadHtml,
            final int status)
    {
        // Any other status leaves lastBadHtml unchanged, so it keeps the text from the last -3 or
        // -1 report.
        if (status == -3 ||
            status == -1)
        {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
