package com.ixlerel.dev21822.app842656;

/**
 * How a remote episode is played: streamed from its URL, or downloaded first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
