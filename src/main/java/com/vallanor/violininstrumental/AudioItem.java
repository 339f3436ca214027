package com.vallanor.violininstrumental;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable, so it can be saved in a bundle and sent to a service.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The track-types array holds these names. */
    public enum Type {
        /** packaged with the app, opened from its assets */
        ASSET,
        /** a file that is played whole, from storage or from the network */
        FILE,
        /** a radio stream that has no end */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String details;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.uri = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.details = in.readString();
        this.type = Type.valueOf(in.readString());
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** An http or https address, played from the network. */
    public boolean isRemote() {
        if (this.uri == null) {
            return false;
        }
        String lower = this.uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** Only a track from the network can be downloaded to the cache. */
    public boolean isCacheable() {
        return isRemote();
    }

    /** Both null, or both with the same uri, written either way (see normalizeUri). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.uri == null || b.uri == null) {
            return a.uri == b.uri;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The uri as it is compared: trimmed, without a trailing slash and with "//" made "/" past the
     * scheme. For example "HTTP://host//a.mp3/" gives "HTTP://host/a.mp3".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        int scheme = result.indexOf("://");
        int start = scheme >= 0 ? scheme + 3 : 0;
        String head = result.substring(0, start);
        String rest = result.substring(start);
        while (rest.contains("//")) {
            rest = rest.replace("//", "/");
        }
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return head + rest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(this.uri, other.uri) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description) && ObjectUtils.equal(this.album, other.album)
                && ObjectUtils.equal(this.artist, other.artist) && ObjectUtils.equal(this.details, other.details)
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        return this.uri == null ? 0 : this.uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.uri);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.details);
        dest.writeString(this.type.name());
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
}
