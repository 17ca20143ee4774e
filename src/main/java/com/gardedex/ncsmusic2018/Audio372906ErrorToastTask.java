/*
 * Runnable that, when run, closes the owner's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.gardedex.ncsmusic2018;

import android.widget.Toast;

final class Audio372906ErrorToastTask implements Runnable { final Audio372906 owner;
	
	Audio372906ErrorToastTask(final Audio372906 audio372906) { this.owner=audio372906;}
	
	@Override public final void run(){ this.owner.removeDialog(3);
		Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
	
}
