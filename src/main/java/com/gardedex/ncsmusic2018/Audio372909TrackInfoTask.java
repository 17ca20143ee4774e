/*
 * Runnable that shows track info using only the item's title and description: it closes dialog 3,
 * stops loading and title blinking, clears the artist, album, year and shoutcast fields, then
 * opens dialog 2.
 */
package com.gardedex.ncsmusic2018;

final class Audio372909TrackInfoTask implements Runnable {
    final Audio372909 audio;
    final AudioItem item;

    Audio372909TrackInfoTask(Audio372909 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoLoading();
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
