package com.gardedex.ncsmusic2018;

/**
 * Forwards playlist data for one item to its owner; on error it only records the raw text for two
 * error codes.
 */
final class Audio372906PlaylistListener implements PlaylistTools.PlaylistListener {

	final Audio372906 owner; final AudioItem item;
	
	Audio372906PlaylistListener(final Audio372906 audio372906,final AudioItem item) { this.owner=audio372906;this.item=item;}
	
	@Override public final void onDataLoaded(final PlaylistData data) { this.owner.showTrackInfo(this.item,data); }
	
	/**
	 * Only BAD_STATUS and NO_STATUS store the text in mLastBadHtml; every other code is dropped without a
	 * trace.
	 */
	@Override public final void onHtmlLoaded(final String html,final int code) { if(code==PlaylistTools.BAD_STATUS||code==PlaylistTools.NO_STATUS){ this.owner.mLastBadHtml=html; } }
	
}
