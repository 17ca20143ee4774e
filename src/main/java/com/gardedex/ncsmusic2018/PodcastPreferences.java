package com.gardedex.ncsmusic2018;

import android.content.Context;

/**
 * The podcast settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.gardedex.ncsmusic2018.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant breaks stored settings.
        return PlayerType.valueOf(name);
    }
}
