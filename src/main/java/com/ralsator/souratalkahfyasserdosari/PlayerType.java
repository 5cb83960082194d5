package com.ralsator.souratalkahfyasserdosari;

/**
 * How an episode is played: streamed from its url, or downloaded into the cache and played from
 * there. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    /**
     * The names are stored, so renaming one stops saved values from matching.
     */
    STREAM,
    DOWNLOAD
}
