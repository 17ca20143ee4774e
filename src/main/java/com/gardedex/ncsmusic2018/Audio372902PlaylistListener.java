package com.gardedex.ncsmusic2018;

/**
 * Forwards playlist data for one item to its owner; on error it only records the raw text for two
 * error codes.
 */
final class Audio372902PlaylistListener implements PlaylistTools.PlaylistListener { final Audio372902 owner; final AudioItem item;
	
	Audio372902PlaylistListener(final Audio372902 audio372902,final AudioItem item) { this.owner=audio372902;this.item=item;}
	
	@Override public final void onDataLoaded(final PlaylistData data) {this.owner.showStreamMetadata(this.item,data);}
	/**
	 * Only BAD_STATUS and NO_STATUS store the text in lastBadHtml; every other code is dropped without a
	 * trace.
	 */
	@Override public final void onHtmlLoaded(final String html,final int code) { if(code==PlaylistTools.BAD_STATUS||code==PlaylistTools.NO_STATUS){this.owner.lastBadHtml=html;}}
}
