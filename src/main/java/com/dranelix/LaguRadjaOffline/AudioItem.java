/*
 * A playlist track as a Parcelable value that can travel in intents. Where a track comes from is
 * derived from its uri. An http or https prefix means remote and anything else means an asset, and
 * only remote tracks that are not live streams are downloadable. equals compares every field,
 * while sameTrack compares only trimmed URIs, ignoring case.
 */
package com.dranelix.LaguRadjaOffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset file (uri relative to the playlist folder) or a remote URL.
 */
public class AudioItem implements Parcelable {

    /**
     * FILE is the default both for new items and for any string other than "stream".
     */
    public enum Type {
        FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a value of the track types array: "stream" (any case) is a live stream. */
        public static Type fromString(String s) {
            return "stream".equalsIgnoreCase(s) ? STREAM : FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isRemote() {
        // A null uri counts as not remote, so isAsset is true for it.
        if (uri == null) return false;
        String u = uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    boolean isAsset() {
        return !isRemote();
    }

    boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Two nulls give false, not true. Example: " a.mp3 " and "A.MP3" trim and compare as the same
     * track.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in this same order, so a new field must be added to both
        // at the same place.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its name so that valueOf can restore it.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name other than FILE or STREAM; writeToParcel writes only these.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
