package com.ralsator.souratalkahfyasserdosari;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name in the playlist's audio folder for an asset,
 * else the address the track is played or downloaded from, which also keys it in the cache.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the *_track_types arrays. */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance; its fields are public, so changing them changes it for every caller.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.REMOTE);

    public String url;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;
    /** In seconds; 0 when unknown. */
    public int duration;
    public String episodeNumber;
    public String season;
    public String pubDate;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem none() {
        return NONE;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and an item are not.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    /** True when both items play the same address. */
    public boolean matches(AudioItem other) {
        // A null url matches nothing, not even another null url.
        return other != null && url != null && url.equals(other.url);
    }

    /** True when both items are the same track: the same address and title. */
    public boolean isSameAs(AudioItem other) {
        return matches(other) && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // Asset items never count as remote, whatever their url.
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // content: urls are neither remote nor local files.
        return !isAsset() && url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    public boolean isContentUri() {
        return url != null && url.startsWith("content:");
    }

    /** A link can be shared: it is an address others can open. */
    public boolean isLink() {
        return isRemote();
    }

    /** Remote files can be downloaded into the cache; a live stream never ends, so it can't. */
    public boolean isDownloadable() {
        // type must not be null here.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in this order; the two must change together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // type must not be null; it travels by constant name.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeInt(duration);
        out.writeString(episodeNumber);
        out.writeString(season);
        out.writeString(pubDate);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, so url, title and description come back in written
            // order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            item.episodeNumber = in.readString();
            item.season = in.readString();
            item.pubDate = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
