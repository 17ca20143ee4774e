/*
 * Runnable that, when run, removes the owner's dialog with id 3 and shows a long toast saying
 * track info could not be fetched.
 */
package com.gardedex.ncsmusic2018;

import android.widget.Toast;

final class Audio372902ErrorToastTask implements Runnable { final Audio372902 owner;
	
	Audio372902ErrorToastTask(final Audio372902 audio372902) { this.owner=audio372902;}
	
	@Override public final void run(){ this.owner.removeDialog(3);
		Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
