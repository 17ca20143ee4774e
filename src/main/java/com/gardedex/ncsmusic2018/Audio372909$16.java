package com.gardedex.ncsmusic2018;

/**
 * Forwards a track lookup result to the activity for display.
 */
final class Audio372909$16 implements PlaylistTools.PlaylistListener {
    final Audio372909 audio;
    final AudioItem item;

    Audio372909$16(Audio372909 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;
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
