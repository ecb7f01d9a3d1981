package com.ixlerel.dev21822.app842656;

/**
 * What a stream's status page or a file's metadata tells about a track. A non-zero status means
 * the stream is online.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * One shared instance: "nothing found", compared by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
