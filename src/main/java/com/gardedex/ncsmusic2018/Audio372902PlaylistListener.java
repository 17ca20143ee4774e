package com.gardedex.ncsmusic2018;

/**
 * Forwards playlist data for one item to its owner; on error it only records the raw text for two
 * error codes.
 */
final class Audio372902PlaylistListener implements PlaylistTools.PlaylistListener { final Audio372902 owner; final AudioItem item;
	
	Audio372902PlaylistListener(final Audio372902 audio372902,final AudioItem url) { this.owner=audio372902;this.item=url;}
	
	@Override public final void onDataLoaded(final PlaylistData data) {this.owner.showStreamMetadata(this.item,data);}
	/**
	 * Only codes -3 and -1 store the text in mLastBadHtml; every other code is dropped without a
	 * trace.
	 */
	@Override public final void onHtmlLoaded(final String str,final int num) { if(num==-3||num==-1){this.owner.lastMetadataUrl=str;}}
}
