package com.gardedex.ncsmusic2018;

/**
 * Forwards playlist data for one item to its owner; on error it only records the raw text for two
 * error codes.
 */
final class Audio372906PlaylistListener implements PlaylistTools.PlaylistListener {

	final Audio372906 owner; final AudioItem item;
	
	Audio372906PlaylistListener(final Audio372906 audio372906,final AudioItem url) { this.owner=audio372906;this.item=url;}
	
	@Override public final void onDataLoaded(final PlaylistData data) { this.owner.showTrackInfo(this.item,data); }
	
	/**
	 * Only codes -3 and -1 store the text in mLastBadHtml; every other code is dropped without a
	 * trace.
	 */
	@Override public final void onHtmlLoaded(final String str,final int num) { if(num==-3||num==-1){ this.owner.mLastBadHtml=str; } }
	
}
