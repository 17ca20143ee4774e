/*
 * Turns the result of a track-info lookup for one item into the owner's track-info dialog. It
 * closes dialog 3, stops the loading, copies the item's title and description and the result's
 * artist, album and year, then prepares the fields, updates the layout and shows dialog 2.
 */
package com.gardedex.ncsmusic2018;

final class Audio372902TrackInfoListener implements TrackInfoListener { final Audio372902 owner; final AudioItem item;
	
	Audio372902TrackInfoListener(final Audio372902 audio372902,final AudioItem item) { this.owner=audio372902;this.item=item;}
	
	@Override public final void onTrackInfo(final TrackInfo trackInfo) { this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoading();
		this.owner.trackInfoTitle=this.item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if(trackInfo!=null) {
			owner.trackInfoArtist=trackInfo.artist;
			this.owner.trackInfoAlbum=trackInfo.album;
			this.owner.trackInfoYear=trackInfo.year;
		}
		else { this.owner.trackInfoArtist="";this.owner.trackInfoAlbum="";this.owner.trackInfoYear=""; }
		this.owner.trackInfoShoutcast="";
		this.owner.trackInfoDescription=this.item.description;
		this.owner.prepareTrackInfoFields();
		this.owner.showingTrackInfo=true;
		this.owner.updateTrackInfoLayout();
		this.owner.showDialog(2);
	}
}
