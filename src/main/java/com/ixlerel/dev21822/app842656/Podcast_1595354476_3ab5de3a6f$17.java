package com.ixlerel.dev21822.app842656;

final class Podcast_1595354476_3ab5de3a6f$17 implements Runnable
{

    final Podcast_1595354476_3ab5de3a6f this$0;
    final AudioItem val$item;

    /**
     * Same steps as the metadata listener but with no metadata, so every metadata field is empty.
     * updateNowPlayingBar runs after showingTrackInfo is set, as in the listener.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.audioServiceShoutcastChanged();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateRatingButtons();
        this$0.showingTrackInfo = true;
        this$0.updateNowPlayingBar();
        this$0.showDialog(2);
    }

    Podcast_1595354476_3ab5de3a6f$17(Podcast_1595354476_3ab5de3a6f podcast_1595354476_3ab5de3a6f, AudioItem audioitem)
    {
        this$0 = podcast_1595354476_3ab5de3a6f;
        val$item = audioitem;
    }
}
