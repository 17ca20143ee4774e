/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.gardedex.ncsmusic2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio372911 audio;

	TrackInfoErrorRunnable(Audio372911 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
      audio.removeDialog(3);
	  Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
