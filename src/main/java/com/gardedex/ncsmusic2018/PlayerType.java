package com.gardedex.ncsmusic2018;

/**
 * How podcast tracks are played. The screens pass its ordinal as the player's PLAYER_TYPE extra (STREAM = 0).
 */
public enum PlayerType {
    /**
     * Screens send the ordinal, so a constant added before STREAM would change what 0 means.
     */
    STREAM
}
