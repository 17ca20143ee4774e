/*
 * Fills the owner's track-info fields from a lookup result for one item and opens the dialog. It
 * removes dialog 3 and stops loading, takes the title and description from the item, and takes
 * artist, album and year from the result. It then prepares the fields, sets the showing flag,
 * updates the layout and shows dialog 2.
 */
package com.gardedex.ncsmusic2018;

final class Audio372906TrackInfoListener implements TrackInfoListener { final Audio372906 owner; final AudioItem item;
	
	Audio372906TrackInfoListener(final Audio372906 audio372906,final AudioItem item) { this.owner=audio372906;this.item=item;}
	
	@Override public final void onTrackInfo(final TrackInfo trackInfo) { this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoading();
		this.owner.mTrackInfoTitle=this.item.title;
		// With no result, artist, album and year become empty strings, not null.
		if(trackInfo!=null) {
			this.owner.mTrackInfoArtist=trackInfo.artist;
			this.owner.mTrackInfoAlbum=trackInfo.album;
			this.owner.mTrackInfoYear=trackInfo.year;
		}
		else { this.owner.mTrackInfoArtist="";this.owner.mTrackInfoAlbum="";this.owner.mTrackInfoYear=""; }
		this.owner.mTrackInfoShoutcast="";
		this.owner.mTrackInfoDescription=this.item.description;
		this.owner.prepareTrackInfoFields();
		this.owner.mShowingTrackInfo=true;
		this.owner.updateTrackInfoLayout();
		this.owner.showDialog(2);
	}
	
}
