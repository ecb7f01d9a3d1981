package com.ixlerel.dev21822.app842656;

/**
 * Receives a MetadataTask's result on the main thread. A class, not an interface, so a caller
 * overrides only what it needs.
 */
public abstract class MetadataCallback {

    public abstract void onStreamInfoAvailable(StreamInfo streamInfo);

    /**
     * A stream's status page came back but could not be read; html is its text.
     */
    public void onMetadataNotAvailable(String html) {
    }
}
