package com.gardedex.ncsmusic2018;

/**
 * The status of a live stream as its server's status page gives it: whether the stream is on air, its listener
 * counts, its bitrate and the song now playing.
 */
public class PlaylistData {

    /**
     * Zero counts and an empty title, so code that reads the empty status never meets a null
     * title.
     */
    private static final PlaylistData EMPTY = new PlaylistData(0, 0, 0, 0, 0, 0, "");

    /** Not 0 while the stream is on air. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Never null when it comes from readStatusPage: the split there always yields a seventh field.
     */
    private final String songTitle;

    /** The values in the order the status page lists them. */
    PlaylistData(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
                 int bitrate, String songTitle) {
        // Assigned by name: the parameters follow the page's order, not the order of the fields.
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song now playing, or "". */
    public String getSongTitle() {
        return songTitle;
    }

    /** No status: the one shared instance, which callers tell apart by reference. */
    public static PlaylistData empty() {
        return EMPTY;
    }
}
