package com.gardedex.ncsmusic2018;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in a screen's track_types array. Podcast feeds are entries that the
     * playlist expander replaces by their tracks.
     */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PODCAST;
        }

        /** Reads a track_types entry; an unknown or empty entry is a file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                // Case and surrounding spaces are ignored: " stream " and "Stream" both give
                // STREAM. null is read as empty and so gives FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** A track fetched over the network (a remote file or a stream), as opposed to a bundled asset. */
    public boolean isWebLink() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote track that the download cache can hold. */
    public boolean isCacheable() {
        // A STREAM with an http or https url counts as cacheable too. Only assets and other urls
        // are excluded.
        return type != Type.ASSET && isWebLink();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same track: same address and kind, whatever its texts. */
    public boolean isSameAs(AudioItem other) {
        // Two items of the same type with null urls count as the same track.
        return other != null && type == other.type && equal(url, other.url);
    }

    /** Both null, or the same track with the same texts. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // genre is not compared, and it is also left out of the JSON and the parcel.
        return a.isSameAs(b) && equal(a.title, b.title) && equal(a.description, b.description)
                && equal(a.artist, b.artist) && equal(a.album, b.album) && equal(a.year, b.year);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        // put with a null value leaves the key out, and fromJson reads absent keys back as null,
        // so nulls survive the round trip.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        // type uses the one-argument optString, so a missing type reads as "" and becomes FILE.
        AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
                json.optString("description", null), Type.fromName(json.optString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type must not be null here. Fields are read back in this exact order, with type last.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and set last, matching the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact name, unlike fromName. writeToParcel always writes name(),
            // so the two match.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
