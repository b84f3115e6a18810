/*
 * Identity of a track (url, title, description, type) plus mutable artist, album and year tags,
 * carried between components as a Parcelable. The type decides how the track is played: isAsset
 * means it is read from the app's assets, and isDownloadable means it is fetched by address. One
 * shared empty item stands for no track. isSameTrack compares only url and type, so changed tags
 * or titles do not make a track different.
 */
package com.NorroTia.PianoSound;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path relative to the playlist's folder for a local
 * track, and a full http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a playlist's track_types array names. An EXPANDABLE entry stands for a
     * list of tracks (an M3U file) that the playlist builder reads in its place.
     */
    public enum TrackType {
        LOCAL("local"),
        REMOTE("remote"),
        LIVE_STREAM("stream"),
        EXPANDABLE("playlist");

        /**
         * The lower-case word used in track_types; fromCode also accepts the enum name.
         */
        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track_types entry. An unknown or missing code is a local track when the file is
         * not an http(s) address, and a remote file otherwise.
         */
        static TrackType fromCode(String code, String url) {
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(code) || type.name().equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return isWebAddress(url) ? REMOTE : LOCAL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.LOCAL);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String url, String title, String description, TrackType type) {
        // Nulls become "", and a null type becomes LOCAL, so callers never need null checks on
        // these fields.
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.LOCAL;
    }

    /**
     * The shared item that stands for no track; callers compare with it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebAddress(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A remote file or a live stream: something fetched by its address rather than read from the
     * app's assets.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.LOCAL;
    }

    /**
     * Whether the address means something outside the app, so it belongs in shared text.
     */
    public boolean showsUrl() {
        // A LOCAL track never shows its url, even when it holds a full address.
        return isDownloadable() && url.length() > 0;
    }

    /**
     * Same address and same kind of track. The empty item matches no real track.
     */
    public boolean isSameTrack(AudioItem other) {
        // The empty item matches nothing, not even itself. A separately built item with equal
        // fields still matches items like it.
        return other != null && other != EMPTY && this != EMPTY
                && url.equals(other.url) && type == other.type;
    }

    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // A null first gives false, and a null second is handled by the instance method.
        return first != null && first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel. The type is written as its
        // enum name.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the three strings are read in the order
            // they were written. An unknown type name makes valueOf throw.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
