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
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onHtmlLoaded(String response, int code) {
        // Only codes -3 and -1 keep the response in lastBadHtml. All other error codes are dropped
        // without any effect.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = response;
        }
    }
}
