package com.gardedex.ncsmusic2018;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio372902TrackInfoTask implements Runnable { final Audio372902 owner; final AudioItem item;
	
	Audio372902TrackInfoTask(final Audio372902 audio372902,final AudioItem item) { this.owner=audio372902;this.item=item;}
	
	/**
	 * Here updateTrackInfoLayout runs before the fields are filled, unlike in the listener, where it runs
	 * after.
	 */
	@Override public final void run(){ this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoading();
		this.owner.updateTrackInfoLayout();
		this.owner.trackInfoTitle=this.item.title;
		this.owner.trackInfoArtist="";
		this.owner.trackInfoAlbum="";
		this.owner.trackInfoYear="";
		this.owner.trackInfoShoutcast="";
		this.owner.trackInfoDescription=this.item.description;
		this.owner.prepareTrackInfoFields();
		this.owner.showingTrackInfo=true;
		this.owner.showDialog(2);
	}
}
