package com.gardedex.ncsmusic2018;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file, as the track-info dialog shows them.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source, a missing one as ""; null when the file has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returns null only when all three tags are missing. One present tag is enough for an
        // object.
        if (artist == null && album == null && year == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // Missing tags become "", so no field is ever null. An album tag alone gives artist "" and
        // year "".
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }
}
