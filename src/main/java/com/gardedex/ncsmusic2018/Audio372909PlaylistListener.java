package com.gardedex.ncsmusic2018;

/**
 * Forwards a track lookup result to the activity for display.
 */
final class Audio372909PlaylistListener implements PlaylistTools.PlaylistListener {
    final Audio372909 audio;
    final AudioItem item;

    Audio372909PlaylistListener(Audio372909 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(PlaylistData result) {
        // The item given at construction is passed along, so the result is shown against the track
        // this lookup was started for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onHtmlLoaded(String response, int code) {
        // Only BAD_STATUS and NO_STATUS keep the response in lastBadHtml. All other error codes are dropped
        // without any effect.
        if ((code == PlaylistTools.BAD_STATUS) || (code == PlaylistTools.NO_STATUS)) {
            audio.lastBadHtml = response;
        }
    }
}
