package com.gardedex.ncsmusic2018;

/**
 * Receives the tags a track-info task read; null when the track has none.
 */
public interface TrackInfoListener {

    /**
     * Check info for null before reading its fields.
     */
    void onTrackInfo(TrackInfo info);
}
