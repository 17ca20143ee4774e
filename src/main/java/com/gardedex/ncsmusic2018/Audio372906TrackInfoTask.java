package com.gardedex.ncsmusic2018;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio372906TrackInfoTask implements Runnable { final Audio372906 owner; final AudioItem item;
	
	Audio372906TrackInfoTask(final Audio372906 audio372906,final AudioItem item) { this.owner=audio372906;this.item=item;}
	
	/**
	 * Here updateTrackInfoLayout runs before the fields are filled, unlike in the listener, where it runs
	 * after.
	 */
	@Override public final void run(){ this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoading();
		this.owner.updateTrackInfoLayout();
		this.owner.mTrackInfoTitle=this.item.title;
		this.owner.mTrackInfoArtist="";
		this.owner.mTrackInfoAlbum="";
		this.owner.mTrackInfoYear="";
		this.owner.mTrackInfoShoutcast="";
		this.owner.mTrackInfoDescription=this.item.description;
		this.owner.prepareTrackInfoFields();
		this.owner.mShowingTrackInfo=true;
		this.owner.showDialog(2);
	}
	
}
