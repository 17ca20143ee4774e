package com.gardedex.ncsmusic2018;

/**
 * Passes loaded playlist data to the activity and keeps the HTML that came with an error length.
 */
final class PlaylistLoadListener implements PlaylistTools.PlaylistListener
{
	final AudioItem item;
	final Audio372911 audio;

	PlaylistLoadListener(Audio372911 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDataLoaded(PlaylistData data) 
	{
	  audio.showTrackInfo(item, data);
	}

	@Override
	public final void onHtmlLoaded(String html, int playlistLengthInSecs) 
	{
	  // Only the lengths -3 and -1 keep the HTML; any other value leaves lastBadHtml unchanged.
	  if (playlistLengthInSecs == -3
		|| playlistLengthInSecs == -1)
	  {
	    audio.lastBadHtml = html;
	  }
	}
}
