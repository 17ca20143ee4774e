/*
 * Receives looked-up track info for an item and shows it through the activity's track-info fields,
 * with the same steps as ShowTrackInfoRunnable but taking artist, album and year from the info.
 */
package com.gardedex.ncsmusic2018;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio372911 audio;

	TrackInfoCallback(Audio372911 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
	  //handle the track info
	  audio.removeDialog(3);
	  audio.stopTrackInfoLoading();
	  audio.trackInfoTitle = item.title;
	  // A null info is shown like no lookup at all, with those three fields blank.
	  if (info != null)
	  {
		audio.trackInfoArtist = info.artist;
		audio.trackInfoAlbum = info.album;
		audio.trackInfoYear = info.year;
	  }
	  else
	  {
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	  }
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
						
	  audio.prepareTrackInfoFields();
						
	  audio.showingTrackInfo = true;
	  audio.updateTrackInfoLayout();
	  audio.showDialog(2);
	}
}
