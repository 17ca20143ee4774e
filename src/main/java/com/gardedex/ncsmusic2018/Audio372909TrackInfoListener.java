/*
 * Callback that fills the activity's track-info fields when tag data arrives, then replaces dialog
 * 3 with dialog 2. Title and description always come from the AudioItem. Artist, album and year
 * come from the tags, or become empty strings when tags is null; the shoutcast field is always
 * cleared.
 */
package com.gardedex.ncsmusic2018;

final class Audio372909TrackInfoListener implements TrackInfoListener {
    final Audio372909 audio;
    final AudioItem item;

    Audio372909TrackInfoListener(Audio372909 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        if (tags != null) {
            this.audio.trackInfoArtist = tags.artist;
            this.audio.trackInfoAlbum = tags.album;
            this.audio.trackInfoYear = tags.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs only after every field is assigned, so it works on the final values; dialog 2 is
        // shown last.
        this.audio.prepareTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.stopTitleBlink();
        this.audio.showDialog(2);
    }
}
