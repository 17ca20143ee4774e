package com.gardedex.ncsmusic2018;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio372902TrackInfoTask implements Runnable { final Audio372902 owner; final AudioItem item;
	
	Audio372902TrackInfoTask(final Audio372902 audio372902,final AudioItem asd) { this.owner=audio372902;this.item=asd;}
	
	/**
	 * Here access$4700 runs before the fields are filled, unlike in the listener, where it runs
	 * after.
	 */
	@Override public final void run(){ this.owner.removeDialog(3);
		Audio372902.access$4500(this.owner);
		Audio372902.access$4700(this.owner);
		this.owner.mTrackInfoTitle=this.item.title;
		this.owner.mTrackInfoArtist="";
		this.owner.mTrackInfoAlbum="";
		this.owner.mTrackInfoYear="";
		this.owner.mTrackInfoShoutcast="";
		this.owner.mTrackInfoDescription=this.item.description;
		Audio372902.access$4300(this.owner);
		this.owner.mShowingTrackInfo=true;
		this.owner.showDialog(2);
	}
}
