package com.gardedex.ncsmusic2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player. (Being written: only the parts the playlist managers need are here yet.)
 */
public class AudioService extends Service {

    public enum State {Preparing, Stopped, Playing, Paused}

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
