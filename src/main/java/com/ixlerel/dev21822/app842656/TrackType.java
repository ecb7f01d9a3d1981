package com.ixlerel.dev21822.app842656;

/**
 * The type of an AudioItem, as written in the _track_types resource arrays.
 */
public enum TrackType {
    FEED, STREAM, REMOTE, LOCAL, ASSET;

    /**
     * Case-insensitive. A null or unknown string gives REMOTE.
     */
    public static TrackType fromString(String value) {
        if (value != null) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return REMOTE;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isExpandable() {
        return this == FEED;
    }
}
