package com.gardedex.ncsmusic2018;

/**
 * Passes loaded playlist data to the activity and keeps the HTML that came with an error code.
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
	public final void onHtmlLoaded(String html, int code) 
	{
	  // Only BAD_STATUS and NO_STATUS keep the HTML; any other value leaves lastBadHtml unchanged.
	  if (code == PlaylistTools.BAD_STATUS
		|| code == PlaylistTools.NO_STATUS)
	  {
	    audio.lastBadHtml = html;
	  }
	}
}
