/*
 * One playlist track that can travel in intents and between processes as a Parcelable. Its
 * identity is the uri alone, and its type decides how AudioService opens it: a downloaded copy or
 * the URL for remote kinds, an asset, or a local path.
 */
package com.ixlerel.dev21822.app842656;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. duration is in seconds.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String date;
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added on one side
     * must be added at the same position on the other.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = TrackType.fromString(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        // The type travels as its enum name, so it must be set before the item is parcelled.
        dest.writeString(type.name());
    }

    /**
     * An item with an empty uri, which matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /**
     * Same uri. Two nulls are the same; a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Compares uris with null handled on both sides; every other field is ignored, so two
        // items with the same uri but different titles count as the same.
        return a.uri == null ? b.uri == null : a.uri.equals(b.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * The uri is a URL.
     */
    public boolean isRemote() {
        // Both kinds count as remote, so AudioService looks for a downloaded copy of either before
        // it falls back to the URL.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLocal() {
        return type == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }
}
