/*
 * Track-info listener bound to one audio item: success hands the item and info to the outer
 * activity's showTrackInfo, while error codes -3 and -1 store the returned HTML in lastBadHtml and
 * other codes are ignored.
 */
package com.ixlerel.dev21822.app842656;

final class Podcast_1595354476_3ab5de3a6f$15 implements TrackInfoRequest.Listener
{

    final Podcast_1595354476_3ab5de3a6f this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.showTrackInfo(val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = html;
            return;
        } else
        {
            return;
        }
    }

    Podcast_1595354476_3ab5de3a6f$15(Podcast_1595354476_3ab5de3a6f podcast_1595354476_3ab5de3a6f, AudioItem audioitem)
    {
        this$0 = podcast_1595354476_3ab5de3a6f;
        val$item = audioitem;
    }
}
