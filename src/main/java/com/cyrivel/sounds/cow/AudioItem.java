/*
 * Holds one playlist sound's URL, text fields and track type and carries it between components as
 * a Parcelable. The type decides how the URL is used and whether the item counts as remote or
 * shareable.
 */
package com.cyrivel.sounds.cow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. The url is the asset name, the file path or the remote URL, by type.
 */
public class AudioItem implements Parcelable {
    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    /**
     * Items made by the no-argument constructor, such as none(), are assets.
     */
    TrackType type = TrackType.ASSET;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item without a URL, which matches no sound. */
    static AudioItem none() {
        return new AudioItem();
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and live streams are fetched from a server. */
    boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    boolean hasShareableUrl() {
        String lower = url != null ? url.toLowerCase() : "";
        return isRemote() && (lower.startsWith("http://") || lower.startsWith("https://"));
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    static String normalizeUrl(String url) {
        // A null URL becomes an empty string; others lose leading and trailing whitespace.
        return url != null ? url.trim() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two items with the same URL but another title are different.
        return ObjectUtil.equal(url, other.url) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description)
                && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
                && ObjectUtil.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URL is hashed, which is enough because equal items always have equal URLs.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor reads url, title and description in that order; the type is passed
            // as null and set from its name below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
