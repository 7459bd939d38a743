package com.mivorio.dev516013.app688815;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset of the app, a remote file, a live stream or a feed
 * that expands into remote files.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, parsed from a screen's track_types array. */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }

        /**
         * Parses a track_types token ("asset", "file"/"url", "stream", "podcast"/"rss"/"feed").
         * Never throws: an unknown or empty token is inferred from the uri.
         */
        public static TrackType parse(String token, String uri) {
            String t = token == null ? "" : token.trim().toLowerCase(java.util.Locale.US);
            if (t.equals("asset")) return ASSET;
            if (t.equals("file") || t.equals("url") || t.equals("remote_file")) return REMOTE_FILE;
            if (t.equals("stream") || t.equals("live_stream") || t.equals("shoutcast") || t.equals("icecast")) return LIVE_STREAM;
            if (t.equals("podcast") || t.equals("rss") || t.equals("feed")) return FEED;
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(t)) return type;
            }
            return isUrl(uri) ? REMOTE_FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.parse(null, uri);
    }

    /** Shared "no item" sentinel. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the uri is an http(s) URL. */
    public boolean isRemote() {
        return isUrl(uri);
    }

    /** Remote files can be downloaded to the cache (callers also exclude live streams). */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** Same track: equal non-empty uri and equal title. False for null. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    static boolean isUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // ----- Parcelable ---------------------------------------------------------------------------

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
