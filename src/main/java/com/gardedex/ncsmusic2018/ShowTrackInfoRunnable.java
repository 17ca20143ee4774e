/*
 * Shows track info built only from the item's title and description. It removes dialog 3 and stops
 * any track-info load, blanks artist, album, year and shoutcast, prepares the fields, marks info
 * as showing, relays out and shows dialog 2.
 */
package com.gardedex.ncsmusic2018;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio372911 audio;

	ShowTrackInfoRunnable(Audio372911 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
      audio.removeDialog(3);
	  audio.stopTrackInfoLoading();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
											
      audio.prepareTrackInfoFields();
											
      audio.showingTrackInfo = true; 
      audio.updateTrackInfoLayout();
      audio.showDialog(2);
	}
}
