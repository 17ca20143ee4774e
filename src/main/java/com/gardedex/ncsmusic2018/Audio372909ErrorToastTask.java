/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.gardedex.ncsmusic2018;

import android.widget.Toast;

final class Audio372909ErrorToastTask implements Runnable {
    final Audio372909 audio;

    Audio372909ErrorToastTask(Audio372909 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
