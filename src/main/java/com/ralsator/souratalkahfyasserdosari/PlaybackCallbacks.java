package com.ralsator.souratalkahfyasserdosari;

/**
 * Marks a screen that plays a list and shows its playback menu.
 */
public final class PlaybackCallbacks {
    /**
     * No methods: implementing it only marks the screen.
     */
    public interface PlaybackListener {
    }

    public interface PlaybackMenuListener {
    }
}
