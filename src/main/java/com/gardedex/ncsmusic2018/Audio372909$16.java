package com.gardedex.ncsmusic2018;

/**
 * Forwards a track lookup result to the activity for display.
 */
final class Audio372909$16 implements PlaylistListener.Callback {
    final Audio372909 audio;
    final AudioItem item;

    Audio372909$16(Audio372909 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response in lastBadHtml. All other error codes are dropped
        // without any effect.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = response;
        }
    }
}
